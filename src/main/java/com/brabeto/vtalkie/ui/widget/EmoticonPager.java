/*
 * A panel that holds the emoticon pages in a ViewPager with an icon tab strip, slides in from the
 * right and back out, and keeps the last page in SharedPreferences across sessions. toggle(true)
 * restores the saved page and fades and slides in, while toggle(false) saves the current page and
 * animates out, hiding the view at the end. While attached it listens on the event bus and closes
 * itself when an emoticon is picked. The first onDraw parks the panel off-screen and GONE, using
 * the width recorded by onSizeChanged.
 */
package com.brabeto.vtalkie.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.EmoticonsSectionAdapter;
import com.brabeto.vtalkie.events.EmoticonSelectEvent;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.IconPageIndicator;

public class EmoticonPager extends LinearLayout {

    private static final String TAG = EmoticonPager.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String PREFERENCES = "widget.emoticon.pager";

    private final IconPageIndicator mIconIndicator;
    private final SharedPreferences mPreferences;
    private final ViewPager mViewPager;
    private int mCurrentPage;
    private boolean mInitiated;
    private int mWidth, mHeight;
    private boolean mOpened;

    public EmoticonPager(final Context context) {
        this(context, null);
    }
    public EmoticonPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final int padding = getResources().getDimensionPixelSize(R.dimen.rhythm_8);

        LayoutInflater.from(getContext()).inflate(R.layout.widget_emoticon_pager, this, true);
        this.mPreferences = getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // -1 means no page has been saved yet, and toggle(true) then leaves the pager on its
        // current item.
        this.mCurrentPage = mPreferences.getInt("emoticon_page", -1);
        mViewPager = (ViewPager) findViewById(R.id.emoticons);
        mIconIndicator = (IconPageIndicator) findViewById(R.id.emoticon_sections);
        mViewPager.setAdapter(new EmoticonsSectionAdapter(getFragmentManager()));
        mIconIndicator.setViewPager(mViewPager);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.emoticons_background));
        setPadding(padding, padding, padding, padding);
    }

    private FragmentManager getFragmentManager() {
        // The view's Context must be an Activity; any other Context makes this cast throw during
        // construction.
        return ((Activity) getContext()).getFragmentManager();
    }
    /**
     * Runs once, from the first onDraw, which this layout reaches because the constructor sets a
     * background. By then onSizeChanged has set mWidth, so the panel starts exactly one width to
     * the right.
     */
    private void init() {
        setAlpha(1.0f);
        setVisibility(View.GONE);
        setTranslationX(mWidth);
    }
    public void toggle(boolean value) {
        if (value) {
            if (mCurrentPage >= 0) {
                mViewPager.setCurrentItem(mCurrentPage);
            }
            // Cancelling first stops a running close animation, so the open animation starts from
            // the alpha set just below.
            animate().cancel();
            setAlpha(0.0f);
            setVisibility(View.VISIBLE);
            animate().alpha(1.0f).translationX(0);
        } else {
            // The page is written with apply, which saves asynchronously; the constructor of a
            // later instance reads it back.
            mCurrentPage = mViewPager.getCurrentItem();
            mPreferences.edit().putInt("emoticon_page", mCurrentPage).apply();
            animate().cancel();
            animate().alpha(0.0f).translationX(mWidth)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setAlpha(1.0f);
                            setVisibility(View.GONE);
                            // The listener removes itself because ViewPropertyAnimator keeps a
                            // listener for later animations, and the next open would otherwise
                            // hide the panel when it ends.
                            animate().setListener(null);
                        }
                    });
        }

        // mOpened changes at once, before any animation ends, so toggle() during an animation
        // reverses it.
        mOpened = value;
    }

    public void toggle() {
        toggle(!mOpened);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventDispatcher.getInstance().register(this);
    }
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.getInstance().unregister(this);
    }
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (!mInitiated) {
            init();
            mInitiated = true;
        }
    }

    /**
     * Closes the panel when an emoticon is chosen on any page; it is delivered only while
     * attached, since registration follows the window lifecycle.
     */
    @Subscribe
    public void onEvent(EmoticonSelectEvent event) {
        toggle(false);
    }

    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored for init and the close animation, which move the panel right by its own width.
        mWidth = w;
        mHeight = h;
    }
}
