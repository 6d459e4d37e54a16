/*
 * Wraps a share ImageButton and a ProgressBar in one widget, swapping the two while a share is in
 * progress. Click listeners are forwarded to the inner button instead of the frame.
 */
package com.brabeto.vtalkie.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.brabeto.vtalkie.R;

public class VideoShareButton extends FrameLayout {

    private final ImageButton mButton;
    private final ProgressBar mProgress;

    public VideoShareButton(Context context) {
        this(context, null);
    }

    public VideoShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_video_share_button, this, true);
        mButton = (ImageButton) findViewById(R.id.share_button_main);
        mProgress = (ProgressBar) findViewById(R.id.share_button_progress);
    }

    /**
     * Exactly one of the two children is visible in either state.
     */
    public void setSharing(boolean state) {
        if (state) {
            mButton.setVisibility(GONE);
            mProgress.setVisibility(VISIBLE);
        } else {
            mButton.setVisibility(VISIBLE);
            mProgress.setVisibility(GONE);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Clicks register only on the inner button, so while sharing, with the button GONE, no
        // click can reach the listener.
        mButton.setOnClickListener(l);
    }
}
