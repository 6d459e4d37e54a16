/*
 * Test application that clears static state left by an earlier test, then runs the normal
 * start-up.
 */
package com.brabeto.vtalkie.model;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * The app as each test's new process starts it. Robolectric makes a new application for every test but keeps static
 * state, so what an earlier test's process left there (the Invalidation registered on the event bus, queued Croutons)
 * is dropped first.
 */
public class TestVtalkieApplication extends VtalkieApplication {

    @Override
    public void onCreate() {
        // The check means unregister is only called for an Invalidation that is actually
        // registered.
        if (EventBus.getDefault().isRegistered(Invalidation.getInstance())) {
            EventBus.getDefault().unregister(Invalidation.getInstance());
        }
        // This runs before super.onCreate, so start-up begins with no leftover Croutons.
        Crouton.cancelAllCroutons();
        super.onCreate();
    }
}
