package com.brabeto.vtalkie.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.vo.Video;

/**
 * Plays the Video passed as the "video" extra as soon as it opens, with controls that stay on
 * screen.
 */
public class VideoActivity extends SimpleBackActivity {
	/** Main video data */
	private Video mVideo;
	/** Video view layout */
	private VideoView mVideoView;
	/** Video control layout */
	private VideoController mVideoControls;

	/**
	 * Video controller class. It is a custom controller, which keeps the
	 * controls always visible and closes the activity on back press.
	 */
	private class VideoController extends MediaController {
		/**
		 * Instantiates the class
		 * 
		 * @param context
		 */
		public VideoController(Context context) {
			// disable fast-forward and rewind buttons
			super(context, false);
		}

		/**
		 * The controller receives key events while it has focus, so Back finishes the activity
		 * here; the event is still passed on.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// if user presses back button, then finish activity
				finish();
			}
			return super.dispatchKeyEvent(event);
		}

		@Override
		public void hide() {
			// dont do anything. Controls should not be hidden
		}

		/**
		 * A timeout of 0 keeps the controls up until hide() runs, and hide() does nothing.
		 */
		@Override
		public void show() {
			// show the controls
			super.show(0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video);

		// Required: the video's file is parsed as the playback URI.
		mVideo = getIntent().getParcelableExtra("video");

		// create video controls
		mVideoControls = new VideoController(this);

		// get video view
		mVideoView = (VideoView) findViewById(R.id.video);
		// set controls
		mVideoView.setMediaController(mVideoControls);
		// set video Uri
		mVideoView.setVideoURI(Uri.parse(mVideo.file));
		// start playing
		mVideoView.start();

	}

}
