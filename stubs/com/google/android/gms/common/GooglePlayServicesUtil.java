// Stand-in for the push service's GooglePlayServicesUtil (Google Play services): the services are
// stand-ins that are always present, so the check reports SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; Play services reports missing or outdated services here.
        return ConnectionResult.SUCCESS;
    }
}
