/*
 * Bootstraps process-wide services when the app process starts, and releases the ActiveAndroid
 * database on terminate.
 */
package com.brabeto.vtalkie.model;

import android.app.Application;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;

import roboguice.util.temp.Ln;

public class VtalkieApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics.start(this);
        Ln.getConfig().setLoggingLevel(Log.ERROR);
        ActiveAndroid.initialize(this);

        // Runs after ActiveAndroid, so both model singletons receive the application context
        // before any activity is created.
        Invalidation.getInstance().initiate(getApplicationContext());
        VtalkieModel.getInstance().initiate(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }

}
