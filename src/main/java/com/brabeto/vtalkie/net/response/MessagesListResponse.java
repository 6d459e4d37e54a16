/*
 * Maps a JSON response whose data field is a list of Conversation entries.
 */
package com.brabeto.vtalkie.net.response;

import com.brabeto.vtalkie.model.vo.Conversation;

import java.util.List;

public class MessagesListResponse extends BaseResponse {
    public List<Conversation> data;
}
