/*
 * Robolectric tests drive the friend lookup screen against a started Host. Each test makes an
 * account, opens main for it and reaches the lookup through the find contacts menu item. Searches
 * are submitted through the action bar's search view, then waited on until the list's user rows,
 * footers left out, reach an expected count. Contact picks are answered from an in-memory
 * ContactsProvider registered under the contacts authority. openLookup, search and searchFor are
 * static so that LookAroundActivityTest can reach the lookup the same way.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.MailTo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.vo.User;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FriendLookupActivityTest {

    /** The device's contacts: phone rows (contact_id, number) answered to the query's selection. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Made in onCreate and held only by this provider instance, so the rows last only as long
         * as the provider that setupContentProvider registered.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // A null path makes a memory-backed database with no file, so each registration starts
            // with an empty phones table.
            mDb = SQLiteDatabase.create(null);
            // The columns take the Phone contract's own constants as names, so a selection written
            // against those names runs unchanged as SQL here.
            mDb.execSQL("CREATE TABLE phones (" + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " TEXT, "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored: every query, whatever contacts path it names, is answered from
            // the one phones table, with the caller's projection, selection, arguments and sort
            // order passed straight through.
            return mDb.query("phones", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert lands in phones, whatever the uri, and the same uri is handed back
            // rather than a row uri.
            mDb.insert("phones", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report zero rows; only insert and query touch the
         * table.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Host.start();
    }

    /** The friend lookup, opened by the contacts tab's find contacts item. */
    static FriendLookupActivity openLookup(ActivityController<MainActivity> main) {
        // clickMenuItem reports whether the click was handled, so the assertion fails if main's
        // menu has no find contacts item.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.find_contacts));
        // Main is paused, as it would be once the lookup covers it, before the lookup it started
        // is taken from it.
        main.pause();
        return Host.next(main.get(), FriendLookupActivity.class);
    }

    /** Submits the query in the action bar's search view. */
    static void search(FriendLookupActivity lookup, String query) {
        // The options menu must already be built for this item to exist; setQuery with submit set
        // fires the view's submit listener, as the search key would.
        MenuItem item = shadowOf(lookup).getOptionsMenu().findItem(R.id.search_user);
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    /** Searches until the list shows the given number of user rows. */
    static ListView searchFor(FriendLookupActivity lookup, String query, int rows) {
        ListView list = (ListView) lookup.findViewById(R.id.list_friends);
        search(lookup, query);
        // getCount includes footer views, so they are subtracted, and the wait ends only at
        // exactly rows user rows, not at rows or more.
        Host.waitUntil("search results", () -> list.getCount() - list.getFooterViewsCount() == rows);
        return list;
    }

    static String unique(String name) {
        // The nanosecond clock in base 36 has its digits stripped, leaving letters only; for
        // example a clock string "k3z9q" leaves "kzq", giving "Quillkzq".
        return name + Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "");
    }

    @Test
    public void findsUserByNameAndOpensTheirProfile() {
        // A name no other account shares lets the search below expect exactly one row.
        String name = unique("Quill");
        JsonNode other = Host.newAccount(name, "secret1");
        FriendLookupActivity lookup = openLookup(Host.mainOn(Host.newAccount("Ann", "secret1"), 1));

        // The lowercased query must still find the capitalised name, so the search is expected to
        // ignore case.
        ListView list = searchFor(lookup, name.toLowerCase(), 1);
        // The row's User must be the other account by id, not merely by name.
        assertEquals(other.get("user").get("id").asInt(), ((User) list.getItemAtPosition(0)).id);
        list.performItemClick(list.getChildAt(0), 0, 0);

        UserProfileActivity profile = Host.next(lookup, UserProfileActivity.class);
        // The lookup is expected to finish as the profile opens, rather than staying under it.
        assertTrue(lookup.isFinishing());
        assertEquals(other.get("user").get("username").asText(),
                ((android.widget.TextView) profile.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void refusesShortQueryAndTellsWhenNothingMatches() {
        FriendLookupActivity lookup = openLookup(Host.mainOn(Host.newAccount("Ann", "secret1"), 1));

        // With its spaces trimmed the query is two letters; it must be refused before any request,
        // so the progress view stays GONE.
        search(lookup, " ab ");
        Host.waitUntil("short query refused", () -> Host.shown(lookup).contains(lookup.getString(R.string.error_short_query)));
        assertEquals(View.GONE, lookup.findViewById(R.id.progress_content).getVisibility());
        // Six seconds of main-looper time pass before the next search, so work the refusal queued
        // runs its course and the next check sees only what the second search shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // A fresh unique name matches no account.
        search(lookup, unique("Nobody"));
        Host.waitUntil("no matches", () -> Host.shown(lookup).contains(lookup.getString(R.string.search_no_matches)));
        ListView list = (ListView) lookup.findViewById(R.id.list_friends);
        assertEquals(0, list.getCount() - list.getFooterViewsCount());
    }

    @Test
    public void invitesByTheSmsOfAPickedContactWithAPhone() {
        JsonNode me = Host.newAccount("Ann", "secret1");
        FriendLookupActivity lookup = openLookup(Host.mainOn(me, 1));
        // Registering under ContactsContract.AUTHORITY sends the activity's contacts queries to
        // this in-memory table.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues phone = new ContentValues();
        // Only contact 7 has a phone row; contact 8 has none anywhere in the table, which is how
        // the no-phone case is made.
        phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, "7");
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550007");
        contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);

        pickContact(lookup, "8");
        Host.waitUntil("no phone refused",
                () -> Host.shown(lookup).contains(lookup.getString(R.string.error_contact_must_have_phone)));
        // pickContact already took the picker intent off the queue, so null here means the refusal
        // started nothing further, in particular no SMS.
        assertNull(shadowOf(lookup).getNextStartedActivity());

        pickContact(lookup, "7");
        // After pickContact has taken the picker intent, the next one started must be the SMS:
        // ACTION_VIEW on an sms uri of the picked number, with the inviter's username in its body.
        Intent sms = shadowOf(lookup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.fromParts("sms", "+15550007", null), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").contains(me.get("user").get("username").asText()));
    }

    /** Taps invite by SMS and returns the contact with the given id from the picker, as the device would. */
    private static void pickContact(FriendLookupActivity lookup, String contactId) {
        lookup.findViewById(R.id.invite_sms).performClick();
        // Taking the picker intent off the started queue also keeps it from being read later as
        // the SMS intent.
        Intent pick = shadowOf(lookup).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // receiveResult hands this result to the activity's onActivityResult, with a contact uri
        // that ends in the given id.
        shadowOf(lookup).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }

    @Test
    public void invitesByEmailSharesTheAppAndLooksAround() {
        JsonNode me = Host.newAccount("Ann", "secret1");
        FriendLookupActivity lookup = openLookup(Host.mainOn(me, 1));

        lookup.findViewById(R.id.invite_email).performClick();
        Intent chooser = shadowOf(lookup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent is wrapped in a chooser and is carried as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // Subject and body are read back from the mailto uri itself, not from extras, so both must
        // be encoded in it.
        MailTo mailTo = MailTo.parse(email.getData().toString());
        assertEquals(lookup.getString(R.string.email_title), mailTo.getSubject());
        assertEquals(lookup.getString(R.string.email_body), mailTo.getBody());

        // The share intent is read from the chooser model kept under ShareActionProvider's default
        // history file name.
        Intent share = android.widget.ActivityChooserModel.get(lookup,
                android.widget.ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(lookup.getString(R.string.sharing_application, me.get("user").get("username").asText()),
                share.getStringExtra(Intent.EXTRA_TEXT));

        lookup.findViewById(R.id.look_around).performClick();
        assertEquals(LookAroundActivity.class.getName(),
                shadowOf(lookup).getNextStartedActivity().getComponent().getClassName());
        // Look around is started while the lookup stays open beneath it, unlike opening a profile.
        assertFalse(lookup.isFinishing());
    }
}
