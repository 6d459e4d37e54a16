/*
 * Maps a JSON response whose data object carries one string id.
 */
package com.brabeto.vtalkie.net.response;

public class MessagesSendResponse extends BaseResponse {
    public Data data;

    public static class Data {
        public String id;
    }
}
