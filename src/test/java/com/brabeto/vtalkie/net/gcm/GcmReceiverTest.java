package com.brabeto.vtalkie.net.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.adapter.MessagesAdapter;
import com.brabeto.vtalkie.ui.ConversationActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Pushes the server prints, handed to GcmReceiver as the push service would: notifications, and the open screens
 * that take them first.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmReceiverTest {

    private JsonNode mAnn;
    private JsonNode mBob;
    private ShadowNotificationManager mNotifications;
    private ActivityController<ConversationActivity> mConversation;

    @Before
    public void setUp() {
        Host.start();
        Host.capturePushes();
        mAnn = Host.newAccount("Ann", "secret1");
        mBob = Host.newAccount("Bob", "secret1");
        Host.signIn(mAnn);
        Application app = RuntimeEnvironment.getApplication();
        mNotifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        if (mConversation != null) {
            mConversation.pause().stop().destroy();
        }
        // The device makes the application once per process; Robolectric makes one per test and keeps the singletons.
    }

    @Test
    public void messagePushShowsNotificationThatOpensItsChat() {
        String chatId = chatWith(mBob);
        send(mBob, chatId, "Hello");

        Host.deliverPush(Host.lastPush(id(mAnn), "chat.message"));

        Host.waitUntil("the notification", () -> mNotifications.size() == 1);
        android.app.Notification shown = mNotifications.getAllNotifications().get(0);
        assertEquals("Bob Tester", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Hello", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chatId, open.getStringExtra("chat_id"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void openConversationTakesThePushesOfItsOwnChat() {
        String bobChat = chatWith(mBob);
        JsonNode carl = Host.newAccount("Carl", "secret1");
        String carlChat = chatWith(carl);
        Host.addCameras();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("chat_id", bobChat);
        mConversation = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        ConversationActivity conversation = mConversation.get();
        Host.waitUntil("the chat", () -> conversation.getChat() != null);

        send(mBob, bobChat, "There?");
        Host.deliverPush(Host.lastPush(id(mAnn), "chat.message"));
        Host.waitUntil("the new message", () -> shows(conversation, "There?"));

        send(carl, carlChat, "Carl-here");
        Host.deliverPush(Host.lastPush(id(mAnn), "chat.message"));
        Host.waitUntil("the notification", () -> mNotifications.size() > 0);
        assertEquals(1, mNotifications.size());
        assertEquals("Carl Tester", mNotifications.getAllNotifications().get(0).extras
                .getString(android.app.Notification.EXTRA_TITLE));
        assertFalse(shows(conversation, "Carl-here"));
    }

    private String chatWith(JsonNode other) {
        return Host.api("chats/get-chat", "sid", mAnn.get("sid").asText(), "user_id", String.valueOf(id(other)))
                .get("data").get("id").asText();
    }

    private static void send(JsonNode from, String chatId, String text) {
        JsonNode reply = Host.api("chats/send", "sid", from.get("sid").asText(), "chat_id", chatId, "type", "text",
                "message", text);
        assertEquals(0, reply.get("resultCode").asInt());
    }

    private static int id(JsonNode account) {
        return account.get("user").get("id").asInt();
    }

    private static boolean shows(ConversationActivity conversation, String text) {
        MessagesAdapter adapter = conversation.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i).getMessage().text)) {
                return true;
            }
        }
        return false;
    }
}
