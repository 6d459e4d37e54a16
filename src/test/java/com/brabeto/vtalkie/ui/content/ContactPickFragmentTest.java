/*
 * Tests group-chat creation from the contact picker on the main screen. The test makes 21 followed
 * friends and one private chat, opens the picker from the options menu and pages its list. It then
 * checks that the picker refuses ten picks but accepts nine, starting a conversation for the new
 * chat. Finally it checks that the chats list shows that chat once the main screen comes back to
 * the front.
 */
package com.brabeto.vtalkie.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.vo.Chat;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.ui.ConversationActivity;
import com.brabeto.vtalkie.ui.MainActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactPickFragmentTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void createsAGroupChatOfPickedFriends() {
        JsonNode account = Host.newAccount("Gus", "secret1");
        Host.signIn(account);
        // more friends than one page of the picker (max_records is 20), and a chat already listed
        String friendId = null;
        // Gus follows each new account; friendId ends up holding the last of them, Pal21.
        for (int i = 1; i <= 21; i++) {
            friendId = Host.id(Host.newAccount(String.format("Pal%02d", i), "secret2"));
            Host.call(account, "friends/follow", "id", friendId);
        }
        // A private chat with Pal21 gives the chats list its second entry after the non-chat one.
        Host.call(account, "chats/get-chat", "user_id", friendId);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView chats = (ListView) main.findViewById(R.id.chats_list);
        Host.waitUntil("chats", () -> chats.getAdapter().getCount() == 2);

        shadowOf(main).clickMenuItem(R.id.create_group_chat);
        // Idling runs the transaction that adds the picker, which findFragmentByTag needs in order
        // to find it.
        shadowOf(Looper.getMainLooper()).idle();
        ContactPickFragment picker = (ContactPickFragment) main.getFragmentManager().findFragmentByTag("pick_contacts");
        ListView list = (ListView) picker.getView().findViewById(R.id.contacts);
        Host.waitUntil("first page", () -> list.getAdapter().getCount() == 20);
        // scrolled to the end, the next page comes
        list.setSelection(19);
        // Layout has to reach position 19 first, so the list's last visible position is the last
        // row when the idle state is reported.
        Host.waitUntil("laid out", () -> list.getLastVisiblePosition() == 19);
        // The scroll state is reported by hand, because setSelection sends no scroll events.
        picker.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Host.waitUntil("second page", () -> list.getAdapter().getCount() == 21);
        // The second page holds the one friend left over, Pal21, at index 20.
        assertEquals("Pal21 Tester", ((User) list.getAdapter().getItem(20)).displayName);

        // 9 spots: one for Gus in a chat of max_group_chat_members 10; 10 picks are refused
        for (int i = 0; i < 10; i++) {
            // Rows 0 to 9 are clicked, picking ten friends.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        picker.getView().findViewById(R.id.button_done).performClick();
        Host.waitUntil("refusal", () -> Host.shown(picker.getView().findViewById(R.id.crouton_frame))
                .contains(main.getString(R.string.error_group_chat_is_full)));
        // The refusal starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // 9 picks fill the spots: the chat is made and opened
        list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
        // Row 9 was clicked once more just before this, taking it back out and leaving nine picks.
        picker.getView().findViewById(R.id.button_done).performClick();
        Host.waitUntil("the new chat", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        Chat chat = intent.getParcelableExtra("chat");
        assertFalse(chat.isPrivate);
        // Ten users: the nine picks plus Gus.
        assertEquals(10, chat.users.size());
        // Counts the commas by the length lost when they are removed: "A, B, C" is 7 long and 5
        // without commas, so 2.
        assertEquals(2, chat.title.length() - chat.title.replace(",", "").length());

        // back on the main screen, the chat list knows of the new chat
        controller.pause().stop().restart().resume();
        // The pause, stop, restart and resume sequence is the way back from the conversation, and
        // the list must reach three entries after it.
        Host.waitUntil("new chat listed", () -> chats.getAdapter().getCount() == 3);
    }
}
