/*
 * Maps a JSON response whose data object holds three boolean flags: username, name, surname.
 */
package com.brabeto.vtalkie.net.response;

public class UpdateUserResponse extends BaseResponse {
    public Data data;

    public static class Data {
        public boolean username;
        public boolean name;
        public boolean surname;
    }
}
