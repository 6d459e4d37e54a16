// Stand-in for the sign-in service SDK's Session: no login screen and no network. openForRead
// opens the session at once with an access token the stand-in makes and reports OPENED to the
// request's callback. The token stands for this installation's account on the sign-in service:
// it is made once (a random UUID) and kept in the app's preferences, so a later sign-in presents
// the same account again.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;
import java.util.UUID;

public class Session {

    private static final String PREFERENCES = "facebook_session_stand_in";
    private static final String KEY_ACCOUNT = "account_token";

    private static Session sActiveSession;

    private final Context mContext;
    private SessionState mState;
    private String mAccessToken;

    /**
     * Status changes of a session are reported here.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * What to ask for when a session is opened.
     */
    public static class OpenRequest {
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        /** The stand-in asks for nothing: audience, permissions and login behavior are not used. */
        public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public Session(Context context) {
        mContext = context.getApplicationContext();
        mState = SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Opens the session with this installation's token and reports OPENED to the callback.
     */
    public void openForRead(OpenRequest request) {
        // The state is not checked, so an open session opens again; the SDK's Session throws
        // UnsupportedOperationException when asked to open a session that is already open.
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_ACCOUNT, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ACCOUNT, token).apply();
        }
        mAccessToken = token;
        mState = SessionState.OPENED;
        if (request.mCallback != null) {
            request.mCallback.call(this, mState, null);
        }
    }

    /**
     * The stand-in shows no login activity, so no result belongs to it.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Closes the session and forgets its token.
     */
    public void closeAndClearTokenInformation() {
        // Only the fields are reset; the SDK's Session also clears its token cache, whereas here
        // the token in the preferences stays and the next sign-in presents the same account.
        mAccessToken = null;
        mState = SessionState.CLOSED;
    }
}
