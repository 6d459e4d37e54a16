/*
 * Base class for registration steps: it takes the host activity's SpiceManager for subclasses'
 * requests, reads the step's position from its arguments, and toggles a full-screen touch-blocking
 * overlay together with the activity's progress indicator. CompleteEvent and StoreDataEvent are
 * the messages steps dispatch to report completion and pass data forward. The overlay is created
 * once per activity and found again by id, so all steps in one activity share it.
 */
package com.brabeto.vtalkie.ui.content.registration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.octo.android.robospice.SpiceManager;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.Tag;
import com.brabeto.vtalkie.ui.SimpleBackActivity;

public class StepFragment extends Fragment {
	private static final boolean DEBUG = false;
	private static final String TAG = StepFragment.class.getSimpleName();

	/**
	 * Stays null when the host activity is not a SimpleBackActivity, because onAttach catches the
	 * failed cast.
	 */
	private SpiceManager mSpiceManager;

	private View mBlockLayer;

	public static class CompleteEvent {
		private final StepFragment mTarget;

		public CompleteEvent(StepFragment target) {
			mTarget = target;
		}

		public StepFragment getTarget() {
			return mTarget;
		}
	}

	public static class StoreDataEvent {
		private final Bundle mData;

		public StoreDataEvent(Bundle data) {
			mData = data;
		}

		public Bundle getData() {
			return mData;
		}
	}

	/**
	 * A missing INDEX yields position 0.
	 */
	public int getPosition() {
		return getArguments().getInt(Tag.INDEX, 0);
	}

	public SpiceManager getSpiceManager() {
		return mSpiceManager;
	}

	/**
	 * When detached, the overlay is left unchanged.
	 */
	protected void setBusyStatus(boolean status) {
		if (getActivity() == null) {
			return;
		}
		// The overlay is looked up again on each call rather than cached, so a recreated activity
		// gets its own overlay.
		prepareBlockLayer();

		mBlockLayer.setVisibility(status ? View.VISIBLE : View.GONE);
		getActivity().setProgressBarIndeterminateVisibility(status);
	}

	private void prepareBlockLayer() {
		if (getActivity() != null) {
			// Looking up by id first reuses an overlay added earlier instead of stacking another
			// one.
			mBlockLayer = getActivity().findViewById(R.id.block_layer);
			if (mBlockLayer == null) {
				ViewGroup content = (ViewGroup) getActivity().findViewById(
						android.R.id.content);
				// Overlay that swallows all touches while busy
				mBlockLayer = new View(getActivity()) {
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						return true;
					}
				};
				mBlockLayer.setId(R.id.block_layer);
				// ARGB colour: white with alpha 0x66, about 40% opacity, so the content stays
				// visible but dimmed.
				mBlockLayer.setBackgroundColor(0x66ffffff);
				// Starts hidden; setBusyStatus sets visibility right after this method returns.
				mBlockLayer.setVisibility(View.GONE);
				// Added last to the activity's content frame, so it draws above existing content
				// and fills it completely.
				content.addView(mBlockLayer, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Taken from the activity at attach time, so getSpiceManager returns null until the
			// fragment is attached.
			mSpiceManager = ((SimpleBackActivity) getActivity())
					.getSpiceManager();
		} catch (Exception e) {
		}
	}
}
