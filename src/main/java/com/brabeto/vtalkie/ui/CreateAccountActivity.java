/*
 * Registration screen that runs three fragments in a fixed order through QueueManager: enter
 * phone, verify phone, then create account. When a QueueManager.FinishEvent reaches onEvent,
 * startMainScreen is called.
 */
package com.brabeto.vtalkie.ui;

import android.os.Bundle;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.ui.content.registration.CreateAccountFragment;
import com.brabeto.vtalkie.ui.content.registration.EnterPhoneFragment;
import com.brabeto.vtalkie.ui.content.registration.QueueManager;
import com.brabeto.vtalkie.ui.content.registration.VerifyPhoneFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class CreateAccountActivity extends EntryActivity
{
    private static final String TAG = CreateAccountActivity.class.getSimpleName();

    private boolean mIsAsked;
    private QueueManager mQueueManager;

    @Subscribe
    public void onEvent(final QueueManager.FinishEvent event)
    {
        startMainScreen();
    }

    /**
     * Back presses are swallowed, so the back key cannot step out of the registration sequence.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // requestWindowFeature has to run before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        List<Class<?>> queue = new ArrayList<Class<?>>();
        queue.add(EnterPhoneFragment.class);
        queue.add(VerifyPhoneFragment.class);
        queue.add(CreateAccountFragment.class);

        mQueueManager = new QueueManager(this, R.id.registration_container);
        mQueueManager.setQueue(queue);
        FlurryAgent.logEvent("Registration start");
    }

    @Override
    protected void onPause()
    {
        // Both the bus subscription and the queue manager follow the pause and resume cycle, so
        // onEvent receives a FinishEvent only while this screen is resumed.
        EventDispatcher.getInstance().unregister(this);
        mQueueManager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registration happens before mQueueManager.onResume, so a FinishEvent posted while the
        // queue resumes can still reach onEvent.
        EventDispatcher.getInstance().register(this);
        mQueueManager.onResume();
    }
}
