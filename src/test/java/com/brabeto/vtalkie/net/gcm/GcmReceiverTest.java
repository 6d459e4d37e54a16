/*
 * Robolectric test that drives push handling end to end. Host starts the server and records the
 * pushes it would send, and the test makes accounts and sends chat messages as one of them. The
 * recorded push for the signed-in account is then handed to the app. The shadow notification
 * manager shows what came of it: each notification's title and text, the chat its content intent
 * opens, and whether the wake lock is still held.
 */
package com.brabeto.vtalkie.net.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.ui.ConversationActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Pushes the server prints, handed to GcmReceiver as the push service would: notifications. (The open conversation
 * that takes the pushes of its own chat first is in ConversationActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class GcmReceiverTest {

    private JsonNode mAnn;
    private JsonNode mBob;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        Host.start();
        Host.keepPrinted();
        mAnn = Host.newAccount("Ann", "secret1");
        mBob = Host.newAccount("Bob", "secret1");
        Host.signIn(mAnn);
        // The shadow is taken once from the application's notification service, the one the
        // receiver posts to, so every later size check sees all notifications posted so far.
        mNotifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messagePushShowsNotificationThatOpensItsChat() {
        String chatId = Host.call(mAnn, "chats/get-chat", "user_id", Host.id(mBob)).get("id").asText();
        Host.call(mBob, "chats/send", "chat_id", chatId, "type", "text", "message", "Hello");

        // Ann is the account signed in, so the push recorded for her is the one delivered; Bob's
        // message is what produced it.
        Host.deliverPush(Host.lastPush(mAnn, "chat.message"));

        Host.waitUntil("the notification", () -> mNotifications.size() == 1);
        android.app.Notification shown = mNotifications.getAllNotifications().get(0);
        assertEquals("Bob Tester", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Hello", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // A PendingIntent can hold a stack of intents, and the last saved one is the screen the
        // user lands on. That is why the chat id is read from it.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chatId, open.getStringExtra("chat_id"));
        // The test requires the latest wake lock to be released by the time the notification is
        // shown.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Two more senders whose ids differ only in bit 1 (as 4 and 6), each in a chat of its own: a notification
        // each, and every notification opens its own chat.
        Map<String, JsonNode> made = new HashMap<>();
        JsonNode cal;
        String partner;
        // Accounts are made until one's id, XOR 2, is the id of one already made here. For
        // example, if new ids come as 3, 4, 5, 6: 3 seeks 1, 4 seeks 6, 5 seeks 7, and 6 seeks 4,
        // which was made. So cal is 6 and partner is 4.
        do {
            cal = Host.newAccount("Cal", "secret1");
            made.put(Host.id(cal), cal);
            partner = String.valueOf(Integer.parseInt(Host.id(cal)) ^ 2);
        } while (!made.containsKey(partner));
        // Maps each message text to the chat it went to, so each notification can be matched by
        // its text to the chat its intent must open. Bob's Hello is entered by hand.
        Map<String, String> chatOfText = new HashMap<>();
        chatOfText.put("Hello", chatId);
        for (JsonNode sender : new JsonNode[] {made.get(partner), cal}) {
            String chat = Host.call(mAnn, "chats/get-chat", "user_id", Host.id(sender)).get("id").asText();
            chatOfText.put("From " + Host.id(sender), chat);
            Host.call(sender, "chats/send", "chat_id", chat, "type", "text", "message", "From " + Host.id(sender));
            Host.deliverPush(Host.lastPush(mAnn, "chat.message"));
            // The count must reach the number of chats so far (2, then 3). A notification that
            // replaced another instead of being added would keep the count short, and the wait
            // would not be met.
            Host.waitUntil("a notification for each chat", () -> mNotifications.size() == chatOfText.size());
        }
        // Every shown notification is checked, so one whose intent opens another chat fails here
        // even when the count is right.
        for (android.app.Notification each : mNotifications.getAllNotifications()) {
            Intent[] intents = shadowOf(each.contentIntent).getSavedIntents();
            assertEquals(chatOfText.get(each.extras.getString(android.app.Notification.EXTRA_TEXT)),
                    intents[intents.length - 1].getStringExtra("chat_id"));
        }
    }
}
