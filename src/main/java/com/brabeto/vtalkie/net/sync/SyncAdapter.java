/*
 * Uploads locally queued videos to the chat API during a system sync. onPerformSync reads the
 * session id from the auth preferences and stops if there is none. It then walks every SyncVideo
 * and passes those not sent today to uploadVideo, which posts each one as a multipart request. A
 * successful post stamps the video's send time, so later syncs on the same day skip it. An
 * IOException for one video is counted and logged, and the loop moves on to the next.
 */
package com.brabeto.vtalkie.net.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.Tag;
import com.brabeto.vtalkie.model.db.SyncVideo;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final boolean DEBUG = false;
    private static final String TAG = SyncAdapter.class.getSimpleName();


    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Reads the cached session id from the private auth preferences. A null result means no
     * session is stored, and onPerformSync then skips the whole sync.
     */
    private String getSessionId() {
        SharedPreferences preferences = getContext().getSharedPreferences(Tag.PREFERENCES_AUTH, Context.MODE_PRIVATE);
        return preferences.getString(Tag.CACHE_SESSION_ID, null);
    }

    /**
     * A video whose last send time falls on today's date is skipped. One last sent yesterday, or
     * on any other day, is uploaded again.
     */
    private boolean isUploadNeeded(SyncVideo video) {
        return !DateUtils.isToday(video.getLastSendTime());
    }

    /**
     * Builds a browser-compatible multipart form holding the video file plus its time, chat id and
     * session id, then posts it with a new client. Any status other than 200 OK is turned into an
     * IOException.
     */
    private void uploadVideo(String url,SyncVideo video,String sessionId) throws IOException {
        HttpPost post = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("video", new FileBody(new File(video.file)));
        entity.addPart("time", new StringBody(String.valueOf(video.time)));
        entity.addPart("chat_id", new StringBody(video.chatId));
        entity.addPart("sid", new StringBody(sessionId));
        post.setEntity(entity);

        HttpClient client = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();

        try {
            HttpResponse response = client.execute(post, localContext);
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                // The body of a 200 response is read into a string and discarded, which consumes
                // the entity.
                EntityUtils.toString(response.getEntity());
            } else{
                // Closing the content stream releases the response before the reason phrase is
                // thrown as an IOException.
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } finally {
            // Shutting down the connection manager in finally frees the client's connections on
            // both success and failure.
            client.getConnectionManager().shutdown();
        }
        // Reached only after a 200 response. A failed upload keeps its old send time, so the video
        // is tried again on the next sync.
        video.updateSendTime(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        List<SyncVideo> videos = SyncVideo.getAll();
        String sessionId = getSessionId();
        // Appends the send-video path to the configured API base. The same URL is used for every
        // video in this pass.
        final String url = getContext().getString(R.string.http_api_uri) + "/chats/send-video";
        if (sessionId == null) {
            // Not authorized
            return;
        }

        // Each video has its own try block, so one failed upload does not stop the rest.
        for (SyncVideo video : videos) {
            try {
                if (isUploadNeeded(video)) {
                    uploadVideo(url,video,sessionId);
                    // numUpdates counts successful uploads only; videos that were skipped add
                    // nothing.
                    syncResult.stats.numUpdates++;
                }
            } catch (IOException e) {
                // Counted so that the sync manager retries the sync later.
                syncResult.stats.numIoExceptions++;
                Crashlytics.logException(e);
            }
        }
    }
}
