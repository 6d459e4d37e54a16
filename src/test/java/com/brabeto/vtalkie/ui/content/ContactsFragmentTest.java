/*
 * Tests the main screen's contacts tab: friends grouped under letter headers, a header pinned on
 * top while scrolling, paging at the end of the list, and the empty state with its two ways into
 * the friend lookup. The list mixes header rows that are plain TextViews with friend rows, so rows
 * reads either kind. drawnText renders the list onto a bitmap and reads back the text that
 * Robolectric recorded as drawn. That is how the pinned header shows up, since it is drawn over
 * the rows and is not a row itself.
 */
package com.brabeto.vtalkie.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.ui.FriendLookupActivity;
import com.brabeto.vtalkie.ui.MainActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void listsFriendsInLetteredSectionsAndPages() {
        JsonNode account = Host.newAccount("Liz", "secret1");
        // 21 friends: one more than a page (max_records is 20)
        String[] names = new String[21];
        // "Abe" and "ada" differ in case yet share the A section; Cy03 to Cy19 fill C.
        names[0] = "Abe";
        names[1] = "ada";
        names[2] = "Ben";
        for (int i = 3; i < 20; i++) {
            names[i] = String.format("Cy%02d", i);
        }
        names[20] = "Dan";
        for (String name : names) {
            JsonNode friend = Host.newAccount(name, "secret2");
            Host.call(account, "friends/follow", "id", Host.id(friend));
        }
        MainActivity main = Host.mainOn(account, 1).get();
        // The tag a FragmentPagerAdapter gives the fragment for page 1 of R.id.pager.
        ContactsFragment fragment = (ContactsFragment) main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        ListView list = (ListView) main.findViewById(R.id.contacts_list);
        // The first page of 20 friends sorted by name is Abe, ada, Ben and Cy03 to Cy19. Adding
        // the headers A, B and C gives 23; Dan, the 21st friend, is not loaded yet.
        Host.waitUntil("first page", () -> list.getAdapter().getCount() == 23);
        // Positions 0 to 6: header A, two names, header B, one name, header C, then the first C
        // name.
        assertEquals("A|Abe Tester|ada Tester|B|Ben Tester|C|Cy03 Tester", rows(list, 0, 7));

        // Scrolled into the C section: its header is drawn pinned on top
        list.setSelection(12);
        // Position 12 is Cy09: positions 0 to 5 are A, Abe, ada, B, Ben and C, and Cy03 to Cy08
        // take positions 6 to 11.
        Host.waitUntil("scrolled", () -> list.getFirstVisiblePosition() == 12);
        String drawn = drawnText(list);
        // The visible rows are drawn first and the pinned C header last, over them.
        assertTrue(drawn, drawn.startsWith("Cy09 Tester|") && drawn.endsWith("|C"));

        // Scrolled to the end, the next page comes, under a section of its own
        list.setSelection(22);
        // Position 22 is the last entry, Cy19, six plus sixteen past Cy03.
        Host.waitUntil("at the end", () -> list.getLastVisiblePosition() == 22);
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Dan brings a D header and his own row: 23 + 2 = 25.
        Host.waitUntil("second page", () -> list.getAdapter().getCount() == 25);
        assertEquals("Cy19 Tester|D|Dan Tester", rows(list, 22, 25));
    }

    @Test
    public void withoutFriendsShowsTheEmptyViewAndFindsContacts() {
        MainActivity main = Host.mainOn(Host.newAccount("Lonely", "secret1"), 1).get();
        View empty = main.findViewById(R.id.empty_preview);
        Host.waitUntil("empty view", () -> empty.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.tell_friend).performClick();
        assertEquals(FriendLookupActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.find_contacts);
        assertEquals(FriendLookupActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static String rows(ListView list, int from, int to) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < to; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Header rows are TextViews themselves; friend rows keep the name in R.id.name.
            TextView label = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.name);
            out.append(i > from ? "|" : "").append(label.getText());
        }
        return out.toString();
    }

    /** The texts the list draws, in order. */
    private static String drawnText(ListView list) {
        // A bitmap of the list's own size, so everything the list shows is drawn; the list must
        // already be laid out for its size to be non-zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        list.draw(canvas);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            // Drawn texts are joined with "|" in the order they were drawn.
            out.append(i > 0 ? "|" : "").append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return out.toString();
    }
}
