/*
 * Collects string keys shared across the app. Nested classes group a preferences file name, an
 * invalidation flag and cache keys. The top-level constants name preferences files, cached session
 * fields and other values passed by key.
 */
package com.brabeto.vtalkie.model;

public class Tag {

    public static class Preferences {

        /**
         * Name of the preferences file that Invalidation opens for its persisted boolean flags.
         */
        public static final String INVALIDATION = "preferences.invalidation";

    }

    public static class Invalidate {

        /**
         * Key of the persisted Invalidation flag that is set to true when a user is followed.
         */
        public static final String CONTACTS = "invalidate.contacts";

    }

    public static class Cache {

        /**
         * APPLICATION_VERSION is stored beside GCM_REGISTRATION_ID so VtalkieModel can discard a
         * registration id saved under a different app version.
         */
        public static final String APPLICATION_VERSION = "cache.app.version";
        public static final String EMAIL = "cache.email";
        public static final String FACEBOOK_TOKEN = "cache.facebook.token";
        public static final String GCM_REGISTRATION_ID = "cache.gcm.registration.id";

    }

    public static final String CACHE_SESSION_EXPIRATION_DATE = "cached_session_expiration_date";
    public static final String CACHE_SESSION_ID = "cached_session_id";
    public static final String CACHE_USER = "cached_user";
    public static final String CAMERA_ID = "camera_id";
    public static final String CHAT = "chat";
    public static final String CHAT_ID = "chat_id";
    public static final String CHAT_MODE = "chat_mode";
    public static final String EMOTICON_PAGE = "emoticon_page";
    public static final String INDEX = "index";
    public static final String PREFERENCES_APPLICATION = "preferences_application";
    public static final String PREFERENCES_AUTH = "preferences_auth";
    public static final String PREFERENCES_RESTORE = "preferences_restore";
    public static final String SESSION_ID = "session_id";
    public static final String SPOTS = "spots";
    public static final String USER = "user";
    public static final String USERS = "users";
    public static final String USER_ID = "user_id";
    public static final String VIDEO = "video";

}
