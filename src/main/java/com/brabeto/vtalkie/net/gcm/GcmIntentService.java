/*
 * Handles push intents from Google Cloud Messaging on a worker thread. Send errors and server-side
 * deletions are only logged. Real messages with a known type are re-sent as app-local ordered
 * broadcasts that carry the original extras. Every intent ends with
 * GcmReceiver.completeWakefulIntent.
 */
package com.brabeto.vtalkie.net.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * While true, the full push extras are written to the debug log.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("VtalkieGcmIntentService");
    }

    /**
     * Chooses the broadcast by the push's type field; any other type is dropped.
     */
    private void processNotification(Bundle extras) {
        final String type = extras.getString(Notification.Field.TYPE);
        if (TextUtils.equals(type, Notification.Type.MESSAGE)) {
            onNotificationMessage(extras);
        } else if (TextUtils.equals(type, Notification.Type.VIDEO_UPLOAD)) {
            onNotificationVideoUpload(extras);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras is skipped entirely but is still completed below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.w(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.e(TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (DEBUG)
                    Log.d(TAG, "Received notification message: " + extras.toString());
                processNotification(extras);
            }
        }
        GcmReceiver.completeWakefulIntent(intent);
    }

    /**
     * setPackage limits delivery to this app's own receivers; NotificationReceiver handles this
     * action. An ordered broadcast reaches one receiver at a time, by priority.
     */
    private void onNotificationMessage(Bundle extras) {
        if (DEBUG)
            Log.v(TAG, "Process chat message");
        Intent notification = new Intent();
        notification.setAction(Notification.Action.MESSAGE);
        notification.setPackage(getPackageName());
        notification.putExtras(extras);
        sendOrderedBroadcast(notification, null);
    }

    /**
     * Same as onNotificationMessage, but with the video-upload action.
     */
    private void onNotificationVideoUpload(Bundle extras) {
        if (DEBUG)
            Log.v(TAG, "Process video upload notification");
        Intent notification = new Intent();
        notification.setAction(Notification.Action.VIDEO_UPLOAD);
        notification.setPackage(getPackageName());
        notification.putExtras(extras);
        sendOrderedBroadcast(notification, null);
    }
}
