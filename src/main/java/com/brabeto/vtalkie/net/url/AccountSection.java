/*
 * Builds URLs for the "account" API section: a profile update that carries any number of
 * caller-supplied query parameters, and an avatar update. Both are tagged with the current session
 * id.
 */
package com.brabeto.vtalkie.net.url;

import android.net.Uri;

import com.brabeto.vtalkie.R;

import java.util.HashMap;
import java.util.Map;

public class AccountSection extends Section {

    @Override
    protected void setupSection() {
        setSection("account");
    }

    /**
     * Each map entry becomes one query parameter after sid, in the map's iteration order. An empty
     * map yields a URL with only the sid.
     */
    public String update(HashMap<String, String> params) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("update");
        builder.appendQueryParameter("sid", getSessionId());
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return createUrl(builder);
    }

    public String updateAvatar() {
        Uri.Builder builder = createBuilder();
        builder.appendPath("update-avatar");
        builder.appendQueryParameter("sid", getSessionId());
        // The avatar_general dimension, converted to device pixels, tells the server what size of
        // user avatar to return.
        int size = getDimension(R.dimen.avatar_general);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

}
