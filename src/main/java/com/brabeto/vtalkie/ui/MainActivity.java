/*
 * The app's main tabbed screen. On create it makes sure a session exists, and otherwise sends the
 * user to AuthActivity. It then links the ViewPager pages with action bar tabs, tags crash reports
 * with the user, creates the sync account, and registers for GCM when no registration id is stored
 * yet. While the screen is resumed, a broadcast receiver refreshes the chats page on new-message
 * notifications. The options menu opens a contact picker, and the picked users become a group-chat
 * create request sent through the SpiceManager, which runs from onStart to onStop; on success the
 * new chat opens in ConversationActivity.
 */
package com.brabeto.vtalkie.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.SectionPagerAdapter;
import com.brabeto.vtalkie.events.ChatCreateEvent;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.Invalidation;
import com.brabeto.vtalkie.model.SessionException;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.RoboService;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.ChatResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.sync.SyncService;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.content.ChatsFragment;
import com.brabeto.vtalkie.ui.content.ContactPickFragment;
import com.brabeto.vtalkie.utils.BaseUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity implements ActionBar.TabListener, ContactPickFragment.OnPickListener, SpiceManagerProvider {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Started in onStart and told to stop in onStop; requests are executed through it only while
     * it runs, including those from fragments that reach it through getSpiceManager.
     */
    private SpiceManager mSpiceManager = new SpiceManager(RoboService.class);
    private SectionPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Created anew for each group-chat creation in onPickUsers, and dismissed by
     * CreateChatListener on both success and failure.
     */
    private ProgressDialog mChatCreateProgressDialog;
    /**
     * A fresh receiver is created and registered in every onResume and unregistered in onPause, so
     * at most one is registered at a time.
     */
    private NotificationBroadcastReceiver mNotificationBroadcaster;
    private GoogleCloudMessaging mGcm;
    /**
     * Loaded from the model in onCreate; an empty value triggers registerGcm, which overwrites it
     * with the id returned by GCM.
     */
    private String mRegistrationId;

    private boolean checkPlayServices() {
        // Any result other than SUCCESS (services missing, outdated or disabled) makes this return
        // false, and GCM setup is then skipped entirely.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    private void pickGroupUsers() {
        // The configured group limit minus one is the number of contacts the picker allows, e.g. a
        // limit of 10 lets the user pick 9.
        int spots = getResources().getInteger(R.integer.max_group_chat_members) - 1;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ContactPickFragment.newInstance(spots).show(ft, "pick_contacts");
    }

    private void registerForNotifications() {
        IntentFilter filter = new IntentFilter("com.brabeto.vtalkie.notification.MESSAGE");
        // A priority of 1 makes this receiver run ahead of receivers registered with the default
        // priority of 0 when the broadcast is sent as ordered.
        filter.setPriority(1);
        mNotificationBroadcaster = new NotificationBroadcastReceiver();
        registerReceiver(mNotificationBroadcaster, filter);
    }

    private void registerGcm() {
        // Runs on a background thread because both GCM registration and the subscribe request
        // block on network I/O.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                if (!BaseUtils.isNetworkAvailable(getApplicationContext())) {
                    msg = "Can't register GCM, there is no internet connection";
                } else {
                    try {
                        if (mGcm == null) {
                            mGcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        }
                        mRegistrationId = mGcm.register(getString(R.string.gcm_project_id));
                        msg = "Device registered, registration ID=" + mRegistrationId;

                        // The token is sent to the server before it is stored; if sending throws,
                        // the store is skipped, the model keeps an empty id, and the next onCreate
                        // tries to register again.
                        sendRegistrationId(mRegistrationId);
                        storeRegistrationId(mRegistrationId);
                    } catch (IOException ex) {
                        Crashlytics.logException(ex);
                        msg = "Error: " + ex.getMessage();
                    }
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        };
        // The parameters are ignored by doInBackground, so nulls are passed.
        asyncTask.execute(null, null, null);
    }

    /**
     * Sends the token to the server as GET push/subscribe with the session id and platform=gcm.
     * Network failures and a non-200 status throw IOException.
     */
    private void sendRegistrationId(String registrationId) throws IOException {
        // The path segments are appended to the API base URI from resources, giving
        // base/push/subscribe?sid=…&platform=gcm&token=…; Uri.Builder encodes the query values.
        Uri.Builder builder = Uri.parse(getString(R.string.http_api_uri)).buildUpon();
        builder.appendPath("push");
        builder.appendPath("subscribe");

        builder.appendQueryParameter("sid", VtalkieModel.getInstance().getSessionId());
        builder.appendQueryParameter("platform", "gcm");
        builder.appendQueryParameter("token", registrationId);

        HttpGet push = new HttpGet(builder.toString());

        HttpClient client = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpResponse response = client.execute(push, localContext);
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() == HttpStatus.SC_OK) {
            // The body is read fully so that the connection's content is consumed; its text is not
            // needed.
            EntityUtils.toString(response.getEntity());
        } else {
            // On a non-200 status the content stream is closed before the IOException is thrown;
            // registerGcm catches that exception and logs it to Crashlytics.
            InputStream content = response.getEntity().getContent();
            content.close();
            throw new IOException(status.getReasonPhrase());
        }
    }

    private void storeRegistrationId(String registrationId) {
        try {
            // A NullPointerException from the model is logged to Crashlytics instead of ending the
            // background task.
            VtalkieModel.getInstance().setGcmRegistrationId(registrationId);
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
        }
    }

    private void unregisterForNotifications() {
        // Matches the registration in onResume; Android throws IllegalArgumentException when a
        // receiver that is not registered is unregistered.
        unregisterReceiver(mNotificationBroadcaster);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no user in memory, the session is restored from storage. If that fails, the sign-in
        // screen starts and onCreate returns before any view or field below is set up.
        if (VtalkieModel.getInstance().getCurrentUser() == null) {
            try {
                VtalkieModel.getInstance().setSession();
            } catch (SessionException e) {
                startActivity(BaseUtils.createNewTaskIntent(this, AuthActivity.class));
                return;
            }
        }
        setContentView(R.layout.activity_main);

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the adapter that returns a fragment for each primary section of the app.
        mSectionsPagerAdapter = new SectionPagerAdapter(getFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one alive, so switching between tabs
        // does not rebuild their fragments.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Swipes select the matching tab here, and onTabSelected moves the pager when a tab is
        // tapped, so the tabs and pages stay in step in both directions.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
        }

        // Attaches the signed-in user's id and username to later crash reports.
        Crashlytics.setUserIdentifier(String.valueOf(VtalkieModel.getInstance().getCurrentUser().id));
        Crashlytics.setUserName(VtalkieModel.getInstance().getCurrentUser().username);

        SyncService.createSyncAccount(this, VtalkieModel.getInstance().createSyncAccount());

        if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(this);
            // GoogleCloudMessaging is created only when Play services are available. Registration
            // runs only when the model holds no id yet, so it happens once per stored id.
            mRegistrationId = VtalkieModel.getInstance().getGcmRegistrationId();
            if (TextUtils.isEmpty(mRegistrationId)) {
                registerGcm();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Only the group-chat item is handled here; any other item goes to the framework.
            case R.id.create_group_chat:
                pickGroupUsers();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPickUsers(SparseArray<User> selectedUsers) {
        mChatCreateProgressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so it stays up until CreateChatListener dismisses it.
        mChatCreateProgressDialog.setCancelable(false);
        mChatCreateProgressDialog.setTitle(R.string.group_chat_creating);
        mChatCreateProgressDialog.setMessage(getString(R.string.please_wait));
        mChatCreateProgressDialog.show();

        int count = selectedUsers.size();
        Integer[] ids = new Integer[count];
        // At most three names go into the chat title: picking 5 users gives an ids array of 5 and
        // a names array of 3, which is joined as "a,b,c". SparseArray.valueAt walks entries in
        // ascending key order, so the named users are those with the lowest keys.
        String[] names = new String[Math.min(3, count)];

        for (int i = 0; i < count; i++) {
            User user = selectedUsers.valueAt(i);

            ids[i] = user.id;
            if (i < names.length) {
                names[i] = user.username;
            }
        }

        // Group chats are flagged through Invalidation before the request is sent, so the flag is
        // set even when creation later fails.
        Invalidation.getInstance().invalidate(Invalidation.GROUP_CHATS);
        getSpiceManager().execute(
                new SimpleRequest(UrlComposer.chats().create(ids, TextUtils.join(",", names)),
                        ChatResponse.class), new CreateChatListener());
    }

    @Override
    protected void onPause() {
        unregisterForNotifications();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerForNotifications();
        FlurryAgent.onPageView();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSpiceManager.start(this);
        FlurryAgent.onStartSession(this, getString(R.string.fl_app_key));
    }

    @Override
    protected void onStop() {
        // shouldStop lets the SpiceManager stop without blocking the UI thread; onStart starts it
        // again when the screen returns.
        mSpiceManager.shouldStop();
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    public void onTabSelected(final ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the tab is selected, switch to the corresponding page in the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Ignores the broadcast unless its intent has extras and the visible page is the chats list,
     * which it then refreshes.
     */
    private class NotificationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (mSectionsPagerAdapter.getCurrentPrimaryItem() instanceof ChatsFragment && extras != null) {
                ((ChatsFragment) mSectionsPagerAdapter.getCurrentPrimaryItem()).refresh();
            }
        }
    }

    private class CreateChatListener implements RequestListener<ChatResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Crouton.showText(MainActivity.this, spiceException.getMessage(), Style.ALERT);
            mChatCreateProgressDialog.dismiss();
        }

        @Override
        public void onRequestSuccess(ChatResponse chatResponse) {
            // The dialog is dismissed first, so it closes on every path below, including an
            // ApiException.
            mChatCreateProgressDialog.dismiss();
            try {
                // readResponse returns true for a usable response and throws ApiException for an
                // error response. On false nothing is shown and no chat opens.
                if (ResponseHandler.getInstance().readResponse(MainActivity.this, chatResponse)) {
                    // A response without chat data counts as a failed creation. With data, a
                    // ChatCreateEvent is dispatched and the chat is passed to ConversationActivity
                    // under the "chat" extra.
                    if (chatResponse.data != null) {
                        EventDispatcher.dispatch(new ChatCreateEvent());

                        Intent intent = new Intent(MainActivity.this, ConversationActivity.class);
                        intent.putExtra("chat", chatResponse.data);

                        startActivity(intent);
                    } else {
                        Crouton.showText(MainActivity.this, R.string.error_group_chat_create, Style.ALERT);
                    }

                }
            } catch (ApiException e) {
                Crouton.showText(MainActivity.this, e.getMessage(), Style.ALERT);
            }
        }
    }
}
