/*
 * Builds "phone" section URLs for phone verification: sending and checking a code, requesting a
 * call prompt and checking its callback, setting the account's phone, and connecting phones.
 * sendCode, checkCode and checkPromptCallback carry no session id. The others add the current sid.
 */
package com.brabeto.vtalkie.net.url;

import android.net.Uri;

public class PhoneSection extends Section {

    @Override
    protected void setupSection() {
        setSection("phone");
    }

    public String checkCode(String phone, String code) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("check-code");
        builder.appendQueryParameter("phone", phone);
        builder.appendQueryParameter("code", code);
        return createUrl(builder);
    }

    /**
     * Takes the token first and the phone second, and the query parameters follow the same order.
     */
    public String checkPromptCallback(String token, String phone) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("check-prompt-callback");
        builder.appendQueryParameter("token", token);
        builder.appendQueryParameter("phone", phone);
        return createUrl(builder);
    }

    /**
     * Carries only the session id, with no other parameters.
     */
    public String connectPhones() {
        Uri.Builder builder = createBuilder();
        builder.appendPath("connect-phones");
        builder.appendQueryParameter("sid", getSessionId());
        return createUrl(builder);
    }

    public String requestCallPrompt(String phone) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("request-call-prompt");
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("phone", phone);
        return createUrl(builder);
    }

    public String sendCode(String phone) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("send-code");
        builder.appendQueryParameter("phone", phone);
        return createUrl(builder);
    }

    /**
     * Here phone comes before sid; query order follows the order of the appendQueryParameter
     * calls.
     */
    public String setPhone(String phone, String code) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("set-phone");
        builder.appendQueryParameter("phone", phone);
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter("code", code);
        return createUrl(builder);
    }
}
