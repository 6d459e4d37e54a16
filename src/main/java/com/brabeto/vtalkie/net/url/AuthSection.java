/*
 * Builds sign-in URLs under the "auth" section: one for an email identity and one for a Facebook
 * token. Neither sends a session id. Both mark the request with origin app and platform android,
 * and ask for the user avatar at the general avatar size in device pixels.
 */
package com.brabeto.vtalkie.net.url;

import android.net.Uri;

import com.brabeto.vtalkie.R;

public class AuthSection extends Section {

    @Override
    protected void setupSection() {
        setSection("auth");
    }

    /**
     * The identity goes out unchanged as the email parameter, and Uri.Builder encodes it.
     */
    public String email(String identity) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("email");
        builder.appendQueryParameter("email", identity);
        builder.appendQueryParameter("origin", "app");
        builder.appendQueryParameter("platform", "android");
        int size = getDimension(R.dimen.avatar_general);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

    /**
     * Same shape as email, except that the token parameter takes the identity's place.
     */
    public String fb(String token) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("fb");
        builder.appendQueryParameter("token", token);
        builder.appendQueryParameter("origin", "app");
        builder.appendQueryParameter("platform", "android");
        int size = getDimension(R.dimen.avatar_general);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

}
