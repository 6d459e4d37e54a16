// Stand-in for the push service's ConnectionResult (Google Play services): the result code the
// services availability check gives; the stand-in services are always available.
package com.google.android.gms.common;

public class ConnectionResult {

    /**
     * Only SUCCESS; Play services also defines failure codes such as SERVICE_MISSING.
     */
    public static final int SUCCESS = 0;
}
