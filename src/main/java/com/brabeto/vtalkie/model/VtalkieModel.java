/*
 * Holds app-wide session state and the cached values behind it; initiate must run first, storing
 * the context, opening the auth and application preference files and relaxing the JSON mapper.
 * setSession(String, String, User) keeps the session id and user in memory and writes them to auth
 * preferences, with the user as JSON. setSession() later rebuilds both from those keys. The GCM
 * registration id is kept with the app version it was saved under, so a version change hides it.
 */
package com.brabeto.vtalkie.model;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.events.UserUpdateEvent;
import com.brabeto.vtalkie.model.vo.User;

import im.siver.font.Fonts;

import java.io.IOException;

/**
 * {@link VtalkieModel} is a model that control whole application
 */
public class VtalkieModel {

    private static final boolean DEBUG = false;
    private static final String TAG = VtalkieModel.class.getSimpleName();

    /** {@link VtalkieModel} instance */
    private static final VtalkieModel mInstance = new VtalkieModel();

    /** The authority for the sync adapter's content provider */
    public static final String SYNC_CONTENT_AUTHORITY = "com.brabeto.vtalkie.provider";

    /** An account type, in the form of a domain name */
    public static final String SYNC_ACCOUNT_TYPE = "com.brabeto.vtalkie.sync.data";

    /** Application CONTEXT */
    private Context mContext;


    /**
     * One mapper serves all user JSON caching; initiate turns off failing on unknown properties,
     * so cached JSON with extra fields still loads.
     */
    private final ObjectMapper mObjectMapper;

    private SharedPreferences mAuthPreferences;
    private SharedPreferences mApplicationPreferences;

    /** Account user */
    private User mCurrentUser;
    /** User session id */
    private String mSessionId;

    /**
     * Removes every auth key, including session id, expiration date, user JSON and Facebook token,
     * and commits synchronously; the in-memory session id and user are left untouched.
     */
    public void clearAuthCache() {
        SharedPreferences.Editor authPreferencesEditor = mAuthPreferences.edit();
        authPreferencesEditor.clear();
        authPreferencesEditor.commit();
    }

    /**
     * Create an account for the sync adapter
     * @return Account
     */
    public Account createSyncAccount() {
        // Uses the current user's username as the account name, so a session must be set first.
        return new Account(getCurrentUser().username, SYNC_ACCOUNT_TYPE);
    }

    public int getAppVersion() {
        try {
            // Reads versionCode for this app's own package; a lookup failure is logged to
            // Crashlytics and rethrown unchecked.
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext()
                    .getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /** Private constructor */
    private VtalkieModel() {
        mObjectMapper = new ObjectMapper();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns {@link VtalkieModel} instance
     * @return {@link VtalkieModel} instance
     */
    public static VtalkieModel getInstance() {
        return mInstance;
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    public String getGcmRegistrationId() {
        // A missing key reads as empty, which returns empty at once and means no id.
        String registrationId =  mApplicationPreferences.getString(Tag.Cache.GCM_REGISTRATION_ID, "");

        if (registrationId.isEmpty()) {
            return "";
        }

        // A missing version reads as Integer.MIN_VALUE, which cannot equal a positive versionCode,
        // so the id is treated as absent.
        int registeredVersion = mApplicationPreferences.getInt(Tag.Cache.APPLICATION_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();

        // Example: an id saved under version 3 returns empty once the app is at version 4, until
        // setGcmRegistrationId stores a new one.
        if (registeredVersion != currentVersion) {
            return "";
        }

        return registrationId;
    }

    public ObjectMapper getObjectMapper() {
        return mObjectMapper;
    }

    /**
     * Get resources
     * @return app resources
     */
    public Resources getResources() {
        return mContext.getResources();
    }

    public String getSessionExpirationDate() {
        // Returns the string exactly as setSession stored it, or null if none; it is not parsed
        // here.
        return mAuthPreferences.getString(Tag.CACHE_SESSION_EXPIRATION_DATE, null);
    }

    public String getSessionId() {
        return mSessionId;
    }

    /** Initiate {@link VtalkieModel} */
    public void initiate(Context context) {
        mContext = context;
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mAuthPreferences = context.getSharedPreferences(Tag.PREFERENCES_AUTH, Context.MODE_PRIVATE);
        mApplicationPreferences = context.getSharedPreferences(Tag.PREFERENCES_APPLICATION, Context.MODE_PRIVATE);
        Fonts.initiate(context);
    }

    /**
     * Serializes the user and stores the JSON under CACHE_USER; a serialization failure is ignored
     * and leaves the previous cached value in place.
     */
    private void putUserToCache(User user) {
        String userJson = null;
        try {
            userJson = mObjectMapper.writeValueAsString(user);
        } catch (JsonProcessingException e) {
        }
        if (userJson != null) {
            SharedPreferences.Editor authPreferencesEditor = mAuthPreferences.edit();
            authPreferencesEditor.putString(Tag.CACHE_USER, userJson);
            authPreferencesEditor.apply();
        }
    }

    public void setFacebookToken(String token) {
        mAuthPreferences.edit().putString(Tag.Cache.FACEBOOK_TOKEN, token).apply();

    }

    public void setGcmRegistrationId(String registrationId) {
        int currentVersion = getAppVersion();
        // Saves the id together with the current versionCode in one synchronous commit, which
        // getGcmRegistrationId compares against later.
        mApplicationPreferences.edit().putString(Tag.Cache.GCM_REGISTRATION_ID, registrationId).putInt(Tag
                .Cache.APPLICATION_VERSION, currentVersion).commit();
    }

    public void setSession() throws SessionException {
        mSessionId = mAuthPreferences.getString(Tag.CACHE_SESSION_ID, null);
        try {
            // Rebuilds the user from the JSON cached under CACHE_USER; on a parse or I/O failure
            // the field is not reassigned.
            mCurrentUser = mObjectMapper.readValue(mAuthPreferences.getString(Tag.CACHE_USER, null),
                    User.class);
        } catch (JsonParseException | JsonMappingException e) {
            // failures are reported by the check below
        } catch (IOException | NullPointerException e) {
            // failures are reported by the check below
        }
        // Both parts are required, so a session id without a user, or a user without an id, is
        // rejected.
        if (mSessionId == null || mCurrentUser == null) {
            throw new SessionException("Session can't be restored.");
        }
    }

    /**
     * Initialize user session
     * @param user - session user
     */
    public void setSession(String sessionId, String expirationDate, User user) {
        mSessionId = sessionId;
        mCurrentUser = user;
        String userJson = null;
        try {
            // If serialization fails, userJson stays null, and putString with null drops the
            // CACHE_USER entry, so a later setSession() finds no user.
            userJson = mObjectMapper.writeValueAsString(user);
        } catch (JsonProcessingException e) {
        }
        SharedPreferences.Editor authPreferencesEditor = mAuthPreferences.edit();
        authPreferencesEditor.putString(Tag.CACHE_SESSION_ID, sessionId);
        authPreferencesEditor.putString(Tag.CACHE_SESSION_EXPIRATION_DATE, expirationDate);
        authPreferencesEditor.putString(Tag.CACHE_USER, userJson);
        authPreferencesEditor.apply();
    }

    /**
     * Update current user
     * @param user - updated user
     */
    public void updateUser(User user) {
        // Replaces the in-memory user and re-caches it as JSON; no UserUpdateEvent is posted here.
        mCurrentUser = user;
        putUserToCache(mCurrentUser);
    }

    /**
     * Update avatar url of current user
     * @param avatarUrl - new avatar url
     */
    public void updateUserAvatarUrl(String avatarUrl) {
        // Changes the current user object in place and notifies Otto subscribers with field code
        // User.AVATAR_URL; the cache is not rewritten, and a current user must exist.
        mCurrentUser.avatarUrl = avatarUrl;
        EventDispatcher.dispatch(new UserUpdateEvent(mCurrentUser, User.AVATAR_URL));
    }

    /**
     * Update avatar url of current user
     * @param avatarUrl - new avatar url
     */
    public void updateUserAvatarUrl(String avatarUrl, boolean changeCache) {
        // Posts the update event first, then rewrites the cached JSON only when changeCache is
        // true.
        updateUserAvatarUrl(avatarUrl);
        if (changeCache) {
            putUserToCache(mCurrentUser);
        }
    }

}
