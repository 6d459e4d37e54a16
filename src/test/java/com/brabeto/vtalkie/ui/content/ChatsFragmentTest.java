package com.brabeto.vtalkie.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.vo.Chat;
import com.brabeto.vtalkie.ui.ConversationActivity;
import com.brabeto.vtalkie.ui.ConversationActivityTest;
import com.brabeto.vtalkie.ui.LookAroundActivity;
import com.brabeto.vtalkie.ui.MainActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatsFragmentTest {

    private JsonNode mAnn;
    private JsonNode mBob;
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
        mPrivateChatId = Host.call(mBob, "chats/get-chat", "user_id", Host.id(mAnn)).get("id").asText();
        send("Hello");
        String tripId = Host.call(mBob, "chats/create", "users", Host.id(mAnn), "title", "Trip").get("id").asText();
        try {
            ConversationActivityTest.sendVideo(mAnn, tripId, 1, Host.mp4(3000));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mList = (ListView) mMain.findViewById(R.id.chats_list);
        Host.waitUntil("chats", () -> mList.getAdapter().getCount() == 3);
    }

    @Test
    public void listsChatsAndOpensThem() {
        View privateChat = row("Bob Tester");
        assertEquals("Hello", text(privateChat, R.id.message_text));
        assertEquals("1", text(privateChat, R.id.messages_count));
        View groupChat = row("Trip");
        assertEquals(View.GONE, groupChat.findViewById(R.id.messages_count).getVisibility());
        assertEquals("00:03", text(groupChat, R.id.message_video));

        click(0);
        assertEquals(LookAroundActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());

        click(position("Bob Tester"));
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mPrivateChatId, ((Chat) intent.getParcelableExtra("chat")).id);
    }

    @Test
    public void reloadsOnAMessagePush() {
        send("Again?");
        Host.deliverPush(Host.lastPush(mAnn, "chat.message"));

        Host.waitUntil("the new message", () -> mList.getAdapter().getCount() == 3
                && "Again?".equals(text(row("Bob Tester"), R.id.message_text)));
        assertEquals("2", text(row("Bob Tester"), R.id.messages_count));
    }

    private void send(String message) {
        Host.call(mBob, "chats/send", "chat_id", mPrivateChatId, "type", "text", "message", message);
    }

    private int position(String name) {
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
        shadowOf((ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.call(mBob, "chats/create", "users", Host.id(mAnn), "title", "Later");

        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) offline.findViewById(R.id.chats_list);
        Host.waitUntil("kept chats", () -> list.getAdapter().getCount() == 3);
        assertTrue(Host.shown(offline).contains("Trip"));
        assertFalse(Host.shown(offline).contains("Later"));
    }

    private View row(String name) {
        int position = position(name);
        assertTrue("no row " + name, position > 0);
        return mList.getAdapter().getView(position, null, mList);
    }

    private void click(int position) {
        mList.performItemClick(mList.getAdapter().getView(position, null, mList), position,
                mList.getAdapter().getItemId(position));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
