/*
 * Tests the user profile screen's options menu: the contact item that follows or unfollows a user,
 * and the item that opens a conversation. Profiles are reached the way a user reaches them, from
 * the main screen's contacts tab through the friend lookup, using FriendLookupActivityTest's
 * helpers. Follow status comes from the server, so tapContact polls until the item's action view
 * is gone and its title has flipped. After each change the profile is finished and the main screen
 * resumed, and the contacts list is awaited until it shows the new state.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.ContactsAdapter;
import com.brabeto.vtalkie.model.vo.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    /** The profile of the only user the search finds, opened from the contacts tab's friend lookup. */
    private static UserProfileActivity profileFromSearch(ActivityController<MainActivity> main, String name) {
        FriendLookupActivity lookup = FriendLookupActivityTest.openLookup(main);
        // searchFor is told to expect exactly one result, which is why callers pass a name made
        // unique; the first child is that user.
        ListView list = FriendLookupActivityTest.searchFor(lookup, name, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return Host.next(lookup, UserProfileActivity.class);
    }

    private static MenuItem contactItem(UserProfileActivity profile) {
        return shadowOf(profile).getOptionsMenu().findItem(R.id.menu_contact);
    }

    /** Taps the contact item and waits for the server's friend status to turn it into the given title. */
    private static void tapContact(UserProfileActivity profile, int title) {
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_contact));
        // While the request runs the item carries an action view, so both conditions are needed: a
        // null action view and the expected title.
        Host.waitUntil(profile.getString(title), () -> contactItem(profile).getActionView() == null
                && contactItem(profile).getTitle().toString().equals(profile.getString(title)));
    }

    /** The contacts tab's list, back on screen once the given screen is gone. */
    private static ListView contactsAfter(ActivityController<MainActivity> main, UserProfileActivity gone) {
        // Finishing the profile and resuming the main controller brings the contacts tab back to
        // the front, where its list is read.
        gone.finish();
        main.resume();
        return (ListView) main.get().findViewById(R.id.contacts_list);
    }

    @Test
    public void followsAndUnfollowsAndTheContactsListFollows() {
        String name = FriendLookupActivityTest.unique("Quill");
        int otherId = Host.newAccount(name, "secret1").get("user").get("id").asInt();
        // Host.mainOn opens the main screen signed in as Ann on tab 1, the contacts tab, which is
        // where the lookup is opened from.
        ActivityController<MainActivity> main = Host.mainOn(Host.newAccount("Ann", "secret1"), 1);
        UserProfileActivity profile = profileFromSearch(main, name);
        // A user Ann does not follow yet offers the add title before any tap.
        assertEquals(profile.getString(R.string.add_to_contacts), contactItem(profile).getTitle().toString());

        tapContact(profile, R.string.remove_from_contacts);
        ListView contacts = contactsAfter(main, profile);
        // Two entries after the follow: the followed user's row at position 1, with one entry
        // ahead of it, as the contacts list puts a letter header before names.
        Host.waitUntil("the followed user listed", () -> contacts.getCount() == 2);
        ContactsAdapter.ContactItem row = (ContactsAdapter.ContactItem) contacts.getItemAtPosition(1);
        assertEquals(otherId, row.getUser().id);

        main.pause();
        // The row at position 1 is the followed user, so this opens the same profile again, now as
        // a friend.
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        UserProfileActivity again = Host.next(main.get(), UserProfileActivity.class);
        // The reopened profile reads the status from the server and shows the remove title without
        // any tap.
        assertEquals(again.getString(R.string.remove_from_contacts), contactItem(again).getTitle().toString());
        tapContact(again, R.string.add_to_contacts);
        contactsAfter(main, again);
        // The empty preview is looked up from the list's parent, where it sits beside the list.
        View empty = ((ViewGroup) contacts.getParent()).findViewById(R.id.empty_preview);
        // Unfollowing the only contact must drop the count to zero, header included, and show the
        // empty preview.
        Host.waitUntil("the list emptied", () -> contacts.getCount() == 0 && empty.getVisibility() == View.VISIBLE);
    }

    /** The server refuses to follow a user it doesn't know: the progress goes and the item is back as it was. */
    @Test
    public void aRefusedFollowClearsTheProgress() {
        Host.signIn(Host.newAccount("Ann", "secret1"));
        // A User built locally with an id that no account was given, passed under the "user" extra
        // that the screen reads.
        User unknown = new User();
        unknown.id = 999999;
        unknown.displayName = "Nobody";
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("user", unknown)).setup().get();

        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_contact));
        // The refusal text comes from the server and names the id that was sent.
        Host.waitUntil("the refusal", () -> Host.shown(profile).contains("Unknown user 999999"));
        // After the refusal the item is back to its state before the tap: no action view and the
        // add title.
        assertNull(contactItem(profile).getActionView());
        assertEquals(profile.getString(R.string.add_to_contacts), contactItem(profile).getTitle().toString());
    }

    @Test
    public void sendAMessageOpensTheConversationWithTheUser() {
        String name = FriendLookupActivityTest.unique("Quill");
        int otherId = Host.newAccount(name, "secret1").get("user").get("id").asInt();
        UserProfileActivity profile = profileFromSearch(
                Host.mainOn(Host.newAccount("Ann", "secret1"), 1), name);

        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_send_message));
        // The started conversation carries the profile's user parcelled under "user".
        Intent conversation = shadowOf(profile).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(otherId, ((User) conversation.getParcelableExtra("user")).id);
        // Sending a message also finishes the profile screen.
        assertTrue(profile.isFinishing());
    }
}
