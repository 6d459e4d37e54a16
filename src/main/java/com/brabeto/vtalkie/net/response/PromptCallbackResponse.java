/*
 * Maps a JSON response whose data object holds a code; getCode returns null when data is absent.
 */
package com.brabeto.vtalkie.net.response;

public class PromptCallbackResponse extends BaseResponse {
    public Data data;

    public String getCode() {
        return data != null ? data.code : null;
    }

    public static class Data {
        public String code;
    }
}
