/*
 * Robolectric test for a server reply that refuses the session: a stored session the server does
 * not know must be dropped, and the user sent back to the sign-in screen with its panel shown.
 */
package com.brabeto.vtalkie.net.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.ui.AuthActivity;
import com.brabeto.vtalkie.ui.MainActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void unknownSessionClearsTheStoredSessionAndReturnsToAuth() {
        // A stored session that has not expired here but that the server does not know.
        Host.signIn(((ObjectNode) Host.newAccount("Eve", "secret1")).put("sid", "0123456789abcdef"));
        AuthActivity start = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Because the stored session has not expired, the start screen moves on to MainActivity,
        // whose requests then carry the unknown session.
        MainActivity main = Host.next(start, MainActivity.class);

        // The return to sign-in follows a server reply, so it is awaited rather than expected at
        // once.
        Host.waitUntil("a return to sign-in", () -> shadowOf(main).peekNextStartedActivity() != null);

        // A null expiration date means no session is kept, so the next AuthActivity shows its
        // panel instead of skipping ahead.
        assertNull(VtalkieModel.getInstance().getSessionExpirationDate());
        AuthActivity again = Host.next(main, AuthActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.auth_panel).getVisibility());
    }
}
