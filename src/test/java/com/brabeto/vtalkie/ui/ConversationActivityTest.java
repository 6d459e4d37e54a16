/*
 * Robolectric tests for the conversation screen against Host's server. setUp makes two accounts
 * and signs in as Ann. open() builds ConversationActivity from one intent extra and waits until
 * its chat and first page of messages have come; the tests then act through its views and check
 * both the adapter and the server. Pushes the server recorded are handed to the app with
 * Host.deliverPush, and video rows are driven through the shadow media player. The static helpers
 * open, row and tap are shared with ChatEditActivityTest, and every controller goes into mOpened
 * so tearDown closes it.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.MessagesAdapter;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.emoticons.Emoticons;
import com.brabeto.vtalkie.model.vo.Chat;
import com.brabeto.vtalkie.model.vo.Video;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.emoticon.BirdEmoticonFragment;
import com.brabeto.vtalkie.ui.widget.VideoPreview;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The conversation screen between two accounts on the stand-in server: opening, messages, text, emoticons, pushes
 * and video rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    private JsonNode mMe;
    private JsonNode mOther;

    @Before
    public void setUp() {
        Host.start();
        // The screen opens a camera as it resumes; the server prints the pushes it would send.
        Host.addCameras();
        Host.keepPrinted();
        mMe = Host.newAccount("Ann", "secret1");
        mOther = Host.newAccount("Bob", "secret2");
        Host.signIn(mMe);
    }

    @After
    public void tearDown() {
        Host.close(mOpened);
    }

    @Test
    public void opensPrivateChatByUserSendsTextAndRefreshesOnPush() {
        // Opening by user gives the private chat with that user, titled with the other account's
        // display name.
        ConversationActivity activity = open("user", Host.user(mOther));
        assertEquals("Bob Tester", activity.getTitle().toString());
        MessagesAdapter adapter = activity.getAdapter();

        ((EditText) activity.findViewById(R.id.message_text)).setText("Hello Bob");
        activity.findViewById(R.id.button_send).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals(MessagesAdapter.HOST_TEXT_MESSAGE, adapter.getItem(0).getType());
        assertNull(adapter.getItem(0).getId());
        Host.waitUntil("message synced", () -> adapter.getItem(0).getId() != null);
        assertEquals(1, adapter.getCount());

        Host.call(mOther, "chats/send", "chat_id", activity.getChat().id, "type", "text", "message", "Hi!");
        // The push is for the chat this screen shows, so the screen refreshes and adds Bob's reply
        // as a row that is not a host row.
        Host.deliverPush(Host.lastPush(mMe, "chat.message"));
        Host.waitUntil("reply shown", () -> adapter.getCount() == 2);
        assertEquals(MessagesAdapter.TEXT_MESSAGE, adapter.getItem(1).getType());
        assertEquals("Hi!", adapter.getItem(1).getMessage().text);
        assertTrue(Host.shown(activity).contains("Hi!"));
        // The open screen took the push of its chat: no notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void opensByChatIdOrChatWithTheNewestPage() throws Exception {
        JsonNode chat = Host.call(mOther, "chats/create", "users", Host.id(mMe), "title", "Trip");
        String chatId = chat.get("id").asText();
        // 25 messages with a page of 20: the screen must show only the newest page, m6 to m25,
        // oldest first, since 25 - 20 + 1 = 6.
        for (int i = 1; i <= 25; i++) {
            Host.call(mOther, "chats/send", "chat_id", chatId, "type", "text", "message", "m" + i);
        }
        ConversationActivity byId = open("chat_id", chatId);
        // The Chat is read back through the app's own ObjectMapper and passed as a Parcelable
        // extra. Both ways of opening must give the same page.
        ConversationActivity byChat = open("chat", VtalkieModel.getInstance().getObjectMapper()
                .readValue(Host.call(mMe, "chats/get-chat", "chat_id", chatId).toString(), Chat.class));
        for (ConversationActivity activity : new ConversationActivity[] {byId, byChat}) {
            assertEquals("Trip", activity.getTitle().toString());
            MessagesAdapter adapter = activity.getAdapter();
            assertEquals(20, adapter.getCount());
            assertEquals("m6", adapter.getItem(0).getMessage().text);
            assertEquals("m25", adapter.getItem(19).getMessage().text);
            // Bob sent every message, so the row's sender is his display name.
            assertEquals("Bob Tester", adapter.getItem(19).getSender().displayName);
        }
    }

    @Test
    public void refusesAnEmptyMessageAndIgnoresPushesOfOtherChats() {
        ConversationActivity activity = open("user", Host.user(mOther));
        // The message field is still empty when send is clicked.
        activity.findViewById(R.id.button_send).performClick();
        // The empty-message error text must appear among what Host.shown reports for the screen.
        Host.waitUntil("refusal", () -> Host.shown(activity).contains(activity.getString(R.string.error_empty_message)));
        assertEquals(0, activity.getAdapter().getCount());
        // Nothing reaches the server either.
        assertEquals(0, Host.call(mMe, "chats/messages", "chat_id", activity.getChat().id).size());

        // A new message here, but the push is for another chat: this list stays as it is.
        Host.call(mOther, "chats/send", "chat_id", activity.getChat().id, "type", "text", "message", "Unseen");
        String otherChat = Host.call(mOther, "chats/create", "users", Host.id(mMe), "title", "Elsewhere").get("id")
                .asText();
        Host.call(mOther, "chats/send", "chat_id", otherChat, "type", "text", "message", "Not here");
        // The last push recorded for Ann is the one for the other chat, sent after Unseen.
        Host.deliverPush(Host.lastPush(mMe, "chat.message"));
        // It goes on to the notification instead (GcmReceiverTest checks what that shows).
        Host.waitUntil("the notification", () -> notifications().size() > 0);
        // mRefreshingMessages must be false, so no refresh was started for the push. That leaves
        // Unseen unshown and the count at 0.
        assertFalse("refreshing", (Boolean) ReflectionHelpers.getField(activity, "mRefreshingMessages"));
        assertEquals(0, activity.getAdapter().getCount());
    }

    @Test
    public void sendsAnEmoticonFromThePagerShownOnBothSides() {
        ConversationActivity activity = open("user", Host.user(mOther));
        View pager = activity.findViewById(R.id.emoticon_pager);
        activity.findViewById(R.id.toggle_emoticons).performClick();
        // Three section tabs and three pages must appear once the toggle opens the pager.
        Host.waitUntil("pages", () -> sections(activity).getChildCount() == 3);
        assertEquals(View.VISIBLE, pager.getVisibility());
        ViewPager pages = (ViewPager) activity.findViewById(R.id.emoticons);
        assertEquals(3, pages.getAdapter().getCount());

        // Clicking the third tab must move the pager to page 2 and select that tab. The bird
        // fragment may not exist before the pager reaches its page, so it and its view are
        // awaited.
        sections(activity).getChildAt(2).performClick();
        Host.waitUntil("birds page", () -> bird(activity) != null && bird(activity).getView() != null);
        assertEquals(2, pages.getCurrentItem());
        assertTrue(sections(activity).getChildAt(2).isSelected());
        GridView grid = (GridView) bird(activity).getView();
        // Tapping the first grid cell sends the first bird emoticon, whose code is what the other
        // side must receive as the message text.
        tap(grid, 0);

        String code = Emoticons.BIRDS.get(0).getCode();
        MessagesAdapter adapter = activity.getAdapter();
        assertEquals(MessagesAdapter.HOST_EMOTICON, adapter.getItem(0).getType());
        Host.waitUntil("emoticon synced", () -> adapter.getItem(0).getId() != null);
        // Sending must also close the emoticon pager.
        Host.waitUntil("pager closed", () -> pager.getVisibility() == View.GONE);

        // Signing in as Bob and opening his side checks the emoticon as received: an EMOTICON row,
        // not a host row, with the same code.
        Host.signIn(mOther);
        ConversationActivity theirs = open("user", Host.user(mMe));
        assertEquals(MessagesAdapter.EMOTICON, theirs.getAdapter().getItem(0).getType());
        assertEquals(code, theirs.getAdapter().getItem(0).getMessage().text);
    }

    @Test
    public void playsAVideoRowAndSharesItsLink() throws Exception {
        String chatId = Host.call(mMe, "chats/get-chat", "user_id", Host.id(mOther)).get("id").asText();
        // Bob's video is sent first and Ann's second, so row 0 is a received video and row 1 a
        // host video.
        sendVideo(mOther, chatId, 100, Host.mp4(2000));
        sendVideo(mMe, chatId, 200, Host.mp4(2000));
        ConversationActivity activity = open("chat_id", chatId);
        MessagesAdapter adapter = activity.getAdapter();
        assertEquals(MessagesAdapter.VIDEO_MESSAGE, adapter.getItem(0).getType());
        assertEquals(MessagesAdapter.HOST_VIDEO_MESSAGE, adapter.getItem(1).getType());

        ListView list = (ListView) activity.findViewById(R.id.list_messages);
        // Tapping Bob's row must open VideoActivity with that message's video, and its VideoView
        // plays the same file URI.
        tap(list, 0);
        VideoActivity player = Host.next(activity, VideoActivity.class);
        Video video = player.getIntent().getParcelableExtra("video");
        assertEquals(adapter.getItem(0).getMessage().video.file, video.file);
        assertEquals(video.file, shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString());

        // The share button on Ann's row asks for a sharing link. Once the row is marked shared, a
        // send intent must carry the link in its text.
        row(list, 1).findViewById(R.id.share_button_main).performClick();
        Host.waitUntil("link", () -> adapter.getItem(1).isShared());
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String url = adapter.getItem(1).getMessage().sharingUrl;
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url));
    }

    @Test
    public void aVideoRowBoundAgainWhilePreparingShowsItsThumbnail() throws Exception {
        // The player takes 1000 ms to prepare, so binding the rows again lands mid-prepare. The
        // texture view must then be taken off the preview, and the preview left enabled for
        // another tap.
        VideoPreview preview = tapVideo(1000);
        TextureView texture = (TextureView) preview.getChildAt(0);
        ((ConversationActivity) preview.getContext()).getAdapter().notifyDataSetChanged();
        Host.waitUntil("the row bound again", () -> texture.getParent() == null);
        assertTrue(preview.isEnabled());

        // After 2 seconds the prepare delay has long passed, and the snapshot thumbnail must be
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.video_preview_snapshot).getVisibility());
    }

    @Test
    public void aVideoThatFailsToPrepareCanBeTappedAgain() throws Exception {
        // A delay of -1 makes the shadow player never prepare, so only the error callback ends the
        // progress.
        VideoPreview preview = tapVideo(-1);
        View progress = preview.findViewById(R.id.video_preview_progress);
        MediaPlayer player = ReflectionHelpers.getField(preview, "mMediaPlayer");
        // The error must hide the progress view.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(View.GONE, progress.getVisibility());

        // a tap prepares it again
        Host.tap(preview, 10, 10);
        // Progress shown again proves a failed video is not stuck and can be retried.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    /** The other account's video row, tapped and its surface made; the player prepares in delay ms (-1: never). */
    private VideoPreview tapVideo(int delay) throws Exception {
        String chatId = Host.call(mMe, "chats/get-chat", "user_id", Host.id(mOther)).get("id").asText();
        sendVideo(mOther, chatId, 100, Host.mp4(2000));
        ConversationActivity activity = open("chat_id", chatId);
        // The video file is registered with the shadow media player as 2000 ms long, preparing
        // after delay ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getAdapter().getItem(0).getMessage().video.file),
                new ShadowMediaPlayer.MediaInfo(2000, delay));
        VideoPreview preview = (VideoPreview) row((ListView) activity.findViewById(R.id.list_messages), 0)
                .findViewById(R.id.video_preview);
        Host.tap(preview, 10, 10);
        // Idling the main looper lets the tap be handled and the preview add its TextureView as
        // child 0.
        shadowOf(Looper.getMainLooper()).idle();
        TextureView texture = (TextureView) preview.getChildAt(0);
        // No surface is made on its own here, so the listener is called by hand with a new
        // SurfaceTexture sized to the preview.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(),
                preview.getHeight());
        return preview;
    }

    @Test
    public void aPageOfMessagesAroundOneCarriesItsDirection() {
        // With true as the last argument, the built messages URL must carry backward set to 1.
        String url = UrlComposer.messages().get(Host.user(mOther).id, "5", true);
        assertEquals("1", Uri.parse(url).getQueryParameter("backward"));
    }

    /** Opened with nobody signed in and no session kept, as after a sign-out: the screen goes for the sign-in. */
    @Test
    public void withoutASessionGivesWayToSignIn() {
        // Clearing the kept auth data and the current user leaves nothing to sign in with. create
        // alone must then be enough for the screen to start AuthActivity and finish.
        VtalkieModel.getInstance().clearAuthCache();
        ReflectionHelpers.setField(VtalkieModel.getInstance(), "mCurrentUser", null);
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).create().get();
        assertEquals(AuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private ConversationActivity open(String key, Object value) {
        return open(mOpened, key, value).get();
    }

    /** ConversationActivity opened with the extra, once its chat and first page of messages came. */
    static ActivityController<ConversationActivity> open(List<ActivityController<?>> opened, String key,
            Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        // Strings go in as string extras and anything else is cast to Parcelable. Any other value
        // type fails that cast with a ClassCastException.
        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else {
            intent.putExtra(key, (Parcelable) value);
        }
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
                intent).setup();
        opened.add(controller);
        ConversationActivity activity = controller.get();
        // mFetchingMessages is read by reflection. The first page counts as in only when it is
        // false and the chat is set.
        Host.waitUntil("chat and messages", () -> activity.getChat() != null
                && !(Boolean) ReflectionHelpers.getField(activity, "mFetchingMessages"));
        return controller;
    }

    /** The view that shows the item at position, once laid out. */
    static View row(AbsListView list, int position) {
        // getChildAt takes an index among the laid-out children, so the first visible position is
        // subtracted. For example, with rows 3 to 8 visible, position 5 is child 2, and the result
        // is null until that row is laid out.
        Host.waitUntil("item laid out", () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A finger's tap near the left edge of the item at position, as the device hands it to the list. */
    static void tap(AbsListView list, int position) {
        View item = row(list, position);
        // The tap lands 4 px inside the row's left edge at its vertical middle, in the list's
        // coordinates. For example, a row from top 100 to bottom 160 is tapped at y 130.
        Host.tap(list, item.getLeft() + 4, (item.getTop() + item.getBottom()) / 2f);
        // Idling a second of main-looper time lets the click, which the list posts, and anything
        // it starts run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ViewGroup sections(ConversationActivity activity) {
        // The tabs are the children of the sections container's first child, not of the container
        // itself.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.emoticon_sections)).getChildAt(0);
    }

    private static Fragment bird(ConversationActivity activity) {
        // Returns null until the bird page's fragment has been added.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof BirdEmoticonFragment) {
                return fragment;
            }
        }
        return null;
    }

    private static ShadowNotificationManager notifications() {
        // Read from the application's notification service on each call, so it reflects every
        // notification posted so far.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A video message as the account: the multipart chats/send-video that the app's upload makes. */
    public static void sendVideo(JsonNode account, String chatId, int time, byte[] video) throws Exception {
        // Sends the account's sid, chat_id, time and the MP4 bytes as the video part, named v.mp4.
        HttpEntity body = MultipartEntityBuilder.create().addTextBody("sid", account.get("sid").asText())
                .addTextBody("chat_id", chatId).addTextBody("time", String.valueOf(time))
                .addBinaryBody("video", video, ContentType.create("video/mp4"), "v.mp4").build();
        JsonNode reply = Host.post("chats/send-video", body);
        // A resultCode of 0 is required, and the whole reply becomes the failure message when it
        // is not.
        assertEquals(reply.toString(), 0, reply.get("resultCode").asInt());
    }
}
