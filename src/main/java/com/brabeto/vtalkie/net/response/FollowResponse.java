/*
 * Maps a JSON response whose data object carries an integer friendStatus.
 */
package com.brabeto.vtalkie.net.response;

public class FollowResponse extends BaseResponse {
    public Data data;

    public static class Data {
        public int friendStatus;
    }
}
