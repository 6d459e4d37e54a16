/*
 * Builds "friends" section URLs to follow or unfollow a user by numeric id and to page through the
 * friend list. All three calls carry the session id, and ids are written in decimal.
 */
package com.brabeto.vtalkie.net.url;

import android.net.Uri;

import com.brabeto.vtalkie.R;

public class FriendsSection extends Section {

    @Override
    protected void setupSection() {
        setSection("friends");
    }

    public String follow(int id) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("follow");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("id", Integer.toString(id));
        return createUrl(builder);
    }

    /**
     * Paging is offset-based, with the configured max_records as the page size. If max_records
     * were 20, the second page would be requested with offset 20. Avatars use
     * avatar_best_fit_size.
     */
    public String list(int offset) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("list");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("offset", Integer.toString(offset));
        builder.appendQueryParameter("limit", Integer.toString(getMaxRecords()));
        int size = getDimension(R.dimen.avatar_best_fit_size);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

    public String unfollow(int id) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("unfollow");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("id", Integer.toString(id));
        return createUrl(builder);
    }

}
