/*
 * Feeds a view pager three fixed emoticon pages: cats at 0, dogs at 1 and birds at 2. getCount
 * limits the pager to these three positions, getItem creates the fragment for each, and
 * getIconResId gives the page indicator the matching tab icon.
 */
package com.brabeto.vtalkie.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.ui.emoticon.BaseEmoticonFragment;
import com.brabeto.vtalkie.ui.emoticon.BirdEmoticonFragment;
import com.brabeto.vtalkie.ui.emoticon.CatEmoticonFragment;
import com.brabeto.vtalkie.ui.emoticon.DogEmoticonFragment;
import com.viewpagerindicator.IconPagerAdapter;

/**
 * Implementation of <code>{@link android.support.v13.app.FragmentPagerAdapter}</code>
 * that adapt emoticon fragments.
 */
public class EmoticonsSectionAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    public EmoticonsSectionAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getIconResId(int index) {
        int icon;
        switch (index) {
            case 0:
                icon = R.drawable.ic_emoticons_cats;
                break;
            case 1:
                icon = R.drawable.ic_emoticons_dogs;
                break;
            // Every index past 1 gets the birds icon, which covers the last page, index 2.
            default:
                icon = R.drawable.ic_emoticons_birds;
        }
        return icon;
    }

    @Override
    public Fragment getItem(int position) {
        BaseEmoticonFragment fragment;

        switch (position) {
            case 0:
                fragment = CatEmoticonFragment.newInstance();
                break;
            case 1:
                fragment = DogEmoticonFragment.newInstance();
                break;
            case 2:
                fragment = BirdEmoticonFragment.newInstance();
                break;
            // Positions outside 0 to 2 give no fragment; the pager does not ask for them while
            // getCount returns 3.
            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count must stay in step with the cases in getItem and getIconResId.
        return 3;
    }
}
