/*
 * Gives the entry screens one lazily made ProgressDialog through ProgressDialogProvider, which
 * their requests show and dismiss. It also gives them startMainScreen, which leaves the entry
 * flow. The dialog lives as long as the activity.
 */
package com.brabeto.vtalkie.ui;

import android.app.ProgressDialog;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.utils.BaseUtils;

/**
 * Base for the screens before a session exists: welcome, sign in, registration and password
 * restore. They share one progress dialog and all end by opening the main screen.
 */
public class EntryActivity extends SimpleBackActivity implements ProgressDialogProvider {

    private ProgressDialog mProgressDialog;

    /**
     * Made on first use; the request that showed it dismisses it.
     */
    @Override
    public ProgressDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.please_wait));
        }
        return mProgressDialog;
    }

    /**
     * Opens MainActivity as a new task and finishes this screen. A dialog still showing is
     * dismissed first, so it does not outlive its window.
     */
    public void startMainScreen() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        startActivity(BaseUtils.createNewTaskIntent(this, MainActivity.class));
        // finish removes this screen, so Back from the main screen does not return to it.
        finish();
    }
}
