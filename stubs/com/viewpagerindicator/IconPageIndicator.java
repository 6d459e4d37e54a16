// Stand-in for the ViewPagerIndicator library's IconPageIndicator (served only as an apklib, which
// Maven can't put on a class path): a horizontal strip with one icon per page of a ViewPager whose
// adapter is an IconPagerAdapter. A tap on an icon selects its page; the icon of the current page
// is in the selected state.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class IconPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout mIconsLayout;
    private ViewPager mViewPager;

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mIconsLayout = new LinearLayout(context);
        addView(mIconsLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the icons of the pager's adapter (set before this call) and follows its page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // This replaces any listener the pager had; the library's indicator forwards page events
        // to a listener set through its own setOnPageChangeListener, which this stub lacks.
        mViewPager.setOnPageChangeListener(this);
        mIconsLayout.removeAllViews();
        IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int page = i;
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(page);
                }
            });
            mIconsLayout.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        markCurrent(mViewPager.getCurrentItem());
    }

    private void markCurrent(int page) {
        for (int i = 0; i < mIconsLayout.getChildCount(); i++) {
            mIconsLayout.getChildAt(i).setSelected(i == page);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only marks the icon; the library's indicator also scrolls the strip to bring that icon
        // into view.
        markCurrent(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
