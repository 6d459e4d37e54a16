/*
 * Turns the app-local broadcasts from GcmIntentService into visible results. A chat message
 * becomes a system notification, and a video upload removes the matching local SyncVideo record.
 * onReceive stores the context and intent in fields, calls goAsync, and runs the work on an
 * AsyncTask, because a message notification downloads the sender's avatar over HTTP. The broadcast
 * is finished in onPostExecute, after that work returns.
 */
package com.brabeto.vtalkie.net.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.db.SyncVideo;
import com.brabeto.vtalkie.model.vo.Message;
import com.brabeto.vtalkie.ui.ConversationActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = false;
    private static final String TAG = NotificationReceiver.class.getSimpleName();

    /**
     * Set on each onReceive and read by the background task through getContext and getIntent.
     */
    private PendingResult mResult;
    private Intent mIntent;
    private Context mContext;

    /**
     * Low two bits of a notification id, naming its kind; onMessage shows how the id is built.
     */
    private final int MESSAGE = 2;

    public Context getContext() {
        return mContext;
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * Downloads and decodes an image, blocking until done. Any failure, including a bad URL or
     * undecodable data, yields null. Call it only off the main thread.
     */
    private Bitmap getImage(String url) {
        Bitmap image = null;
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            try {
                InputStream in = conn.getInputStream();
                image = BitmapFactory.decodeStream(in);
                in.close();
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            /* NOP */
        }
        return image;
    }

    private Uri getNotificationSound(Context context) {
        // Points at the bundled raw notification sound through an android.resource URI.
        final String localUri = "android.resource://" + context.getPackageName() + "/" + R.raw.notification;
        return Uri.parse(localUri);
    }

    /**
     * Returns the avatar scaled to the platform's large-icon size. It returns null when the image
     * could not be fetched, and the notification then has no large icon.
     */
    private Bitmap getLargeIcon(Context context, String avatarUrl) {
        Bitmap image = getImage(avatarUrl);
        if (image == null) {
            return null;
        }
        int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        return Bitmap.createScaledBitmap(image, width, height, false);
    }

    private void notify(int id, android.app.Notification notification) {
        NotificationManager notificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Process notification of new chat message
     */
    private void onMessage() {
        Bundle extras = getIntent().getExtras();

        final String chatId = extras.getString(Notification.Field.CHAT_ID);
        // USER_ID arrives as a string and is parsed so it can build the notification id.
        final int userId = Integer.parseInt(extras.getString(Notification.Field.USER_ID));
        final String messageType = extras.getString(Notification.Field.MESSAGE_TYPE);

        // One notification id per user, so a newer message from the same user replaces the shown
        // one; the user id sits above the type bits, e.g. userId 8 gives 8 << 2 | 2 = 34.
        int notificationId = userId << 2 | MESSAGE;

        // This intent will be associated with open notification.
        Intent notificationOpenIntent = new Intent(getContext(), ConversationActivity.class);
        // The chat to open travels under the key chat_id.
        notificationOpenIntent.putExtra("chat_id", chatId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        // Adds the activity's declared parents, so Back from the opened conversation leads through
        // them instead of leaving the app.
        stackBuilder.addParentStack(ConversationActivity.class);
        stackBuilder.addNextIntent(notificationOpenIntent);
        // The notification's own request code keeps its chat_id apart from other notifications';
        // FLAG_UPDATE_CURRENT swaps in the newest chat_id when this notification is replaced.
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification.Builder notificationBuilder = new android.app.Notification.Builder(getContext());
        notificationBuilder.setContentTitle(extras.getString(Notification.Field.DISPLAY_NAME));
        // Any other message type leaves the content text unset.
        if (TextUtils.equals(messageType, Message.TEXT)) {
            notificationBuilder.setContentText(extras.getString(Notification.Field.MESSAGE_TEXT));
        } else if (TextUtils.equals(messageType, Message.VIDEO)) {
            notificationBuilder.setContentText(getContext().getString(R.string.notification_video_message));
        }
        notificationBuilder.setLargeIcon(getLargeIcon(getContext(), extras.getString(Notification.Field.USER_AVATAR)));
        // Tapping dismisses the notification.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_message);
        notificationBuilder.setSound(getNotificationSound(getContext()));
        notificationBuilder.setContentIntent(notificationPendingIntent);

        notify(notificationId, notificationBuilder.getNotification());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast open after onReceive returns, until mResult.finish runs in
        // onPostExecute. Because the broadcast is ordered, lower-priority receivers wait until
        // then.
        mResult = goAsync();
        mContext = context;
        mIntent = intent;

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Intents with any other action are ignored, but the broadcast is still finished.
                if (getIntent() != null) {
                    if (TextUtils.equals(getIntent().getAction(), Notification.Action.MESSAGE)) {
                        onMessage();
                    } else if (TextUtils.equals(getIntent().getAction(), Notification.Action.VIDEO_UPLOAD)) {
                        onVideoUpload();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String dataString) {
                mResult.finish();
            }
        }.execute();
    }

    /**
     * Finds the local SyncVideo whose time matches the pushed TIME and deletes it.
     */
    private void onVideoUpload() {
        Bundle extras = getIntent().getExtras();
        final int time = Integer.parseInt(extras.getString(Notification.Field.TIME));

        final SyncVideo video = SyncVideo.getByTime(time);
        video.remove();
    }
}
