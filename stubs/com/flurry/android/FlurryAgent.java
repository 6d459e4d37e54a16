// Stand-in for the analytics service's client (FlurryAgent): nothing is sent anywhere, every call
// is written to the device log (android.util.Log) under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession: " + context.getClass().getSimpleName() + ", key " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession: " + context.getClass().getSimpleName());
    }

    public static void onPageView() {
        Log.i(TAG, "onPageView");
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent: " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent: " + eventId + " " + parameters);
    }

    /**
     * Only logged; in FlurryAgent this setting decides whether uncaught exceptions are reported to
     * the service.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.i(TAG, "setCaptureUncaughtExceptions: " + capture);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled: " + enabled);
    }
}
