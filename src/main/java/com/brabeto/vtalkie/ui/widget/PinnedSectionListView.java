/*
 * Draws a copy of the current section's header row on top of the list, after the normal children.
 * dispatchDraw finds the nearest header at or above the first visible position, and has the
 * adapter build that header's view, reusing the cached one while the view type stays the same. It
 * lays the view out at the list's inner width and shifts it up when the next visible header would
 * overlap it. Nothing is drawn when the adapter lacks PinnedSectionListAdapter, the list has no
 * children, or no header precedes the first visible row.
 */
package com.brabeto.vtalkie.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the current section pinned at its top. The adapter tells
 * which view types are headers; the header above the first visible row is drawn over the list,
 * and the next header pushes it up as it arrives. Other adapters are shown as a plain list.
 */
public class PinnedSectionListView extends ListView {

    private static final String TAG = PinnedSectionListView.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * An adapter whose rows of some view types are section headers.
     */
    public static interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The last header view and its type, kept so getView can recycle the view as convertView.
     */
    private View mPinnedView;
    private int mPinnedType = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isPinned(int position) {
        // Callers must first make sure the adapter implements PinnedSectionListAdapter, because
        // getPinnedAdapter returns null otherwise.
        return getPinnedAdapter().isItemViewTypePinned(getAdapter().getItemViewType(position));
    }

    /**
     * The section header at or above position, or -1 when there is none.
     */
    private int findSectionPosition(int position) {
        // Walks upward one row at a time; e.g. with headers at rows 0 and 5, position 7 gives 5
        // and position 3 gives 0.
        for (int i = position; i >= 0; i--) {
            if (isPinned(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The view of the header at position, made afresh by the adapter (reusing the last one when
     * its type matches) and laid out to the list's width.
     */
    private View getPinnedView(int position) {
        int type = getAdapter().getItemViewType(position);
        // Passing null when the type changed makes the adapter build a new view instead of
        // converting one of another type.
        mPinnedView = getAdapter().getView(position, type == mPinnedType ? mPinnedView : null, this);
        mPinnedType = type;

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());
        return mPinnedView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the pinned header ends up over them.
        super.dispatchDraw(canvas);

        if (getPinnedAdapter() == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        int section = findSectionPosition(first);
        if (section < 0) {
            return;
        }
        View pinned = getPinnedView(section);
        int top = getPaddingTop();

        // The next header pushes the pinned one up as it reaches it.
        for (int i = 1; i < getChildCount(); i++) {
            // Child i shows position first + i. Only the first header below the top row is
            // considered.
            if (isPinned(first + i)) {
                int nextTop = getChildAt(i).getTop();
                if (nextTop < top + pinned.getHeight()) {
                    // e.g. top padding 0, header height 40, next header's top 25: top becomes -15,
                    // so the pinned header slides 15 px up and that part is clipped.
                    top = nextTop - pinned.getHeight();
                }
                break;
            }
        }

        int saveCount = canvas.save();
        // Keeps the header within the horizontal padding and below the top padding while it is
        // pushed up.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
        canvas.translate(getPaddingLeft(), top);
        pinned.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
