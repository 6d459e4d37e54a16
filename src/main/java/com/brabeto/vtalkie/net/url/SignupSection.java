/*
 * Builds the signup URL under "signup", sending name, surname and email with the app and android
 * markers and the general avatar size. No session id is attached.
 */
package com.brabeto.vtalkie.net.url;

import android.net.Uri;

import com.brabeto.vtalkie.R;

public class SignupSection extends Section {

    @Override
    protected void setupSection() {
        setSection("signup");
    }

    /**
     * The section and the action share the name, so the path ends in signup/signup.
     */
    public String signup(String name, String surname, String email) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("signup");
        builder.appendQueryParameter("name", name);
        builder.appendQueryParameter("surname", surname);
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("origin", "app");
        builder.appendQueryParameter("platform", "android");
        int size = getDimension(R.dimen.avatar_general);
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(size));
        return createUrl(builder);
    }

}
