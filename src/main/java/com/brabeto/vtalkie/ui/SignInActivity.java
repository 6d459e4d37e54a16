/*
 * The email and password sign-in screen. The keyboard Done action and the send button both call
 * sendForm and hide the keyboard. With both fields filled, sendForm shows the progress dialog and
 * sends the auth request through the SpiceManager, with the password as a request parameter. A
 * successful response stores the session and opens the main screen. Request failures and API
 * errors dismiss the dialog and show the message as a Crouton.
 */
package com.brabeto.vtalkie.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.AuthResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.utils.BaseUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class SignInActivity extends EntryActivity {

    private static final String TAG = SignInActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mSendButton;
    private TextView mRecoveryLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mSendButton = (Button) findViewById(R.id.post_form);
        // Opens the password-restore flow in RestorePasswordActivity.
        mRecoveryLink = (TextView) findViewById(R.id.recover_password);
        mRecoveryLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Password forgot");
                startActivity(new Intent(SignInActivity.this, RestorePasswordActivity.class));
            }
        });
        mPasswordView.setTypeface(Typeface.DEFAULT);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                // Only the Done action submits. Any other action returns false, so the framework
                // handles it as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendForm();

                    BaseUtils.hideKeyboard(SignInActivity.this);

                    result = true;
                }
                return result;
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendForm();

                BaseUtils.hideKeyboard(SignInActivity.this);
            }
        });
    }

    protected void sendForm() {
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // matches("") is true only for an empty string, so a field holding only spaces still
        // counts as filled and is sent.
        if (!email.matches("") && !password.matches("")) {
            getProgressDialog().show();
            // getProgressDialog and getSpiceManager come from EntryActivity; the dialog shown here
            // is dismissed by AuthListener on failure.
            getSpiceManager().execute(
                    new SimpleRequest(UrlComposer.auth().email(email), AuthResponse.class, "password", password),
                    new AuthListener());
        } else {
            Crouton.showText(SignInActivity.this, R.string.error_empty_field, Style.INFO);
        }
    }

    private class AuthListener implements RequestListener<AuthResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            getProgressDialog().dismiss();
            Crouton.showText(SignInActivity.this, spiceException.getMessage(), Style.ALERT);
        }

        @Override
        public void onRequestSuccess(AuthResponse response) {
            try {
                if (ResponseHandler.getInstance().readResponse(SignInActivity.this, response)) {
                    // The session id, its expiry and the user are stored before the main screen
                    // starts, so MainActivity finds a current user instead of redirecting to
                    // sign-in.
                    VtalkieModel.getInstance().setSession(response.data.sid, response.data.expirationDate, response.data.user);

                    startMainScreen();
                }
            } catch (ApiException e) {
                // An API error is logged to Flurry as a failed sign-in, unlike a transport failure
                // handled in onRequestFailure.
                FlurryAgent.logEvent("Sign in fail");
                getProgressDialog().dismiss();
                Crouton.showText(SignInActivity.this, e.getMessage(), Style.ALERT);
            }
        }
    }
}
