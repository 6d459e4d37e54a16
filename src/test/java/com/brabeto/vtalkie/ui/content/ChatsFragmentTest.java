/*
 * Tests the main screen's chats tab: what each row shows, what a click opens, reloading on a push,
 * avatar loading into reused rows and the offline list. setUp builds the data through Host calls
 * with two accounts, so that Ann's list holds three entries. Position 0 is an entry whose click
 * opens LookAroundActivity; the others are the private chat with Bob and the group chat Trip. Rows
 * are found by name through position, which renders each row and compares its name text instead of
 * assuming an order. The tests then poll with Host.waitUntil while the loads complete.
 */
package com.brabeto.vtalkie.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.ChatsAdapter;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.Chat;
import com.brabeto.vtalkie.ui.ConversationActivity;
import com.brabeto.vtalkie.ui.ConversationActivityTest;
import com.brabeto.vtalkie.ui.LookAroundActivity;
import com.brabeto.vtalkie.ui.MainActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChatsFragmentTest {

    private JsonNode mAnn;
    private JsonNode mBob;
    /**
     * Id of the private chat Bob has with Ann; send writes into it and the open-chat check
     * compares against it.
     */
    private String mPrivateChatId;
    private MainActivity mMain;
    private ListView mList;

    /** Bob writes to the signed-in Ann and makes a group chat with her, where she sent a 3 s video; then Ann opens the main screen. */
    @Before
    public void setUp() {
        Host.start();
        Host.keepPrinted();
        mAnn = Host.newAccount("Ann", "secret1");
        Host.signIn(mAnn);
        mBob = Host.newAccount("Bob", "secret2");
        // chats/get-chat with a user id answers the private chat between the caller, here Bob, and
        // that user.
        mPrivateChatId = Host.call(mBob, "chats/get-chat", "user_id", Host.id(mAnn)).get("id").asText();
        send("Hello");
        String tripId = Host.call(mBob, "chats/create", "users", Host.id(mAnn), "title", "Trip").get("id").asText();
        // sendVideo declares checked exceptions, which are rethrown unchecked so setUp need not
        // declare them.
        try {
            // Ann posts a video of Host.mp4(3000) into Trip, which gives that row the 00:03
            // duration checked later.
            ConversationActivityTest.sendVideo(mAnn, tripId, 1, Host.mp4(3000));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mList = (ListView) mMain.findViewById(R.id.chats_list);
        // Three entries: the non-chat entry at 0 plus the two chats.
        Host.waitUntil("chats", () -> mList.getAdapter().getCount() == 3);
    }

    @Test
    public void listsChatsAndOpensThem() {
        View privateChat = row("Bob Tester");
        assertEquals("Hello", text(privateChat, R.id.message_text));
        // Bob's one message shows as a count of 1, while the Trip row, whose only message is Ann's
        // own, shows no count at all.
        assertEquals("1", text(privateChat, R.id.messages_count));
        View groupChat = row("Trip");
        assertEquals(View.GONE, groupChat.findViewById(R.id.messages_count).getVisibility());
        assertEquals("00:03", text(groupChat, R.id.message_video));

        // Position 0 is no chat: its click starts LookAroundActivity.
        click(0);
        assertEquals(LookAroundActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());

        click(position("Bob Tester"));
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        // The conversation is started with the clicked chat parcelled under "chat".
        assertEquals(mPrivateChatId, ((Chat) intent.getParcelableExtra("chat")).id);
    }

    @Test
    public void reloadsOnAMessagePush() {
        send("Again?");
        // Host.lastPush is given Ann and the "chat.message" type, and Host.deliverPush hands that
        // push to the app.
        Host.deliverPush(Host.lastPush(mAnn, "chat.message"));

        Host.waitUntil("the new message", () -> mList.getAdapter().getCount() == 3
                && "Again?".equals(text(row("Bob Tester"), R.id.message_text)));
        // After the push both of Bob's messages are counted.
        assertEquals("2", text(row("Bob Tester"), R.id.messages_count));
    }

    /** Bob's row, his new picture still loading, is reused for the group chat: the row keeps the group's picture. */
    @Test
    public void aRowReusedForTheGroupChatKeepsItsPicture() throws Exception {
        // A 16 x 16 PNG is posted as Bob's new avatar, so his row has a picture to load from the
        // network.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpEntity body = MultipartEntityBuilder.create().addTextBody("sid", mBob.get("sid").asText())
                .addBinaryBody("image", png.toByteArray(), ContentType.create("image/png"), "a.png").build();
        Host.post("account/update-avatar", body);
        // A fresh adapter, outside the list, filled from Ann's chats as the server returns them
        // now and parsed with the model's own ObjectMapper.
        ChatsAdapter adapter = new ChatsAdapter(mMain);
        for (JsonNode chat : Host.call(mAnn, "chats")) {
            adapter.add(VtalkieModel.getInstance().getObjectMapper().readValue(chat.toString(), Chat.class));
        }
        // The adapter holds just the two chats, so Bob's private chat is at 0 or 1 and Trip is at
        // the other index.
        int bob = adapter.getItem(0).isPrivate ? 0 : 1;

        // Binding Bob's chat starts the load of his new picture into this row's avatar.
        View row = adapter.getView(bob, null, mList);
        // The same view is passed back as convertView for Trip while Bob's load is still pending,
        // as a ListView does when it recycles rows.
        adapter.getView(1 - bob, row, mList);
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        Drawable group = avatar.getDrawable();
        // Another row for Bob joins the same load: once it shows his picture, the load is done.
        ImageView other = (ImageView) adapter.getView(bob, null, mList).findViewById(R.id.avatar);
        // This is what the second row shows before Bob's picture arrives, so any change from it
        // means the load has ended.
        Drawable placeholder = other.getDrawable();
        // Picasso hands over its loads in timed batches: the clock goes on while waiting.
        Host.waitUntil("Bob's picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return other.getDrawable() != placeholder;
        });
        // The recycled row must still hold the group's drawable: the late picture for Bob must not
        // land in it.
        assertSame(group, avatar.getDrawable());
    }

    private void send(String message) {
        Host.call(mBob, "chats/send", "chat_id", mPrivateChatId, "type", "text", "message", message);
    }

    private int position(String name) {
        // Starts at 1 because position 0 is the non-chat entry. -1 means no row has that name, and
        // row turns that into a failed assertion.
        for (int i = 1; i < mList.getAdapter().getCount(); i++) {
            if (name.equals(text(mList.getAdapter().getView(i, null, mList), R.id.name))) {
                return i;
            }
        }
        return -1;
    }

    /** Offline, the list is read back from what RoboService kept of the last load. */
    @Test
    public void offlineShowsTheChatsKeptFromTheLastLoad() {
        // With no active network the new main screen cannot reach the server, so it must use what
        // the last load left.
        shadowOf((ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Made on the server after the last load, so it could only show through a fresh fetch.
        Host.call(mBob, "chats/create", "users", Host.id(mAnn), "title", "Later");

        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) offline.findViewById(R.id.chats_list);
        // The three entries of the setUp load come back even without a network.
        Host.waitUntil("kept chats", () -> list.getAdapter().getCount() == 3);
        assertTrue(Host.shown(offline).contains("Trip"));
        assertFalse(Host.shown(offline).contains("Later"));
    }

    private View row(String name) {
        int position = position(name);
        assertTrue("no row " + name, position > 0);
        // getView with a null convertView builds a new row, so what is read is never a row that
        // the list is showing.
        return mList.getAdapter().getView(position, null, mList);
    }

    private void click(int position) {
        // The id is taken from the adapter, as a real tap would pass it.
        mList.performItemClick(mList.getAdapter().getView(position, null, mList), position,
                mList.getAdapter().getItemId(position));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
