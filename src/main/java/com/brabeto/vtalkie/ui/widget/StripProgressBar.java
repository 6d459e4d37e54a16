/*
 * Draws three layers on every redraw: the full-width track, the filled part from 0 to the
 * progress, and a thin mark at the hot progress. Each setter stores its value and calls
 * invalidate. toX maps every value onto the width and clamps it, so the setters can be called in
 * any order.
 */
package com.brabeto.vtalkie.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A horizontal strip over the camera that fills from the left as recording goes on. The hot
 * progress, the shortest recording worth keeping, is marked on the strip, and the filled part
 * changes colour once it is passed. Values are in any unit, as long as all three share it.
 */
public class StripProgressBar extends View {

    private static final String TAG = StripProgressBar.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final int COLOR_TRACK = 0x66000000;
    private final int COLOR_COLD = 0xFFFF7E00;
    private final int COLOR_HOT = 0xFF14CCA2;
    private final int COLOR_MARK = 0xFFFFFFFF;
    /**
     * Width of the hot progress mark, in dp.
     */
    private final float MARK_WIDTH = 2.0f;

    private final Paint mPaint = new Paint();
    private final float mDensity;

    /**
     * Starts at 1 so toX has a divisor before setMax. A max of 0 or less puts every value at x 0.
     */
    private double mMax = 1;
    private double mHotProgress;
    private double mProgress;

    public StripProgressBar(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setMax(double max) {
        mMax = max;
        invalidate();
    }

    public void setHotProgress(double hotProgress) {
        mHotProgress = hotProgress;
        invalidate();
    }

    public void setProgress(double progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * The share of the width for a value, kept within the strip.
     */
    private float toX(double value) {
        double fraction = mMax > 0 ? value / mMax : 0;
        // e.g. max 10, progress 15 gives fraction 1.5, clamped to 1, the whole width; a negative
        // value gives 0.
        return (float) (Math.max(0, Math.min(1, fraction)) * getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();

        mPaint.setColor(COLOR_TRACK);
        canvas.drawRect(0, 0, getWidth(), height, mPaint);

        // Strictly greater, so progress equal to the hot progress is still drawn in the cold
        // colour.
        mPaint.setColor(mProgress > mHotProgress ? COLOR_HOT : COLOR_COLD);
        canvas.drawRect(0, 0, toX(mProgress), height, mPaint);

        float mark = toX(mHotProgress);
        mPaint.setColor(COLOR_MARK);
        // The mark is centred on its x. At density 2 it is 4 px wide, so at hot progress 0 half of
        // it falls left of the view.
        canvas.drawRect(mark - MARK_WIDTH * mDensity / 2, 0, mark + MARK_WIDTH * mDensity / 2, height, mPaint);
    }
}
