/*
 * Robolectric tests for the group chat edit screen, reached the way a user reaches it. setUp
 * creates a two-member chat titled Trip on the server. edit() opens its conversation, clicks the
 * menu's edit item, and builds ChatEditActivity from the intent that click started. Each test then
 * works through menus and dialogs and checks the result on the server as the other member sees it.
 * Every activity built goes into mOpened so tearDown closes them all, including the conversation
 * that stays behind the edit screen.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.vo.User;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat's edit screen, opened from the conversation's menu: title, new members, leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatEditActivityTest {

    /**
     * ConversationActivityTest.open adds to this same list, so the conversation and the edit
     * screen are closed together.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    private JsonNode mMe;
    private JsonNode mOther;
    private String mChatId;
    /**
     * Kept so that a test can pause and resume the conversation after editing.
     */
    private ActivityController<ConversationActivity> mConversation;

    @Before
    public void setUp() {
        Host.start();
        // The conversation opens a camera as it resumes.
        Host.addCameras();
        mMe = Host.newAccount("Ann", "secret1");
        mOther = Host.newAccount("Bob", "secret2");
        Host.signIn(mMe);
        mChatId = Host.call(mMe, "chats/create", "users", Host.id(mOther), "title", "Trip").get("id").asText();
    }

    @After
    public void tearDown() {
        Host.close(mOpened);
    }

    @Test
    public void renamesButSendsNoEmptyOrSameTitle() {
        ChatEditActivity edit = edit();
        assertEquals("Trip", edit.getTitle().toString());
        // An empty title and one that differs from Trip only in case are tried before the real
        // rename. The test expects neither to reach the server, so Holiday is the only rename
        // sent.
        rename(edit, "");
        rename(edit, "trip");
        rename(edit, "Holiday");
        assertEquals("Holiday", edit.getTitle().toString());
        Host.waitUntil("title on the server",
                () -> "Holiday".equals(Host.call(mOther, "chats/get-chat", "chat_id", mChatId).get("title").asText()));
        // Requests run one at a time: the empty and the same titles, had they gone, came first.
        JsonNode messages = Host.call(mOther, "chats/messages", "chat_id", mChatId);
        // messages.toString() is the failure message, so a failing run shows what did arrive.
        assertEquals(messages.toString(), 1, messages.size());

        // Back in the conversation, the chat is read again.
        mConversation.pause().resume();
        // The reread is a request, so the new title is awaited.
        Host.waitUntil("new title", () -> "Holiday".equals(mConversation.get().getTitle().toString()));
    }

    @Test
    public void addsFriendsWhoAreNotMembers() {
        JsonNode third = Host.newAccount("Cid", "secret3");
        // Both friends are followed, but Bob is already a member, so the picker must list only
        // Cid.
        Host.call(mMe, "friends/follow", "id", Host.id(mOther));
        Host.call(mMe, "friends/follow", "id", Host.id(third));
        ChatEditActivity edit = edit();
        shadowOf(edit).clickMenuItem(R.id.group_add_members);
        DialogFragment picker = shown(edit, "pick_contacts");
        ListView contacts = (ListView) picker.getDialog().findViewById(R.id.contacts);
        // The first wait covers the list being filled and shown. The second covers it settling at
        // exactly one entry, with Bob left out.
        Host.waitUntil("friends", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0
                && contacts.getVisibility() == ViewGroup.VISIBLE);
        Host.waitUntil("all of them", () -> contacts.getAdapter().getCount() == 1);
        assertEquals("Cid Tester", ((User) contacts.getAdapter().getItem(0)).displayName);

        // Tapping the row selects Cid before Done sends the addition.
        ConversationActivityTest.tap(contacts, 0);
        picker.getDialog().findViewById(R.id.button_done).performClick();
        Host.waitUntil("member on the server",
                () -> Host.call(mOther, "chats/get-chat", "chat_id", mChatId).get("users").size() == 3);
        ListView members = (ListView) edit.findViewById(R.id.group_chat_information);
        // The adapter's count includes the list's header rows, so they are subtracted and only
        // member rows are counted.
        assertEquals(2, members.getAdapter().getCount() - members.getHeaderViewsCount());
    }

    @Test
    public void leavesTheChatForTheMainScreen() {
        ChatEditActivity edit = edit();
        shadowOf(edit).clickMenuItem(R.id.group_leave);
        DialogFragment confirm = shown(edit, "leave_chat");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving goes through a request, so the start of the next activity is awaited.
        Host.waitUntil("main screen", () -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent main = shadowOf(edit).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        JsonNode chat = Host.call(mOther, "chats/get-chat", "chat_id", mChatId);
        // As Bob reads the chat from the server, he is the only user left.
        assertEquals(1, chat.get("users").size());
    }

    /** The group chat's conversation, then its menu's edit item. */
    private ChatEditActivity edit() {
        mConversation = ConversationActivityTest.open(mOpened, "chat_id", mChatId);
        ConversationActivity conversation = mConversation.get();
        // The test requires the edit item to be in the conversation's menu, which it needs for a
        // group chat.
        assertNotNull(shadowOf(conversation).getOptionsMenu().findItem(R.id.edit_group_chat));
        shadowOf(conversation).clickMenuItem(R.id.edit_group_chat);
        // Under Robolectric the click only records the intent. The activity is built from that
        // intent by hand, so it gets the same extras.
        Intent intent = shadowOf(conversation).getNextStartedActivity();
        assertEquals(ChatEditActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ChatEditActivity> controller = Robolectric.buildActivity(ChatEditActivity.class, intent).setup();
        // Added so that tearDown closes it.
        mOpened.add(controller);
        return controller.get();
    }

    private static DialogFragment shown(ChatEditActivity edit, String tag) {
        // A dialog fragment arrives through a fragment transaction that may be carried out later,
        // so its tag is awaited before the fragment is read.
        Host.waitUntil(tag, () -> edit.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) edit.getFragmentManager().findFragmentByTag(tag);
    }

    private static void rename(ChatEditActivity edit, String title) {
        shadowOf(edit).clickMenuItem(R.id.group_edit_title);
        // The rename dialog is taken to be the latest AlertDialog, with the text field as the
        // first child of its view.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close lets each rename finish before the next one opens a new
        // latest dialog.
        Host.waitUntil("dialog closed", () -> !dialog.isShowing());
    }
}
