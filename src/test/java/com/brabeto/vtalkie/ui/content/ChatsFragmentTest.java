package com.brabeto.vtalkie.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.vo.Chat;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.ui.ConversationActivity;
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

    private JsonNode mBob;
    private String mBobSid;
    private String mPrivateChatId;
    private MainActivity mMain;
    private ListView mList;

    /** Bob writes to the signed-in Ann and makes a group chat with her; then Ann opens the main screen. */
    @Before
    public void setUp() {
        Host.start();
        User ann = Host.signIn(Host.newAccount("Ann", "secret1"));
        mBob = Host.newAccount("Bob", "secret2");
        mBobSid = mBob.get("sid").asText();
        mPrivateChatId = Host.api("chats/get-chat", "sid", mBobSid, "user_id", String.valueOf(ann.id))
                .get("data").get("id").asText();
        send("Hello");
        Host.api("chats/create", "sid", mBobSid, "users", String.valueOf(ann.id), "title", "Trip");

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
        // the push of the message, as GcmIntentService passes it on
        mMain.sendOrderedBroadcast(new Intent("com.brabeto.vtalkie.notification.MESSAGE")
                .setPackage(mMain.getPackageName()).putExtra("type", "chat.message").putExtra("chatId", mPrivateChatId)
                .putExtra("isPrivate", "true").putExtra("userId", mBob.get("user").get("id").asText())
                .putExtra("userName", mBob.get("user").get("username").asText()).putExtra("displayName", "Bob Tester")
                .putExtra("messageType", "text").putExtra("messageText", "Again?"), null);

        Host.waitUntil("the new message", () -> mList.getAdapter().getCount() == 3
                && "Again?".equals(text(row("Bob Tester"), R.id.message_text)));
        assertEquals("2", text(row("Bob Tester"), R.id.messages_count));
    }

    private void send(String message) {
        JsonNode reply = Host.api("chats/send", "sid", mBobSid, "chat_id", mPrivateChatId, "type", "text",
                "message", message);
        assertEquals(0, reply.get("resultCode").asInt());
    }

    private int position(String name) {
        for (int i = 1; i < mList.getAdapter().getCount(); i++) {
            if (name.equals(text(mList.getAdapter().getView(i, null, mList), R.id.name))) {
                return i;
            }
        }
        return -1;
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
