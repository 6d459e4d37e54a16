// Stand-in for the ViewPagerIndicator library's IconPagerAdapter (served only as an apklib, which
// Maven can't put on a class path): a pager adapter that also gives an icon for each page.
package com.viewpagerindicator;

public interface IconPagerAdapter {

    /**
     * The drawable resource of the icon shown for page index.
     */
    int getIconResId(int index);

    int getCount();
}
