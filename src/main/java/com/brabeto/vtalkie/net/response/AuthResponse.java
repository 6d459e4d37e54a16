/*
 * Maps sign-in and sign-up replies: data holds the submitted fields, the session id and expiry,
 * the user and per-field errors.
 */
package com.brabeto.vtalkie.net.response;

import com.brabeto.vtalkie.model.vo.User;

public class AuthResponse extends BaseResponse {
    public Data data;

    public static class Data {
        public String email;
        public String name;
        public String password;
        public String surname;

        public String sid;
        public String expirationDate;
        public User user;
        public Errors errors;
    }

    public static class Errors {
        public String email;
        public String name;
        public String password;
        public String surname;

        @Override
        public String toString() {
            // Returns "no" when no field has an error, matching the text used when errors is null.
            return name == null && surname == null && email == null && password == null ? "no"
                    : String.format("Name: %s, Surname: %s, Email: %s, Password: %s", name, surname, email, password);
        }
    }

    @Override
    public String toString() {
        String ret;

        // A missing data or user throws NullPointerException here. That switches to the error code
        // and message, or to a malformed notice when resultCode is 0.
        try {
            ret = String.format("Session id: %s, expiration: %s, User(%s), errors: %s", data.sid, data.expirationDate, data.user.toString(), data.errors == null ? "no" : data.errors.toString());
        } catch (NullPointerException e) {
            if (resultCode != 0) {
                ret = String.format("Error code: %d, - %s", resultCode, message);
            } else {
                ret = "Response is malformed";
            }
        }
        return ret;
    }
}
