/*
 * Lets an object hand out the ProgressDialog it owns, so other code can show or dismiss it.
 */
package com.brabeto.vtalkie.ui;

import android.app.ProgressDialog;

public interface ProgressDialogProvider {
    ProgressDialog getProgressDialog();
}
