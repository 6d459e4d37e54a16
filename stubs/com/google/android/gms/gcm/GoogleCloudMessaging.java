// Stand-in for the push service's client (Google Cloud Messaging): register makes a registration
// id itself instead of asking the service; getMessageType reads the "message_type" extra of a push
// intent, as a push broadcast carries it (a plain message has none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String TAG = "GoogleCloudMessaging";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private GoogleCloudMessaging() {
    }

    /** The client keeps no state, so each call may have its own. */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Gives a new registration id for this application and sender.
     */
    public String register(String senderId) throws IOException {
        // A new random id on each call and no network; GoogleCloudMessaging asks its service and
        // throws IOException when that service can't be reached.
        String registrationId = UUID.randomUUID().toString();
        Log.i(TAG, "Registered for sender " + senderId + ", id " + registrationId);
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
