/*
 * Boots the app once under Robolectric, building and resuming AuthActivity after Host.start, and
 * prints the text its window shows.
 */
package com.brabeto.vtalkie;

import com.brabeto.vtalkie.ui.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would: the stand-in API server on this machine, then the launcher activity through
 * VtalkieApplication, and prints what the first screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // Must run before the activity is built, so its first requests find the server and the
        // service binder.
        Host.start();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName() + ", showing:\n" + Host.shown(activity));
    }
}
