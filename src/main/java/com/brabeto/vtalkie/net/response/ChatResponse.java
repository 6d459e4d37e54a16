/*
 * Maps a JSON response whose data field is a single Chat.
 */
package com.brabeto.vtalkie.net.response;

import com.brabeto.vtalkie.model.vo.Chat;

public class ChatResponse extends BaseResponse {
    public Chat data;
}
