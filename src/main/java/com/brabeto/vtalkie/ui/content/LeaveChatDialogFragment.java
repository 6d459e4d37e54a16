/*
 * A confirmation dialog built in onCreateDialog: the positive button calls leaveChatNow on the
 * host activity, and the negative one only closes the dialog. It holds no state, so newInstance
 * takes no arguments and a recreated dialog looks the same.
 */
package com.brabeto.vtalkie.ui.content;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.ui.ChatEditActivity;

/**
 * Asks whether to leave the group chat. Confirming hands over to the hosting ChatEditActivity.
 */
public class LeaveChatDialogFragment extends DialogFragment {

    public static LeaveChatDialogFragment newInstance() {
        return new LeaveChatDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.leave_chat_title)
                .setMessage(R.string.leave_chat_message)
                .setPositiveButton(R.string.leave_chat_confirm, new DialogInterface.OnClickListener() {
                    // The activity is fetched at click time, not kept, so after recreation it is
                    // the current host. The cast requires a ChatEditActivity as host.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ChatEditActivity) getActivity()).leaveChatNow();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
