/*
 * Maps a JSON response whose data field is a list of Message entries.
 */
package com.brabeto.vtalkie.net.response;

import com.brabeto.vtalkie.model.vo.Message;

import java.util.List;

public class MessagesGetResponse extends BaseResponse {
    public List<Message> data;
}
