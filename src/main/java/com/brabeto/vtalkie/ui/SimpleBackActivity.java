/*
 * A base activity for secondary screens. It shows an up arrow in the action bar that simply
 * finishes the screen. It owns a SpiceManager that runs from onStart to onStop and is handed to
 * fragments through SpiceManagerProvider. It also runs a Flurry session for each start/stop pair
 * and logs a Flurry page view and Facebook app activation on every resume.
 */
package com.brabeto.vtalkie.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.SpiceManager;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.net.RoboService;

public class SimpleBackActivity extends Activity implements SpiceManagerProvider {

    private SpiceManager mSpiceManager = new SpiceManager(RoboService.class);

    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getActionBar();
        // getActionBar returns null when the theme has no action bar, and the up arrow is then
        // skipped.
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.onPageView();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onStart() {
        mSpiceManager.start(this);
        // Flurry's crash capture and logging are turned off before its session starts, so the
        // settings apply to that session.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.onStartSession(this, getString(R.string.fl_app_key));
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Pairs with start in onStart. shouldStop lets the manager stop without blocking the UI
        // thread.
        mSpiceManager.shouldStop();
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
}
