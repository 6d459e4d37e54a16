/*
 * The password-restore flow. QueueManager shows three fragments in restore_container in a fixed
 * order: enter email, verify the emailed code, then set a new password. When the queue posts a
 * FinishEvent on the event bus, the main screen opens. The activity and the queue manager are
 * attached to the bus and resumed only while the screen is in the foreground.
 */
package com.brabeto.vtalkie.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.ui.content.registration.QueueManager;
import com.brabeto.vtalkie.ui.content.registration.RestoreEnterEmailFragment;
import com.brabeto.vtalkie.ui.content.registration.RestorePasswordFragment;
import com.brabeto.vtalkie.ui.content.registration.RestoreVerifyCodeFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class RestorePasswordActivity extends EntryActivity {
    private static final String TAG = RestorePasswordActivity.class.getSimpleName();
    private static final boolean DEBUG = true;
    private QueueManager mQueueManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_password);

        Log.v(TAG, "Create restore password Queue");

        // The list order is the order of the steps: email, then code, then new password.
        List<Class<?>> queue = new ArrayList<Class<?>>();
        queue.add(RestoreEnterEmailFragment.class);
        queue.add(RestoreVerifyCodeFragment.class);
        queue.add(RestorePasswordFragment.class);

        mQueueManager = new QueueManager(this, R.id.restore_container);
        mQueueManager.setQueue(queue);

        FlurryAgent.logEvent("Registration start");
    }

    @Subscribe
    public void onEvent(QueueManager.FinishEvent event) {
        startMainScreen();
    }

    @Override
    protected void onPause() {
        // The activity leaves the bus before the queue manager pauses, so no FinishEvent reaches
        // it while it is in the background.
        EventDispatcher.getInstance().unregister(this);
        mQueueManager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventDispatcher.getInstance().register(this);
        mQueueManager.onResume();
    }
}
