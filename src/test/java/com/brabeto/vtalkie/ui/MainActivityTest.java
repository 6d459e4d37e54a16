/*
 * Checks that main's action bar and ViewPager stay in step in both directions. A signed-in user is
 * made first, then main is built and set up, and its three tabs are checked by title in order,
 * with the chats fragment shown first. Turning the pager selects the matching tab, and selecting a
 * tab turns the pager; the main looper is idled after each change because the two sides update
 * through queued work.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.SectionPagerAdapter;
import com.brabeto.vtalkie.ui.content.ChatsFragment;
import com.brabeto.vtalkie.ui.content.ContactsFragment;
import com.brabeto.vtalkie.ui.content.MyProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void threeTabsMoveWithThePager() {
        // A signed-in user exists before main is built.
        Host.signIn(Host.newAccount("Tabby", "secret1"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = main.getActionBar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // getCurrentPrimaryItem on the section adapter tells which fragment the pager is showing.
        SectionPagerAdapter pages = (SectionPagerAdapter) pager.getAdapter();

        assertEquals(3, bar.getTabCount());
        assertEquals(main.getString(R.string.tab_chats), bar.getTabAt(0).getText());
        assertEquals(main.getString(R.string.tab_contacts), bar.getTabAt(1).getText());
        assertEquals(main.getString(R.string.tab_my_profile), bar.getTabAt(2).getText());
        assertTrue(pages.getCurrentPrimaryItem() instanceof ChatsFragment);

        // a swipe to the next page selects its tab
        pager.setCurrentItem(1);
        // The tab follows the page change through queued main-looper work, so it is run before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bar.getSelectedNavigationIndex());
        assertTrue(pages.getCurrentPrimaryItem() instanceof ContactsFragment);

        // a tap on a tab turns the pager to its page
        bar.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the tab must move the pager to index 2 and show the profile fragment.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pages.getCurrentPrimaryItem() instanceof MyProfileFragment);
    }
}
