/*
 * Maps a JSON response whose data object carries a single url string.
 */
package com.brabeto.vtalkie.net.response;

public class UpdateAvatarResponse extends BaseResponse {
    public Data data;

    public static class Data {
        public String url;
    }
}
