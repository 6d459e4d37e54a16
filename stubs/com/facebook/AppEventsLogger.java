// Stand-in for the sign-in service SDK's AppEventsLogger: app activations are only written to the
// device log (android.util.Log).
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp: " + context.getClass().getSimpleName() + ", app id " + applicationId);
    }
}
