/*
 * Supplies the three home-screen pages to a ViewPager through FragmentPagerAdapter. getItem builds
 * a page's fragment from its position, getPageTitle gives the matching tab string, and
 * setPrimaryItem records the fragment the pager reports as current. Positions 0 and 1 are chats
 * and contacts. Every other position, which with three pages is only 2, falls to the default
 * branches and becomes the profile page.
 */
package com.brabeto.vtalkie.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.ui.content.ChatsFragment;
import com.brabeto.vtalkie.ui.content.ContactsFragment;
import com.brabeto.vtalkie.ui.content.MyProfileFragment;

/**
 * Pages of the home screen: chats, contacts and the current user's profile. It remembers the page
 * the pager last made primary, so the host can reach the fragment on screen.
 */
public class SectionPagerAdapter extends FragmentPagerAdapter {

    private static final int PAGE_CHATS = 0;
    private static final int PAGE_CONTACTS = 1;
    /**
     * This is the page count. The last position, 2, has no constant of its own and is reached
     * through the default branches.
     */
    private static final int PAGES = 3;

    /**
     * Used only to resolve the tab title strings.
     */
    private Context mContext;
    private Fragment mCurrentPrimaryItem;

    public SectionPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    /**
     * The fragment of the current page, or null before the pager has set one.
     */
    public Fragment getCurrentPrimaryItem() {
        return mCurrentPrimaryItem;
    }

    @Override
    public int getCount() {
        return PAGES;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
        // position yet, so each page is built once and then reused.
        Fragment fragment;
        switch (position) {
            case PAGE_CHATS:
                fragment = ChatsFragment.newInstance();
                break;
            case PAGE_CONTACTS:
                fragment = ContactsFragment.newInstance();
                break;
            default:
                // The profile page is built for whoever is signed in when the page is created.
                fragment = MyProfileFragment.newInstance(VtalkieModel.getInstance().getCurrentUser());
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int title;
        switch (position) {
            case PAGE_CHATS:
                title = R.string.tab_chats;
                break;
            case PAGE_CONTACTS:
                title = R.string.tab_contacts;
                break;
            default:
                title = R.string.tab_my_profile;
                break;
        }
        // Positions map to titles exactly as getItem maps them to fragments, so each tab's label
        // matches its page.
        return mContext.getString(title);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The object is what instantiateItem returned, which is a Fragment, so the cast holds. It
        // is stored after super so the library's own primary-item handling runs first.
        mCurrentPrimaryItem = (Fragment) object;
    }
}
