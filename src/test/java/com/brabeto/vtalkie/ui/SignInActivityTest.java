/*
 * Drives the sign-in screen under Robolectric, with Host.start run before each test, and checks
 * both success and refusal. One test goes from the auth screen through the email form into the
 * main screen. The other checks that the form refuses an empty field locally and shows the
 * server's text for a wrong password. Each test makes a fresh account with Host.newAccount, fills
 * the form's EditTexts and clicks the post button. It then polls with Host.waitUntil, because the
 * sign-in answer arrives off the test's own call path.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void signsInWithEmailAndPasswordIntoMainScreen() {
        // The account node carries the login used below and the server's user id, which is checked
        // once the sign-in is done.
        JsonNode account = Host.newAccount("Ann", "secret1");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.button_sign_in).performClick();
        // Host.next is given the activity that made the click and the expected class, and yields
        // the SignInActivity that the click launched.
        SignInActivity signIn = Host.next(auth, SignInActivity.class);

        ((EditText) signIn.findViewById(R.id.email)).setText(account.get("login").asText());
        ((EditText) signIn.findViewById(R.id.password)).setText("secret1");
        // Only the click starts the request, so both fields must be set before it.
        signIn.findViewById(R.id.post_form).performClick();

        // The screen finishing is the success signal, and the checks below hold only after the
        // server has answered and the model has taken the user.
        Host.waitUntil("main screen", () -> signIn.isFinishing());
        // The password goes in the request's body, out of the URL that servers and proxies log.
        assertFalse(ApiServer.lastQuery("auth/email").contains("secret1"));
        // The model's current user must carry the id the server gave this account, so a user left
        // from an earlier sign-in cannot pass.
        assertEquals(account.get("user").get("id").asInt(), VtalkieModel.getInstance().getCurrentUser().id);
        Host.next(signIn, MainActivity.class);
    }

    @Test
    public void refusesAnEmptyFieldAndShowsTheServersMessageForAWrongPassword() {
        JsonNode account = Host.newAccount("Dan", "secret1");
        // Built directly, without the auth screen, since this test never needs to reach the main
        // screen.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        EditText email = (EditText) signIn.findViewById(R.id.email);
        EditText password = (EditText) signIn.findViewById(R.id.password);

        // Only the email is filled, so the click hits the empty-field check with the password
        // still blank.
        email.setText(account.get("login").asText());
        signIn.findViewById(R.id.post_form).performClick();
        Host.waitUntil("empty field notice", () -> Host.shown(signIn).contains(signIn.getString(R.string.error_empty_field)));
        // The empty-field refusal leaves no request running, so no progress dialog may stay up.
        assertFalse(signIn.getProgressDialog().isShowing());

        // The notice goes away after its time; then the wrong password goes to the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        password.setText("secret2");
        signIn.findViewById(R.id.post_form).performClick();
        // The text comes from the server as it stands, not from the app's string resources.
        Host.waitUntil("server message", () -> Host.shown(signIn).contains("Wrong email or password"));
        assertFalse(signIn.isFinishing());
        assertFalse(signIn.getProgressDialog().isShowing());
        // A wrong password keeps the user here: the screen does not finish, no activity is started
        // and the dialog is gone.
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }
}
