/*
 * Entry screen that either resumes a stored session or offers sign-in. onCreate restores the saved
 * session and jumps to the main screen when its expiration date has not passed; otherwise createUI
 * shows buttons for account creation, sign-in and Facebook login. The Facebook button opens a new
 * active Facebook session whose status callback runs authFacebook. authFacebook trades the
 * Facebook access token for an app session through a network request and stores the result in
 * VtalkieModel before calling startMainScreen. onActivityResult forwards results to the active
 * session so the Facebook login can complete.
 */
package com.brabeto.vtalkie.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.SessionException;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.AuthResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.utils.BaseUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Arrays;

public class AuthActivity extends EntryActivity
{
    private static final String TAG = AuthActivity.class.getSimpleName();
    private static final boolean DEBUG = true;

    private TextView mCreateAccount;

    private TextView mSignIn;

    private View mAuthPanel;

    private Button mFacebookSignIn;

    private class CreateAccountListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (DEBUG) Log.d(TAG, "Create account");
            final Intent intent = new Intent(AuthActivity.this, CreateAccountActivity.class);
            startActivity(intent);
        }
    }

    private class SignInListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (DEBUG) Log.d(TAG, "Sign in");
            final Intent intent = new Intent(AuthActivity.this, SignInActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Runs on every session state change reported to the status callback. Only an opened active
     * session in the OPENED state triggers the server request; every other state just logs a
     * warning.
     */
    private void authFacebook(final SessionState state)
    {
        final Session session = Session.getActiveSession();
        if (session.isOpened() && state == SessionState.OPENED)
        {
            // The token is captured here so the success listener can store it in the model next to
            // the app session it was exchanged for.
            final String token = session.getAccessToken();
            if (DEBUG) Log.d(TAG, "Facebook session is opened");
            // The progress dialog stays up until a failure path dismisses it or the main screen is
            // started.
            getProgressDialog().show();
            getSpiceManager().execute(new SimpleRequest(UrlComposer.auth().fb(token), AuthResponse.class),
                    new RequestListener<AuthResponse>()
            {
                @Override
                public void onRequestFailure(final SpiceException exception)
                {
                    getProgressDialog().dismiss();
                    Crouton.showText(AuthActivity.this, exception.getMessage(), Style.ALERT);
                }

                @Override
                public void onRequestSuccess(final AuthResponse response)
                {
                    try
                    {
                        // readResponse either returns whether the response is usable or throws
                        // ApiException; when it returns false, nothing further happens in this
                        // listener.
                        if (ResponseHandler.getInstance().readResponse(AuthActivity.this, response))
                        {
                            final VtalkieModel model = VtalkieModel.getInstance();
                            // The session id, expiration date and user sent by the server become
                            // the current session in the model.
                            model.setSession(response.data.sid, response.data.expirationDate, response.data.user);
                            model.setFacebookToken(token);
                            startMainScreen();
                        }
                    }
                    catch (ApiException e)
                    {
                        FlurryAgent.logEvent("Facebook login fail");
                        getProgressDialog().dismiss();
                        Crouton.showText(AuthActivity.this, e.getMessage(), Style.ALERT);
                    }
                }
            });
        }
        else
        {
            Log.w(TAG, "Facebook session is closed");
        }
    }

    private void createUI()
    {
        setContentView(R.layout.activity_auth);
        if (DEBUG) Log.v(TAG, "Create user interface");
        // The same callback is attached to the Facebook open request below and passes each state
        // change on to authFacebook.
        final Session.StatusCallback callback = new Session.StatusCallback()
        {
            @Override
            public void call(final Session session, final SessionState state, final Exception exception)
            {
                if (DEBUG)
                    Log.v(TAG, "Facebook Session Call, session: " + session + ", state: " + state + ", exception: " + exception);
                authFacebook(state);
            }
        };
        mAuthPanel = findViewById(R.id.auth_panel);
        mCreateAccount = (TextView)findViewById(R.id.button_create_account);
        mSignIn = (TextView)findViewById(R.id.button_sign_in);
        mCreateAccount.setOnClickListener(new CreateAccountListener());
        mSignIn.setOnClickListener(new SignInListener());
        mFacebookSignIn = (Button)findViewById(R.id.button_fb_login);
        mFacebookSignIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                try
                {
                    Session.getActiveSession().closeAndClearTokenInformation();
                }
                catch (Exception e)
                {
                    // there may be no previous session to close
                }
                if (DEBUG) Log.v(TAG, "Create read session with Facebook");
                // The new session is made active before it opens, so that authFacebook and
                // onActivityResult, which both read Session.getActiveSession, act on this session.
                final Session session = new Session(AuthActivity.this);
                Session.setActiveSession(session);
                final Session.OpenRequest request = new Session.OpenRequest(AuthActivity.this);
                if (request != null)
                {
                    request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    // openForRead requests this whole permission list in a single call.
                    request.setPermissions(Arrays.asList(new String[]{
                            "read_mailbox", "status_update", "photo_upload", "video_upload", "email",
                            "xmpp_login", "create_note", "user_likes", "user_friends", "friends_birthday",
                            "friends_location", "basic_info"}));
                    // SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a
                    // web login dialog when single sign-on is not available.
                    request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                    request.setCallback(callback);
                    session.openForRead(request);
                }
            }
        });
        mAuthPanel.setVisibility(View.VISIBLE);
    }

    private void setAuthPanelEnabled(final boolean state)
    {
        if (DEBUG) Log.v(TAG, "Auth panel enabled state: " + state);
        // GONE, unlike INVISIBLE, also removes the panel from layout, so it takes up no space.
        mAuthPanel.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login runs in another activity; passing its result to the active session
        // lets the session finish opening and fire the status callback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The stored expiration date is compared using the date_pattern string resource; if it has
        // not passed, the earlier session is reused without showing any login UI.
        if (!BaseUtils.isExpired(VtalkieModel.getInstance().getSessionExpirationDate(), getResources().getString(R.string.date_pattern)))
        {
            try
            {
                // The no-argument setSession restores the saved session; if it throws
                // SessionException, the login UI is built instead of moving on.
                VtalkieModel.getInstance().setSession();
                startMainScreen();
            }
            catch (SessionException e)
            {
                Log.w(TAG, "An error has occurred, can't restore session", e);
                createUI();
            }
        }
        else
        {
            if (DEBUG) Log.w(TAG, "Session is expired, re-login");
            createUI();
        }
    }
}
