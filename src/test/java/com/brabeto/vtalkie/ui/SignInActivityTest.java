package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void signsInWithEmailAndPasswordIntoMainScreen() {
        JsonNode account = Host.newAccount("Ann", "secret1");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.button_sign_in).performClick();
        SignInActivity signIn = Host.next(auth, SignInActivity.class);

        ((EditText) signIn.findViewById(R.id.email)).setText(account.get("login").asText());
        ((EditText) signIn.findViewById(R.id.password)).setText("secret1");
        signIn.findViewById(R.id.post_form).performClick();

        Host.waitUntil("main screen", () -> signIn.isFinishing());
        assertEquals(account.get("user").get("id").asInt(), VtalkieModel.getInstance().getCurrentUser().id);
        Host.next(signIn, MainActivity.class);
    }
}
