/*
 * Routes request results to subclasses. A null result stands for a lost connection. Any other
 * result is read by the shared ResponseHandler, and only a true answer from it leads to onSuccess.
 */
package com.brabeto.vtalkie.cache;

import android.app.Activity;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.net.response.BaseResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Base listener for request results. Both outcomes call onFinish first, and every error is shown as
 * an alert Crouton on the given activity.
 */
public abstract class CacheListener<T extends BaseResponse> implements RequestListener<T> {

    private final static boolean DEBUG = false;
    private final static String TAG = CacheListener.class.getSimpleName();

    private final Activity mActivity;

    public CacheListener(Activity activity) {
        this.mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        onFinish();
        Crouton.showText(getActivity(), spiceException.getMessage(), Style.ALERT);
    }

    @Override
    public void onRequestSuccess(T result) {
        onFinish();
        // A null result ends here with the no-connection message. It never reaches the
        // ResponseHandler or onSuccess.
        if (result == null) {
            Crouton.showText(getActivity(), R.string.error_no_connection, Style.ALERT);
            return;
        }
        try {
            // If readResponse returns false, this class does nothing more. An ApiException thrown
            // while reading shows its message instead.
            if (ResponseHandler.getInstance().readResponse(getActivity(), result)) {
                onSuccess(result);
            }
        } catch (ApiException e) {
            Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
        }
    }

    protected abstract void onSuccess(T result);

    /**
     * Runs before any message or onSuccess, so whatever it resets is already done when onSuccess
     * runs.
     */
    protected abstract void onFinish();
}
