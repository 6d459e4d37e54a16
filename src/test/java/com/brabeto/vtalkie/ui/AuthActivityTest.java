/*
 * Robolectric tests for the start screen's three ways out. A stored session that has not expired
 * goes straight to MainActivity and sets the current user. An expired one leaves the sign-in panel
 * shown with nothing started. A click on the Facebook sign-in button ends on the main screen with
 * the token's account signed in and the token kept in preferences.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.Tag;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.facebook.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void storedUnexpiredSessionOpensMainScreen() {
        JsonNode account = Host.newAccount("Bea", "secret1");
        Host.signIn(account);

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();

        // The screen must finish on its own during setup, with MainActivity as the activity it
        // started.
        assertTrue(auth.isFinishing());
        Host.next(auth, MainActivity.class);
        assertEquals(account.get("user").get("id").asInt(), VtalkieModel.getInstance().getCurrentUser().id);
    }

    @Test
    public void expiredSessionShowsAuthPanel() {
        JsonNode account = Host.newAccount("Cal", "secret1");
        // An expiration date long past makes the stored session expired, so the screen has to
        // stay.
        Host.signIn(((ObjectNode) account).put("expirationDate", "2001-02-03 04:05:06"));

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();

        assertFalse(auth.isFinishing());
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals(View.VISIBLE, auth.findViewById(R.id.auth_panel).getVisibility());
    }

    @Test
    public void facebookSignInOpensMainScreenWithTheTokensUser() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();

        auth.findViewById(R.id.button_fb_login).performClick();

        // Sign-in goes through requests, so the finish is awaited rather than checked at once.
        Host.waitUntil("main screen", () -> auth.isFinishing());
        Host.next(auth, MainActivity.class);
        String token = Session.getActiveSession().getAccessToken();
        // The same token is sent to auth/fb again, and the account the server returns must be the
        // one signed in. A user taken from the wrong reply would fail here.
        JsonNode again = Host.api("auth/fb", "token", token);
        assertEquals(again.get("data").get("user").get("id").asInt(), VtalkieModel.getInstance().getCurrentUser().id);
        // The token must also be kept in the auth preferences, under the cached token key.
        assertEquals(token, auth.getSharedPreferences(Tag.PREFERENCES_AUTH, Context.MODE_PRIVATE)
                .getString(Tag.Cache.FACEBOOK_TOKEN, null));
    }
}
