/*
 * Maps a JSON response whose data field is a list of User entries.
 */
package com.brabeto.vtalkie.net.response;

import com.brabeto.vtalkie.model.vo.User;

import java.util.List;

public class UserSearchResponse extends BaseResponse {
    public List<User> data;
}
