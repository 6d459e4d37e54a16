/*
 * Draws an animated indicator centred in the view: a filled pin circle surrounded either by one
 * spinning coloured ring that swells while pressed, or, in search mode, by four concentric rings
 * spinning at different speeds that pulse in size while processing. Each ring is rendered once
 * into a square bitmap and is only rotated and scaled when drawn. Every onDraw requests the next
 * frame, so the view redraws continuously. AlphaAnimation objects serve only as timers: their
 * Transformation alpha is read back as a rotation fraction, a scale or the pin radius, and is
 * never applied to the view. startAnimation must have built the pin and the single ring, and
 * setSearching the four rings, before onDraw needs them.
 */
package com.brabeto.vtalkie.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import java.util.Random;

public class ArcIndicator extends View {

    private static final String TAG = ArcIndicator.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Animations.
     */
    private Animation mAnimation;
    private boolean mAttached;
    private Arc mDonut;
    private Arc[] mDonuts;
    private boolean mHasAnimation;
    private boolean mInDrawing;
    private AccelerateDecelerateInterpolator mInterpolator;
    private Pin mPin;
    private boolean mProcessing;
    private Animation mSearchAnimation;
    private boolean mSearching;
    private long mTime;
    private Transformation mTransformation;

    /**
     * Other.
     */
    private final int[] COLORS = {
            0xFFFF3400, 0xFF49C4F2, 0xFF4060FF, 0xFF14CCA2
    };
    private final int COLOR_PIN = 0xFFFF7E00;
    /**
     * The gap is 10 ms, about 100 frames per second, and it is used only as the redraw delay
     * before Jelly Bean.
     */
    private final long FRAME_TIME = 1000 / 100;
    private final float mDensity;
    private final int mApiVersion;
    /**
     * While this is true the postInvalidate override does nothing; the constructor clears it as
     * its last step.
     */
    private boolean mNoInvalidate = true;
    private float mPushFactor = 0;
    private final float mPushInc = 0.1f;
    private final float mPushDec = 0.05f;
    /**
     * These are dp defaults that the constructor rescales to pixels, e.g. 96 and 48 px at density
     * 2.
     */
    private float mPinRadius = 48.0f;
    private float mPinCollapseRadius = 24.0f;
    private final Paint mBitmapPaint;

    public ArcIndicator(Context context) {
        this(context, null);
    }
    public ArcIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mDensity = context.getResources().getDisplayMetrics().density;
        this.mApiVersion = Build.VERSION.SDK_INT;
        this.mNoInvalidate = true;
        this.mPushFactor = 0;
        this.mPinRadius = 48.0f * this.mDensity;
        this.mPinCollapseRadius = 24.0f * this.mDensity;
        // Smooths the rotated and scaled ring bitmaps.
        this.mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        setClickable(true);
        this.mNoInvalidate = false;
    }

    private void drawDonut() {
        // In the idle ring alphaMin equals alphaMax, so randomAlpha makes every colour fully
        // opaque, and a deltaAngle of 0 leaves the segments unjittered. At 30 degrees per second
        // one turn takes 12 s. The array passed is shuffled in place, and here that array is
        // COLORS itself.
        float strokeWidth = mDensity * 18;
        float padding = mDensity * 4;
        // The inner edge sits just outside the full pin: at density 2 it is 96 + 8 = 104 px, and
        // with the 36 px stroke the outer radius is 140, giving a 280 px bitmap.
        mDonut = new Arc(COLORS, 153, 153, mPinRadius + padding, 0, strokeWidth, 30);
    }
    private void drawDonuts() {
        float padding;
        float strokeWidth;
        float rotationSpeed;
        float radius;
        int alphaMax;
        int alphaMin;
        int[] colors;
        int alphaInc;
        int done;
        final int numOfDonuts = 4;
        padding = mDensity * 4;
        strokeWidth = mDensity * 18;
        float strokeWidthInc = mDensity * 5;
        final float deltaAngle = 60;
        rotationSpeed = 30;
        final float rotationSpeedInc = 30;
        // The innermost ring starts just outside the collapsed pin radius, because the pin is
        // selected and collapsed while searching.
        radius = mPinCollapseRadius + padding;
        alphaMax = 204;
        alphaInc = 25;
        alphaMin = alphaMax - alphaInc;
        // Speeds start at 30 + 4 × 30 = 150, so the loop, stepping down by 30, gives 150, 120, 90
        // and 60 degrees per second from the inner ring outwards.
        rotationSpeed = rotationSpeed + (numOfDonuts * rotationSpeedInc);
        // All four rings share this one copy, and each ring shuffles it further in place, while
        // COLORS itself is left as it is.
        colors = COLORS.clone();

        mDonuts = new Arc[numOfDonuts];
        // Each ring starts where the previous one ends plus padding, and is 5 dp thicker, 30 °/s
        // slower and 25 more transparent. In dp the inner radii run 28, 50, 77 and 109 and the
        // widths 18 to 33, while the alpha ranges fall from 179–203 to 104–128.
        for (done = 0; done < mDonuts.length; done++) {
            mDonuts[done] = new Arc(colors, alphaMin, alphaMax,
                    radius, deltaAngle, strokeWidth, rotationSpeed);
            radius += strokeWidth + padding;
            strokeWidth += strokeWidthInc;
            rotationSpeed -= rotationSpeedInc;
            alphaMax -= alphaInc;
            alphaMin -= alphaInc;
        }
    }
    private long getFrameTime() {
        return FRAME_TIME;
    }
    public boolean isProcessing() {
        return mProcessing;
    }
    public boolean isSearching() {
        return mSearching;
    }
    /**
     * Every repaint request in this class goes through here and is dropped while mNoInvalidate is
     * set.
     */
    public void postInvalidate() {
        if (!mNoInvalidate) {
            super.postInvalidate();
        }
    }
    /**
     * Rebuilds the four rings with fresh random colours and angles, and configures the pulse used
     * while processing. Clickability is switched off for the whole search. This must run before
     * onDraw draws in search mode, which needs mDonuts and mAnimation.
     */
    public synchronized void setSearching(boolean searching) {
        mSearching = searching;
        setClickable(!searching);
        if (mSearchAnimation == null) {
            drawDonuts();
            if (mInterpolator == null) {
                mInterpolator = new AccelerateDecelerateInterpolator();
            }

            if (mTransformation == null) {
                mTransformation = new Transformation();
            } else {
                // Clearing drops the previous pulse value so it doesn't carry over into the new
                // search.
                mTransformation.clear();
            }

            if (mAnimation == null) {
                // onDraw adds the value read back from this animation to 1 as the scale, so the
                // rings pulse between 1.0× and 1.2×.
                mAnimation = new AlphaAnimation(0, 0.2f);
            } else {
                mAnimation.reset();
            }

            // REVERSE and INFINITE: 1 s out, 1 s back, endlessly. START_ON_FIRST_FRAME starts the
            // clock on the first getTransformation call.
            mAnimation.setRepeatMode(Animation.REVERSE);
            mAnimation.setRepeatCount(Animation.INFINITE);
            mAnimation.setDuration(1000);
            mAnimation.setInterpolator(mInterpolator);
            mAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
        }
    }
    public synchronized void setProcessing(boolean processing) {
        mProcessing = processing;
    }
    /**
     * Acts only on a real change. VISIBLE starts the animation because startAnimation checks
     * getVisibility after super has already updated it.
     */
    public void setVisibility(int visibility) {
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility != GONE && visibility != INVISIBLE) {
                startAnimation();
            } else {
                stopAnimation();
            }

        }
    }
    /**
     * Each time the view becomes visible or is attached, this builds a new pin at full radius and
     * a new idle ring with new random colours; onDraw needs both.
     */
    void startAnimation() {
        if (getVisibility() == View.VISIBLE) {
            mHasAnimation = true;
            mPin = new Pin(COLOR_PIN, mPinRadius, mPinCollapseRadius);
            drawDonut();
            postInvalidate();
        }
    }
    void stopAnimation() {
        mHasAnimation = false;
        postInvalidate();
    }

    /**
     * The animation starts before mAttached is set, and only if the view is visible.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
        mAttached = true;
    }
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
        mAttached = false;
    }
    /**
     * Each frame reads one time, advances the animations with it, draws the rings around the view
     * centre, draws the pin on top, and finally schedules the next frame.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            mInDrawing = true;
            // One timestamp is shared by every animation in the frame, which keeps the rings and
            // the pin in step.
            final long time = getDrawingTime();
            if (isSearching()) {
                if (isProcessing()) {
                    // The pulse advances only while processing; otherwise its last value stays in
                    // mTransformation unused.
                    mAnimation.getTransformation(time, mTransformation);
                }

                // adjust canvas
                canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);

                // draw animated donuts
                for (final Arc donut : mDonuts) {
                    // save and restore isolate each ring's rotation and scale, so every ring turns
                    // about the centre on its own.
                    canvas.save();
                    donut.update(time);
                    canvas.rotate(donut.getRotation());
                    if (isProcessing()) {
                        // The scale is 1 plus the pulse, e.g. 1.1 halfway through a pulse.
                        canvas.scale(mTransformation.getAlpha() + 1f, mTransformation.getAlpha() + 1f);
                    }
                    // Offsetting by minus the radius centres the square bitmap on the translated
                    // origin.
                    canvas.drawBitmap(donut.getBitmap(), -donut.getRadius(), -donut.getRadius(), mBitmapPaint);
                    canvas.restore();
                }

            } else {
                // compute push factor
                if (isPressed()) {
                    // The steps are per frame, so the speed depends on frame rate: from rest the
                    // ring reaches scale 2 after 10 pressed frames and returns to 1 after 20
                    // released frames.
                    mPushFactor += mPushInc;
                    if (mPushFactor > 1) {
                        mPushFactor = 1;
                    }
                } else {
                    mPushFactor -= mPushDec;
                    if (mPushFactor < 0) {
                        mPushFactor = 0;
                    }
                }

                // adjust canvas
                canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);

                // draw donut
                canvas.save();
                mDonut.update(time);
                canvas.rotate(mDonut.getRotation());
                canvas.scale(mPushFactor + 1, mPushFactor + 1);
                canvas.drawBitmap(mDonut.getBitmap(), -mDonut.getRadius(), -mDonut.getRadius(), mBitmapPaint);
                canvas.restore();
            }

            // The pin collapses to the small radius while searching and grows back, after a delay,
            // when search ends.
            mPin.setSelected(isSearching());
            mPin.draw(canvas, time);
        } finally {
            mInDrawing = false;
        }

        // Each draw schedules the next one, timed to vsync from Jelly Bean onwards and by a 10 ms
        // delay before it.
        if (mApiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation();
        } else {
            postInvalidateDelayed(getFrameTime());
        }
    }

    /**
     * A filled circle whose radius, not its opacity, is animated: the AlphaAnimation's value is
     * used directly as the radius in pixels.
     */
    private static class Pin {

        private Animation mAnimation;
        private Interpolator mInterpolator;
        private boolean mSelected;
        private Transformation mTransformation;
        private float mRadius;

        /**
         * Other.
         */
        private final float mRadiusNormal;
        private final float mRadiusCollapsed;
        private final Paint mPaintCircle;

        private Pin(final int color, final float radiusNormal, final float radiusCollapsed) {
            mRadius = radiusNormal;
            mRadiusNormal = radiusNormal;
            mRadiusCollapsed = radiusCollapsed;

            mPaintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintCircle.setColor(color);
            // mSelected is still false here, so the first animation grows the pin to the normal
            // radius 300 ms after creation, starting from a fresh Transformation's alpha of 1.
            setupAnimation(mSelected);
        }
        public void draw(final Canvas canvas, final long time) {
            mAnimation.getTransformation(time, mTransformation);
            // The alpha is the radius in pixels, e.g. 48 dp becomes 96 px at density 2.
            canvas.drawCircle(0, 0, mTransformation.getAlpha(), mPaintCircle);
        }
        public void setSelected(final boolean selectionState) {
            // Only a change rebuilds the animation; onDraw calls this every frame, and rebuilding
            // each time would keep restarting it.
            if (selectionState != mSelected) {
                mSelected = selectionState;
                setupAnimation(selectionState);
            }
        }
        private void setupAnimation(final boolean selectionState) {
            if (mTransformation == null) {
                mTransformation = new Transformation();
            }

            if (selectionState) {
                mInterpolator = new AnticipateOvershootInterpolator();
                // Starting from the current radius lets a reversal in mid-animation continue
                // without a jump. Over 300 ms the interpolator first moves away from the target
                // and then overshoots it.
                mAnimation = new AlphaAnimation(mTransformation.getAlpha(), mRadiusCollapsed);
                mAnimation.setDuration(300);
                mAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            } else {
                mInterpolator = new OvershootInterpolator();
                mAnimation = new AlphaAnimation(mTransformation.getAlpha(), mRadiusNormal);
                mAnimation.setDuration(500);
                // Growing back waits 300 ms after the change and then takes 500 ms.
                mAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 300);
            }

            // The clear comes after the from-value was read above; clearing first would make every
            // animation start at a radius of 1.
            mTransformation.clear();
            // RESTART with a count of 0, so the animation plays once.
            mAnimation.setRepeatMode(Animation.RESTART);
            mAnimation.setRepeatCount(0);
            mAnimation.setInterpolator(mInterpolator);
        }
    }

    /**
     * A ring rendered into a bitmap, plus a looping rotation timer. getRadius is half the bitmap
     * side and marks the outer edge of the stroke.
     */
    private static class Arc {

        /**
         * Animation
         */
        private Animation mAnimation;
        private Interpolator mInterpolator;
        private float mStartAngle;
        private Transformation mTransformation;

        /**
         * Other.
         */
        private Bitmap mBitmap;
        private float mRadius;
        private float mSpeed;
        private float mStrokeWidth;

        /**
         * A single-colour ring that draws one arc from startAngle across sweepAngle into the given
         * bitmap, or into a new one when that is null. Unlike the other constructor it doesn't
         * call setupAnimation.
         */
        private Arc(final int color, final float radius, final float strokeWidth,
                             final float startAngle, final float sweepAngle, final float speed,
                             final Bitmap bitmap) {
            mStrokeWidth = strokeWidth;
            mSpeed = speed;
            mRadius = radius + strokeWidth;

            mBitmap = bitmap;
            mBitmap = createBitmap(mBitmap);

            final Paint paint = createPaintColor(color, strokeWidth);
            drawArc(mBitmap, paint, strokeWidth, startAngle, sweepAngle);
        }
        private Arc(final int[] colors, final int alphaMin, final int alphaMax,
                           final float radius, final float deltaAngle, final float strokeWidth,
                           final float speed) {
            mStrokeWidth = strokeWidth;
            // mRadius must be set before createBitmap, which sizes the bitmap from it.
            mRadius = radius + strokeWidth;

            mBitmap = createBitmap(null);

            // setupAnimation runs before drawDonut because it picks mStartAngle, where the first
            // colour segment begins.
            setupAnimation(speed);
            drawDonut(mBitmap, shuffleColors(colors), alphaMin, alphaMax, deltaAngle, strokeWidth);
        }
        private Bitmap createBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                // The side is twice the outer radius truncated to int, e.g. 2 × 140.6 = 281.2
                // becomes 281.
                int bitmapSize = (int) (getRadius() * 2);
                bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            }

            return bitmap;
        }
        private Paint createPaintColor(final int color, final float strokeWidth) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.STROKE);

            return paint;
        }
        private RectF createRect(final float radius, final float strokeWidth) {
            // The stroke straddles the rect edge, so insetting by half the stroke keeps it inside
            // the bitmap: radius 140 and stroke 36 give 18..262, with the outer edge touching 0
            // and 280.
            float distance = strokeWidth * 0.5f;

            return new RectF(distance, distance,
                    (radius * 2) - distance, (radius * 2) - distance);
        }
        private void drawArc(final Bitmap bitmap, final Paint paint, final float strokeWidth,
                             final float startAngle, final float sweepAngle) {
            final Canvas arcCanvas = new Canvas(bitmap);
            arcCanvas.drawArc(createRect(getRadius(), strokeWidth),
                    startAngle, sweepAngle, false, paint);
        }
        private void drawDonut(final Bitmap bitmap, final int[] colors, final int alphaMin,
                               final int alphaMax, final float deltaAngle, final float strokeWidth) {
            final Canvas arcCanvas = new Canvas(bitmap);
            final Paint paint = createPaintColor(0, strokeWidth);
            final RectF rect = createRect(getRadius(), strokeWidth);
            final Random random = new Random();
            float startAngle = mStartAngle;
            float sweepAngle;
            float offsetAngle;
            // Each colour gets an even share, 90° for four colours. Each segment's start is then
            // jittered by up to ±deltaAngle, so neighbours may overlap or leave gaps.
            sweepAngle = 360f / colors.length;

            for (final int color : colors) {
                offsetAngle = random.nextFloat() * deltaAngle;
                if (!random.nextBoolean()) {
                    offsetAngle = -offsetAngle;
                }
                paint.setColor(randomAlpha(random, color, alphaMin, alphaMax));
                arcCanvas.drawArc(rect, startAngle + offsetAngle, sweepAngle, false, paint);
                startAngle += sweepAngle;
            }
        }
        /**
         * Keeps the colour's RGB, drops its own alpha and picks a new alpha in [alphaMin, alphaMax
         * - 1]. With equal bounds the colour becomes fully opaque, and the guard also keeps
         * nextInt from receiving a bound of zero or less, which it rejects.
         */
        private int randomAlpha(final Random random, final int color,
                                final int alphaMin, final int alphaMax) {
            final int red = (color >> 16) & 0xFF;
            final int green = (color >> 8) & 0xFF;
            final int blue = (color) & 0xFF;
            final int deltaAlpha = alphaMax - alphaMin;

            int alpha = 0xFF;
            if (deltaAlpha > 0) {
                alpha = random.nextInt(deltaAlpha) + alphaMin;
            }

            return (alpha << 24) | (red << 16) | (green << 8) | blue;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
        public float getRadius() {
            return mRadius;
        }
        public float getRotation() {
            // Linear 0..1 progress is turned into degrees on top of the random start, e.g. 45 +
            // 0.25 × 360 = 135.
            return mStartAngle + mTransformation.getAlpha() * 360f;
        }

        private void setupAnimation(final float speed) {
            if (mInterpolator == null) {
                mInterpolator = new LinearInterpolator();
            }

            if (mTransformation == null) {
                mTransformation = new Transformation();
            } else {
                mTransformation.clear();
            }

            if (mAnimation == null) {
                mAnimation = new AlphaAnimation(0, 1);
            } else {
                mAnimation.reset();
            }

            mAnimation.setRepeatMode(Animation.RESTART);
            mAnimation.setRepeatCount(Animation.INFINITE);
            // One cycle is one full turn lasting 360 / speed seconds, e.g. 150 °/s gives 2400 ms.
            mAnimation.setDuration((long) ((360f / speed) * 1000));
            mAnimation.setInterpolator(mInterpolator);
            mAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);

            final Random random = new Random();
            // Each ring gets its own random phase, which drawDonut also uses as the first
            // segment's angle.
            mStartAngle = random.nextFloat() * 360f;
        }
        private int[] shuffleColors(final int[] colors) {
            final Random random = new Random();
            int index;
            int value;

            // A Fisher–Yates shuffle in place that returns the same array, so the caller's array
            // is reordered.
            for (int count = colors.length - 1; count > 0; count--) {
                index = random.nextInt(count + 1);
                value = colors[index];
                colors[index] = colors[count];
                colors[count] = value;
            }

            return colors;
        }
        public void update(final long time) {
            // Advances the rotation to the frame time; it must run before getRotation in each
            // frame.
            mAnimation.getTransformation(time, mTransformation);
        }
    }
}
