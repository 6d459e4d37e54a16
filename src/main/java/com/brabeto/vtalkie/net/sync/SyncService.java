/*
 * Hosts the SyncAdapter for the system sync framework and offers static helpers to register the
 * sync account and request an immediate sync. onCreate builds one adapter under a lock, and that
 * adapter is shared by all instances of the service. onBind hands the adapter's binder to the
 * framework, so it relies on onCreate having run first, as the service lifecycle ensures.
 */
package com.brabeto.vtalkie.net.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.brabeto.vtalkie.model.VtalkieModel;

public class SyncService extends Service {

    private static final boolean DEBUG = false;
    private static final String TAG = SyncService.class.getSimpleName();

    /**
     * Static, so every instance of the service reuses the one adapter; it is created only inside
     * the lock in onCreate.
     */
    private static SyncAdapter mSyncAdapter = null;
    private static final Object mSyncAdapterLock = new Object();

    public static void createSyncAccount(Context context, Account account) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // addAccountExplicitly returns false when the account already exists. The sync settings
        // are therefore applied only when the account is first registered.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            // The value 1 marks the account as syncable for the app's authority. Automatic sync
            // then lets the framework schedule syncs on its own.
            ContentResolver.setIsSyncable(account, VtalkieModel.SYNC_CONTENT_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, VtalkieModel.SYNC_CONTENT_AUTHORITY, true);
        }
    }

    public static void syncNow() {
        Bundle extras = new Bundle();
        // The manual and expedited flags ask the framework to start this sync right away instead
        // of waiting for its own schedule.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        VtalkieModel model = VtalkieModel.getInstance();
        ContentResolver.requestSync(model.createSyncAccount(), VtalkieModel.SYNC_CONTENT_AUTHORITY, extras);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (mSyncAdapterLock) {
            if (mSyncAdapter == null) {
                // Built with the application context, because the static adapter outlives any
                // single instance of the service.
                mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
