// Stand-in for the crash reporting service's client (Crashlytics): nothing is sent anywhere,
// every call is written to the device log (android.util.Log) under the tag "Crashlytics".
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Installs no handler for uncaught exceptions, so crashes go unreported; Crashlytics.start
     * does install one.
     */
    public static void start(Context context) {
        Log.i(TAG, "start: " + context.getPackageName());
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "setUserIdentifier: " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "setUserName: " + name);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, "setInt: " + key + " = " + value);
    }
}
