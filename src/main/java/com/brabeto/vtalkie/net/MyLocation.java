/*
 * Obtains one location fix for a caller-supplied LocationResult, waiting about twenty seconds at
 * most. getLocation registers listeners on whichever of GPS and network is enabled and starts a
 * timer. The first fix from either listener cancels the timer, is reported, and unregisters both
 * listeners. If the timer fires first, GetLastLocation unregisters both and reports the newer
 * last-known location, or null. The manager, timer, callback and provider flags are shared fields,
 * so one instance serves one request at a time.
 */
package com.brabeto.vtalkie.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {

    private Timer mTimer;

    private LocationManager lm;

    /**
     * Receives the fix. It may run on the timer's background thread, and it may receive null.
     */
    public static abstract class LocationResult {

        public abstract void gotLocation(Location location);

    }

    /**
     * Stops a pending request: unregisters both listeners and cancels the timer so the fallback
     * task does not run.
     */
    public void cancel() {
        if (lm != null) {
            lm.removeUpdates(mLocationListenerGps);
            lm.removeUpdates(mLocationListenerNetwork);
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private LocationResult mLocationResult;

    private boolean mGpsEnabled;
    private boolean mNetworkEnabled;

    /**
     * Returns false without registering anything when neither provider is enabled. Otherwise it
     * returns true, and the location arrives later through result.
     */
    public boolean getLocation(Context context, LocationResult result) {
        mLocationResult = result;
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // A failed check leaves the flag at its previous value, which is false on first use.
        try {
            mGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            mNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!mGpsEnabled && !mNetworkEnabled) {
            return false;
        } else {
            if (mGpsEnabled) {
                // A minimum time and distance of zero ask for updates as often as the provider
                // gives them.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListenerGps);
            }
            if (mNetworkEnabled) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListenerNetwork);
            }

            mTimer = new Timer();
            // 20000 ms: after 20 s with no fix, fall back to the last-known locations.
            mTimer.schedule(new GetLastLocation(), 20000);

            return true;
        }
    }

    private LocationListener mLocationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private LocationListener mLocationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * The timer is cancelled first so that the fallback task does not also report.
     */
    private void onLocation(Location location) {
        mTimer.cancel();
        mLocationResult.gotLocation(location);
        lm.removeUpdates(mLocationListenerGps);
        lm.removeUpdates(mLocationListenerNetwork);
    }

    private class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            lm.removeUpdates(mLocationListenerGps);
            lm.removeUpdates(mLocationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            if (mGpsEnabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mNetworkEnabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // getTime is in milliseconds; on a tie the network fix wins.
                if (gps_loc.getTime() > net_loc.getTime())
                    mLocationResult.gotLocation(gps_loc);
                else
                    mLocationResult.gotLocation(net_loc);
                return;
            }

            if (gps_loc != null) {
                mLocationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                mLocationResult.gotLocation(net_loc);
                return;
            }
            mLocationResult.gotLocation(null);
        }
    }
}
