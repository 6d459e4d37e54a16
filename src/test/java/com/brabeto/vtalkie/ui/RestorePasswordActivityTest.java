/*
 * Tests password recovery reached from the sign-in screen. setUp taps recover password on sign in
 * and builds RestorePasswordActivity from the very intent it started. toPasswordStep submits the
 * email, reads the mailed code from the server's printed MAIL line, submits it and waits for the
 * password step. One test checks that a matching new password opens main for the same user and
 * replaces the old one; the other checks that mismatched or empty passwords are refused without a
 * request, so the old password still signs in.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Pattern;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RestorePasswordActivityTest {

    /**
     * Made fresh per test; its login and password are what recovery resets.
     */
    private JsonNode mAccount;
    private ActivityController<RestorePasswordActivity> mController;
    private RestorePasswordActivity mActivity;

    @Before
    public void setUp() {
        Host.start();
        // Clearing what was printed keeps printed from matching a code mailed in an earlier test.
        Host.keepPrinted();
        mAccount = Host.newAccount("Hal", "secret1");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.recover_password).performClick();
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(RestorePasswordActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the intent sign in started gives the activity whatever extras that intent
        // carries.
        mController = Robolectric.buildActivity(RestorePasswordActivity.class, intent).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        // The device makes the application once per process; Robolectric makes one per test and keeps the singletons.
        if (mController != null) {
            // Ending the activity's lifecycle stops its work before the next test; the controller
            // is null if setUp failed before building it.
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void mailedCodeAndNewPasswordOpenMainScreenAndTheNewPasswordSignsIn() {
        toPasswordStep();
        field(R.id.password).setText("newer1");
        field(R.id.password_again).setText("newer1");
        mActivity.findViewById(R.id.next_step).performClick();

        Host.waitUntil("main screen", () -> mActivity.isFinishing());
        // The reset request's query must not carry the new password as plain text.
        assertFalse(ApiServer.lastQuery("recovery/reset").contains("newer1"));
        Host.next(mActivity, MainActivity.class);
        assertEquals(mAccount.get("user").get("id").asInt(), VtalkieModel.getInstance().getCurrentUser().id);
        // A resultCode of 0 marks success: the new password must sign in and the old one must not.
        assertEquals(0, signIn("newer1"));
        assertNotEquals(0, signIn("secret1"));
    }

    @Test
    public void refusesMismatchedPasswordsAndAnEmptyOne() {
        toPasswordStep();
        field(R.id.password).setText("newer1");
        field(R.id.password_again).setText("newer2");
        mActivity.findViewById(R.id.next_step).performClick();
        assertEquals(mActivity.getString(R.string.error_password_match), field(R.id.password_again).getError());

        field(R.id.password).setText("");
        field(R.id.password_again).setText("");
        mActivity.findViewById(R.id.next_step).performClick();
        assertEquals(mActivity.getString(R.string.error_empty_field), field(R.id.password).getError());

        // Waiting until no request is pending makes the two checks that follow cover any request
        // the refused clicks might have sent.
        Host.waitUntil("no request", () -> mActivity.getSpiceManager().getPendingRequestCount() == 0);
        assertFalse(mActivity.isFinishing());
        assertEquals(0, signIn("secret1"));
    }

    private EditText field(int id) {
        return (EditText) mActivity.findViewById(id);
    }

    private int signIn(String password) {
        // Signs in straight against the API, not through the screen, and returns its resultCode.
        return Host.api("auth/email", "email", mAccount.get("login").asText(), "password", password)
                .get("resultCode").asInt();
    }

    /** The email step, then the code step with the code that the server mails. */
    private void toPasswordStep() {
        String login = mAccount.get("login").asText();
        field(R.id.email).setText(login);
        mActivity.findViewById(R.id.next_step).performClick();
        // The group takes the trailing digits of this login's MAIL line, so a line ending "code
        // 4821" gives "4821"; Pattern.quote keeps the dots and pluses of an email literal in the
        // pattern.
        String code = Host.printed("^MAIL " + Pattern.quote(login) + " .*?(\\d+)$");
        // The code field exists only once the code step is shown, so it is null until then.
        Host.waitUntil("code step", () -> mActivity.findViewById(R.id.access_code) != null);
        field(R.id.access_code).setText(code);
        mActivity.findViewById(R.id.next_step).performClick();
        // password_again appears only at the password step, which also marks that the code was
        // accepted.
        Host.waitUntil("password step", () -> mActivity.findViewById(R.id.password_again) != null);
    }
}
