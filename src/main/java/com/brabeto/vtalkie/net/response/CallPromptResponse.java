/*
 * Maps a JSON response whose data object carries a single token string.
 */
package com.brabeto.vtalkie.net.response;

public class CallPromptResponse extends BaseResponse {
    public Data data;

    public static class Data {
        public String token;
    }
}
