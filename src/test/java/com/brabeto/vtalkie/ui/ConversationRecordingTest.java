/*
 * Drives video messages in ConversationActivity from the record button to the server: a held touch
 * starts the camera preview and recorder, the test writes the MP4 and registers its metadata and
 * frame, and the release saves a local SyncVideo and a message row. The row then goes through the
 * sync upload and the upload push. Other tests cover recordings that are too short, fail to start,
 * fail to stop, or are cut by a pause. Each test opens its activities through open(), which adds
 * them to mOpened so tearDown can close them, and works in one chat between Ann and Bob.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.MessagesAdapter;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.db.SyncVideo;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Video messages from ConversationActivity. The test plays the device: its cameras (Host.addCameras) and, while the
 * button is held, the recorder writing a small MP4 whose frame and length the media framework then reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationRecordingTest {

    /**
     * Every controller opened by open(), so tearDown closes all of them whichever test ran and
     * wherever it failed.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    private JsonNode mAnn;
    private String mChatId;

    @Before
    public void setUp() {
        Host.start();
        Host.keepPrinted();
        // The device's clock gives today's date; Robolectric's starts in 1970.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Host.addCameras();

        mAnn = Host.newAccount("Ann", "secret1");
        JsonNode bob = Host.newAccount("Bob", "secret1");
        Host.signIn(mAnn);
        // The chat between Ann and Bob, signed in as Ann; every test records or sends into this
        // chat.
        mChatId = Host.call(mAnn, "chats/get-chat", "user_id", Host.id(bob)).get("id").asText();
    }

    @After
    public void tearDown() {
        Host.close(mOpened);
    }

    @Test
    public void recordedVideoIsKeptSyncedAndFilledInByItsUploadPush() throws Exception {
        ConversationActivity activity = open().get();
        // Video mode shows the video controls, and each recording test switches to it before
        // touching the record button.
        activity.findViewById(R.id.toggle_chat_mode).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_controls).getVisibility());

        hold(activity, 3000);

        // Polls until the recording is stored locally; its duration of 3000 comes from the
        // metadata that hold registered.
        Host.waitUntil("the local video", () -> SyncVideo.getByChat(mChatId).size() == 1);
        SyncVideo video = SyncVideo.getByChat(mChatId).get(0);
        assertEquals(3000, video.duration);
        assertTrue(new File(video.thumb).length() > 0);
        // The newest adapter row is the recording: type 3, with no server id yet, and pointing at
        // the local file.
        MessagesAdapter.MessageItem row = activity.getAdapter().getItem(activity.getAdapter().getCount() - 1);
        assertEquals(3, row.getType());
        assertNull(row.getMessage().id);
        assertEquals(video.file, row.getMessage().video.file);
        assertEquals(View.GONE, activity.findViewById(R.id.camera_holder).getVisibility());
        // Exactly one sync request was recorded for the app's sync account and authority; the next
        // line runs that sync.
        assertEquals(1, ShadowContentResolver.getStatus(VtalkieModel.getInstance().createSyncAccount(),
                VtalkieModel.SYNC_CONTENT_AUTHORITY).syncRequests);

        // The single update is the upload, after which the server lists the message with type
        // video.
        assertEquals(1, Host.runSync().stats.numUpdates);
        JsonNode message = Host.call(mAnn, "chats/messages", "chat_id", mChatId).get(0);
        assertEquals("video", message.get("type").asText());

        // Ann's chat.video.uploaded push fills the server id and file into the same row object and
        // removes the local SyncVideo, its video file and its thumbnail.
        Host.deliverPush(Host.lastPush(mAnn, "chat.video.uploaded"));
        Host.waitUntil("the local copy to go", () -> SyncVideo.getByChat(mChatId).isEmpty());
        assertEquals(message.get("id").asText(), row.getMessage().id);
        assertEquals(message.get("video").get("file").asText(), row.getMessage().video.file);
        assertFalse(new File(video.file).exists());
        assertFalse(new File(video.thumb).exists());
    }

    @Test
    public void tooShortRecordingIsDroppedWithItsMessage() throws Exception {
        ConversationActivity activity = open().get();
        activity.findViewById(R.id.toggle_chat_mode).performClick();

        // 1000 ms is below the two-second minimum, so the activity shows its message and leaves no
        // mp4 file, SyncVideo or sync request.
        hold(activity, 1000);

        Host.waitUntil("the message", () -> Host.shown(activity).contains("must last at least 2 seconds"));
        assertEquals(0, recordings(activity).length);
        assertTrue(SyncVideo.getByChat(mChatId).isEmpty());
        assertNull(ShadowContentResolver.getStatus(VtalkieModel.getInstance().createSyncAccount(),
                VtalkieModel.SYNC_CONTENT_AUTHORITY));
    }

    @Test
    public void recordingThatCannotStartIsReportedAndLeavesNothing() throws Exception {
        // Clears Robolectric's registered camcorder profiles, so the recorder has no profile to
        // use when the button is pressed.
        ShadowCamcorderProfile.reset();
        ConversationActivity activity = open().get();
        activity.findViewById(R.id.toggle_chat_mode).performClick();

        // Unlike hold, no output is written between press and release.
        touch(activity, MotionEvent.ACTION_DOWN);
        startPreview(activity);
        touch(activity, MotionEvent.ACTION_UP);

        Host.waitUntil("the message", () -> Host.shown(activity).contains("Recording could not start on this device"));
        assertEquals(0, recordings(activity).length);
        assertTrue(SyncVideo.getByChat(mChatId).isEmpty());
    }

    /**
     * With ShadowDeviceRecorder, stop throws because nothing reached the output; the activity must
     * report it and leave no mp4 file.
     */
    @Test
    @Config(shadows = ConversationRecordingTest.ShadowDeviceRecorder.class)
    public void releaseBeforeAnyFrameIsReportedAsIncomplete() throws Exception {
        ConversationActivity activity = open().get();
        activity.findViewById(R.id.toggle_chat_mode).performClick();

        touch(activity, MotionEvent.ACTION_DOWN);
        startPreview(activity);
        touch(activity, MotionEvent.ACTION_UP);

        Host.waitUntil("the message", () -> Host.shown(activity).contains("The recording could not be finished"));
        assertEquals(0, recordings(activity).length);
    }

    @Test
    public void pausingWhileRecordingDropsItAndTheNextRecordingIsKept() throws Exception {
        ActivityController<ConversationActivity> controller = open();
        ConversationActivity activity = controller.get();
        activity.findViewById(R.id.toggle_chat_mode).performClick();
        touch(activity, MotionEvent.ACTION_DOWN);
        startPreview(activity);

        // A pause during recording must drop the partial file, and after resume a full
        // three-second recording must still be saved.
        controller.pause();
        assertEquals(0, recordings(activity).length);
        controller.resume();
        hold(activity, 3000);

        Host.waitUntil("the local video", () -> SyncVideo.getByChat(mChatId).size() == 1);
        assertEquals(3000, SyncVideo.getByChat(mChatId).get(0).duration);
    }

    @Test
    public void chatModeAndCameraAreRemembered() {
        ActivityController<ConversationActivity> first = open();
        ConversationActivity activity = first.get();
        ToggleButton camera = activity.findViewById(R.id.toggle_camera);
        // The camera toggle starts checked and camera 1 is opened.
        assertTrue(camera.isChecked());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(R.id.toggle_chat_mode).performClick();
        // Unchecking the toggle opens camera 0; a new activity for the same chat must restore
        // video mode and camera 0.
        camera.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        first.pause().stop().destroy();

        ConversationActivity again = open().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.video_controls).getVisibility());
        assertFalse(((ToggleButton) again.findViewById(R.id.toggle_camera)).isChecked());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /** Videos recorded but not sent yet, each after a message: the chat opened again shows each after its message. */
    @Test
    public void unsentVideosShowAfterTheMessagesTheyFollowed() throws Exception {
        List<String> files = new ArrayList<>();
        // Each pass sends a text as Ann, then saves an unsent SyncVideo tied to that message's id,
        // so the adapter must show four rows: First, its video, Second, its video.
        for (String text : new String[] {"First", "Second"}) {
            String id = Host.call(mAnn, "chats/send", "chat_id", mChatId, "type", "text", "message", text).get("id")
                    .asText();
            File video = File.createTempFile("video", ".mp4", RuntimeEnvironment.getApplication().getFilesDir());
            Files.write(video.toPath(), Host.mp4(3000));
            files.add(video.getAbsolutePath());
            // The second argument is the current time in seconds; the thumbnail path is the video
            // path plus .jpg, and that file is never written.
            new SyncVideo(mChatId, (int) (System.currentTimeMillis() / 1000), video.getAbsolutePath() + ".jpg",
                    video.getAbsolutePath(), 3000, id).save();
        }

        MessagesAdapter adapter = open().get().getAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals("First", adapter.getItem(0).getMessage().text);
        assertEquals(files.get(0), adapter.getItem(1).getMessage().video.file);
        assertEquals("Second", adapter.getItem(2).getMessage().text);
        assertEquals(files.get(1), adapter.getItem(3).getMessage().video.file);
    }

    private ActivityController<ConversationActivity> open() {
        // Opens the conversation with the chat_id extra and records the controller in mOpened.
        return ConversationActivityTest.open(mOpened, "chat_id", mChatId);
    }

    /** Holds the record button for the time, while the device's camera and recorder do their part. */
    private static void hold(ConversationActivity activity, int millis) throws IOException {
        // The order matters: the press comes first, then the preview, and only then does the
        // recorder's output file exist for the test to fill.
        touch(activity, MotionEvent.ACTION_DOWN);
        startPreview(activity);
        // Only one mp4 exists at this point, because earlier recordings in the test were either
        // saved elsewhere or removed.
        File output = recordings(activity)[0];
        Files.write(output.toPath(), Host.mp4(millis));
        String path = output.getAbsolutePath();
        // The media framework reports the length as millis and the frame as 320x240 for this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // Frame times are in microseconds, so millis * 500 is the midpoint: 3000 ms gives
        // 1,500,000 µs, 1.5 s into the clip.
        ShadowMediaMetadataRetriever.addFrame(path, millis * 500L,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Advancing the main looper clock by millis makes the press last exactly that long as the
        // activity measures it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(activity, MotionEvent.ACTION_UP);
    }

    /** Once the camera holder is laid out, its texture becomes available, as drawing it would make it. */
    private static void startPreview(ConversationActivity activity) {
        // 50 ms of idling runs pending layout and posted work, so the camera view has a size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ViewGroup cameraView = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.camera_holder)).getChildAt(0);
        TextureView texture = (TextureView) cameraView.getChildAt(0);
        // Robolectric never draws, so the surface listener is called directly with the camera
        // view's size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), cameraView.getWidth(),
                cameraView.getHeight());
    }

    private static void touch(ConversationActivity activity, int action) {
        long now = SystemClock.uptimeMillis();
        // Press and release both land at (10,10) inside the record button, with the current uptime
        // as down and event time.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        activity.findViewById(R.id.button_push_record).dispatchTouchEvent(event);
        // Recycling returns the event to MotionEvent's pool once dispatch is done.
        event.recycle();
    }

    /** The device's recorder: its stop fails while no frame has reached the output. */
    @Implements(MediaRecorder.class)
    public static class ShadowDeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // An empty file at the output path means no frame was written, which is the only case
            // that throws.
            if (new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }

    /** The video files in the app's files dir. */
    private static File[] recordings(ConversationActivity activity) {
        return activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".mp4"));
    }
}
