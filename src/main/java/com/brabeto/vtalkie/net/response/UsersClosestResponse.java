/*
 * Maps a JSON response whose data field is a list of UsersAroundAdapter.UserLocation entries.
 */
package com.brabeto.vtalkie.net.response;

import com.brabeto.vtalkie.adapter.UsersAroundAdapter;

import java.util.List;

public class UsersClosestResponse extends BaseResponse {
    public List<UsersAroundAdapter.UserLocation> data;
}
