/*
 * Runs a multi-step flow by swapping step fragments in one container. setQueue shows step 0, each
 * CompleteEvent shows the next class in the list, and a ResetEvent starts over. Data from
 * StoreDataEvents builds up in one Bundle, and each step is built with a fresh copy of it, so a
 * step sees everything earlier steps stored. setQueue must be called before any event arrives,
 * since every handler reads mQueue.
 */
package com.brabeto.vtalkie.ui.content.registration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.model.Tag;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Runs a queue of StepFragments in one container of the host. Every step's stored data is kept
 * and handed, with the step's "index", to the steps that follow as their arguments. A completed
 * step moves the queue on; after the last one a FinishEvent is posted. It listens on the event
 * bus only between onResume and onPause.
 */
public class QueueManager {
    private static final boolean DEBUG = false;
    private static final String TAG = QueueManager.class.getSimpleName();

    /**
     * Posted when the last step of the queue completes.
     */
    public static class FinishEvent {
    }

    /**
     * Starts the queue again at its first step, with no stored data.
     */
    public static class ResetEvent {
    }

    private final Activity mActivity;
    private final int mContainerId;
    private List<Class<?>> mQueue;
    /**
     * One Bundle shared by all steps. putAll overwrites equal keys, so a later step's value wins.
     */
    private final Bundle mData = new Bundle();

    public QueueManager(Activity activity, int containerId) {
        mActivity = activity;
        mContainerId = containerId;
    }

    /**
     * Sets the steps, in order, and shows the first one.
     */
    public void setQueue(List<Class<?>> queue) {
        mQueue = queue;
        showStep(0);
    }

    public void onPause() {
        EventDispatcher.getInstance().unregister(this);
    }

    public void onResume() {
        EventDispatcher.getInstance().register(this);
    }

    @Subscribe
    public void onStoreData(StepFragment.StoreDataEvent event) {
        mData.putAll(event.getData());
    }

    /**
     * The step after the completed one is shown, or the queue finishes.
     */
    @Subscribe
    public void onComplete(StepFragment.CompleteEvent event) {
        // next is one past the position the completed step reports; e.g. the last step of a 3-step
        // queue reports 2, so next is 3, which equals size and finishes the queue.
        int next = event.getTarget().getPosition() + 1;
        if (next < mQueue.size()) {
            showStep(next);
        } else {
            if (DEBUG) Log.v(TAG, "Queue finished");
            EventDispatcher.dispatch(new FinishEvent());
        }
    }

    @Subscribe
    public void onReset(ResetEvent event) {
        // Cleared first so step 0 is built without data left from the abandoned run.
        mData.clear();
        showStep(0);
    }

    private void showStep(int index) {
        if (DEBUG) Log.v(TAG, "Show step " + index + ": " + mQueue.get(index).getSimpleName());
        // A copy, so adding the index below leaves mData unchanged.
        Bundle args = new Bundle(mData);
        args.putInt(Tag.INDEX, index);
        Fragment step = Fragment.instantiate(mActivity, mQueue.get(index).getName(), args);
        // replace drops the current step and nothing goes on the back stack, so Back does not
        // return to an earlier step. commit is carried out asynchronously.
        mActivity.getFragmentManager().beginTransaction().replace(mContainerId, step).commit();
    }
}
