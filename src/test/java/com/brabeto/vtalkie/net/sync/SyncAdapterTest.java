/*
 * Robolectric tests for the video upload sync. Each test stores SyncVideo rows backed by real
 * temporary files in a chat between two new accounts, runs one sync pass through Host, and reads
 * the chat back from the server to see which videos arrived. The update count a pass reports must
 * match the videos sent. A video's last send time decides whether a later pass sends it again, and
 * a video that cannot be sent must not hold back the others.
 */
package com.brabeto.vtalkie.net.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.model.db.SyncVideo;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;

/**
 * The upload of kept video messages: the test plays Android's sync manager (Host.runSync), the videos are stored as a
 * recording leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private JsonNode mAnn;
    private String mChatId;
    private int mTime;

    @Before
    public void setUp() {
        Host.start();
        // The device's clock gives today's date; Robolectric's starts in 1970.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        mAnn = Host.newAccount("Ann", "secret1");
        JsonNode bob = Host.newAccount("Bob", "secret1");
        Host.signIn(mAnn);
        mChatId = Host.call(mAnn, "chats/get-chat", "user_id", Host.id(bob)).get("id").asText();
        // Video times are in epoch seconds and start ten minutes in the past; keep() then raises
        // mTime by one per video.
        mTime = (int) (Instant.now().getEpochSecond() - 600);
    }

    @Test
    public void sendsEachVideoNotSentTodayOnce() throws IOException {
        SyncVideo fresh = keep(4000);
        SyncVideo sentToday = keep(2000);
        // This marks the video as sent today, so the pass must skip it and report a single update,
        // for fresh alone.
        sentToday.updateSendTime(System.currentTimeMillis());

        assertEquals(1, Host.runSync().stats.numUpdates);
        JsonNode messages = messages();
        assertEquals(1, messages.size());
        assertEquals("video", messages.get(0).get("type").asText());
        assertEquals(fresh.time, messages.get(0).get("video").get("timestamp").asInt());
        // Once sent, fresh's last send time must fall on today, which is what keeps the next pass
        // from sending it again.
        assertTrue(DateUtils.isToday(SyncVideo.getByTime(fresh.time).getLastSendTime()));

        // A second pass finds nothing left to send, so the chat still holds one message.
        assertEquals(0, Host.runSync().stats.numUpdates);
        assertEquals(1, messages().size());
    }

    @Test
    public void videoThatFailsToGoStaysUnsentWhileTheOthersGo() throws IOException {
        SyncVideo lost = keep(3000);
        // Deleting the file leaves a row whose video cannot be read. The pass must still send the
        // other video and leave this row's timeSend at 0.
        assertTrue(new File(lost.file).delete());
        SyncVideo fine = keep(3000);

        assertEquals(1, Host.runSync().stats.numUpdates);
        assertEquals(0, SyncVideo.getByTime(lost.time).timeSend);
        assertEquals(fine.time, messages().get(0).get("video").get("timestamp").asInt());
    }

    /** A video kept as a recording leaves it: its file, its thumbnail and its row, not sent yet. */
    private SyncVideo keep(int millis) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File video = File.createTempFile("video", ".mp4", dir);
        // The file gets the bytes Host.mp4 makes for the given length, since the upload reads the
        // file from disk.
        Files.write(video.toPath(), Host.mp4(millis));
        File thumb = File.createTempFile("image", ".jpg", dir);
        // mTime++ gives this video the current time and moves on, so two videos kept in one test
        // never share a time, and getByTime finds each.
        SyncVideo syncVideo = new SyncVideo(mChatId, mTime++, thumb.getPath(), video.getPath(), millis, null);
        syncVideo.save();
        return syncVideo;
    }

    private JsonNode messages() {
        return Host.call(mAnn, "chats/messages", "chat_id", mChatId);
    }
}
