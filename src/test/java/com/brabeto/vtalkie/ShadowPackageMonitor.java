/*
 * Robolectric shadow that makes the hidden PackageMonitor's register call do nothing, so code that
 * registers a package monitor can run during a test without the package manager.
 */
package com.brabeto.vtalkie;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's package monitor, which a share menu's ShareActionProvider registers; Robolectric's package manager has
 * no such call, and nothing installs packages while a test runs.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, Looper thread, boolean externalStorage) {
    }
}
