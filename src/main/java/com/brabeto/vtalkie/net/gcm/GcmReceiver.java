/*
 * Redirects every broadcast it gets to GcmIntentService in this package and reports success to the
 * sender. It starts the service through WakefulBroadcastReceiver, so a wake lock is held
 * meanwhile.
 */
package com.brabeto.vtalkie.net.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push broadcasts and hands each to GcmIntentService, keeping the device awake
 * until the service calls completeWakefulIntent.
 */
public class GcmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // setComponent changes the received intent itself, so the service gets all its extras.
        startWakefulService(context, intent.setComponent(component));
        // RESULT_OK is the result an ordered broadcast's sender sees.
        setResultCode(Activity.RESULT_OK);
    }
}
