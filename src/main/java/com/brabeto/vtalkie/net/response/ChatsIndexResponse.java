/*
 * Maps a JSON response whose data field is a list of Chat entries.
 */
package com.brabeto.vtalkie.net.response;

import com.brabeto.vtalkie.model.vo.Chat;

import java.util.List;

public class ChatsIndexResponse extends BaseResponse {
    public List<Chat> data;
}
