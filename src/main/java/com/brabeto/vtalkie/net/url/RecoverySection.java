/*
 * Builds "recovery" section URLs for restoring access by identity: requesting a code, checking it,
 * and resetting. None carries a session id. Each passes the identity as given, and check and reset
 * also add the code.
 */
package com.brabeto.vtalkie.net.url;

import android.net.Uri;

public class RecoverySection extends Section {

    @Override
    protected void setupSection() {
        setSection("recovery");
    }

    public String check(String identity, String code) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("check");
        builder.appendQueryParameter("identity", identity);
        builder.appendQueryParameter("code", code);
        return createUrl(builder);
    }

    public String request(String identity) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("request");
        builder.appendQueryParameter("identity", identity);
        return createUrl(builder);
    }

    /**
     * Produces the same parameters as check and differs only in the action path.
     */
    public String reset(String identity, String code) {
        Uri.Builder builder = createBuilder();
        builder.appendPath("reset");
        builder.appendQueryParameter("identity", identity);
        builder.appendQueryParameter("code", code);
        return createUrl(builder);
    }

}
