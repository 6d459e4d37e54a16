/*
 * Plays a video inline over a thumbnail, loading it only when the user taps. The first tap calls
 * prepareVideo, which inserts the TextureView; its surface callback runs initiate, which
 * configures the MediaPlayer and starts asynchronous preparation. onPrepared then hides the
 * thumbnail, re-enables clicks and starts playback, and later taps pause or resume through
 * togglePlayback. mInitiated decides which path a tap takes, and reset, called from recycle,
 * onError and detachment, clears it and removes the TextureView so the cycle can start again.
 * setSource must be called before the first tap, since initiate reads mDataSource.
 */
package com.brabeto.vtalkie.ui.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.utils.CameraUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class VideoPreview extends FrameLayout implements TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {

    private static final String TAG = VideoPreview.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final ImageView mSnapshot;
    private final ProgressBar mProgress;
    private final TextureView mTextureView;
    private final MediaPlayer mMediaPlayer;

    /**
     * Size of the surface as given when it became available; onVideoSizeChanged uses it for the
     * zoom transform.
     */
    private int mWidth;
    private int mHeight;
    /**
     * True from initiate until reset, so a tap toggles playback only once a player has been set
     * up.
     */
    private boolean mInitiated;
    private boolean mPrepared;
    private String mDataSource;

    public VideoPreview(Context context) {
        this(context, null);
    }

    public VideoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching the inflated layout to this view lets the findViewById calls below find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.widget_video_preview, this, true);
        mSnapshot = (ImageView) findViewById(R.id.video_preview_snapshot);
        mProgress = (ProgressBar) findViewById(R.id.video_preview_progress);
        // Created here but added only by prepareVideo, so no surface or player work happens before
        // the first tap.
        mTextureView = new TextureView(context);
        mMediaPlayer = new MediaPlayer();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInitiated) {
                    togglePlayback();
                } else {
                    prepareVideo();
                }
            }
        });
        // Set before the view is ever added, so inserting it in prepareVideo leads to initiate
        // once its surface exists.
        mTextureView.setSurfaceTextureListener(this);
    }

    private void initiate(SurfaceTexture surface, int width, int height) {
        mWidth = width;
        mHeight = height;
        mInitiated = true;
        // Returns the player to the idle state, where setDataSource is allowed, whatever an
        // earlier run left behind.
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(mDataSource);
            // Wrapping the SurfaceTexture in a Surface makes the decoded frames draw into the
            // TextureView.
            mMediaPlayer.setSurface(new Surface(surface));
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnErrorListener(this);
            // Returns at once; onPrepared or onError follows later on the player's callbacks.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            // Each failure here is logged to Crashlytics and the method returns.
            Crashlytics.logException(e);
        } catch (SecurityException e) {
            Crashlytics.logException(e);
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Clicks stay disabled until onPrepared, or until recycle or onError removes the TextureView,
     * so it cannot be added twice. Index 0 keeps it beneath the snapshot and progress views.
     */
    private void prepareVideo() {
        setEnabled(false);
        setBusy(true);
        addView(mTextureView, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts the view back to its untapped state and clears the thumbnail, so setThumbnail must be
     * called again to show one.
     */
    public void recycle() {
        reset();
        setEnabled(true);
        setBusy(false);
        mSnapshot.setVisibility(View.VISIBLE);
        mSnapshot.setImageDrawable(null);
    }

    /**
     * A player that initiate set up is reset, prepared or still preparing. Removing the TextureView
     * means the next tap creates a new surface and runs initiate again.
     */
    private void reset() {
        if (mInitiated) {
            // stop is only called while playing; reset then brings the player to idle from any
            // state.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
        }
        // The TextureView is a child only between prepareVideo and a reset.
        if (mTextureView.getParent() == this) {
            removeView(mTextureView);
        }
        mPrepared = false;
        mInitiated = false;
    }

    /**
     * Used both to begin playback from onPrepared and for later taps; after playback completes
     * isPlaying is false, so a tap starts it again.
     */
    private void togglePlayback() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        } else {
            mMediaPlayer.start();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the spinner takes no layout space when idle.
     */
    private void setBusy(boolean state) {
        mProgress.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Picasso loads the image asynchronously into the snapshot view.
     */
    public void setThumbnail(File thumb) {
        Picasso.with(getContext()).load(thumb).into(mSnapshot);
    }

    public void setThumbnail(String thumbUrl) {
        Picasso.with(getContext()).load(thumbUrl).into(mSnapshot);
    }

    /**
     * Read only by initiate, so a new source takes effect on the next tap after a reset.
     */
    public void setSource(String url) {
        mDataSource = url;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        initiate(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture; the next tap makes a new one.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Uses the surface size saved in initiate and the video's reported size, so it runs only
        // once both are known.
        mTextureView.setTransform(CameraUtils.getTextureZoomMatrix(mWidth, mHeight, width, height));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mSnapshot.setVisibility(View.GONE);
        setEnabled(true);
        setBusy(false);
        togglePlayback();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false reports that info events are not handled here.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The view goes back to its thumbnail, and a tap tries again with a new surface.
        reset();
        setEnabled(true);
        setBusy(false);
        mSnapshot.setVisibility(View.VISIBLE);
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window stops playback and restores the thumbnail state through recycle.
        recycle();
    }

}
