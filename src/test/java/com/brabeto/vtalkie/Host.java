/*
 * Test support that plays the device and the other clients around the app under Robolectric. start
 * comes first: it launches the API server once per JVM, grants permissions and registers a
 * RoboService binder so SpiceManagers can bind. api, post and call talk to the server directly,
 * and newAccount and signIn create and install sessions. waitUntil and printed run the main looper
 * while request and sync threads work. keepPrinted must precede printed and lastPush, which search
 * the copy of stdout it keeps.
 */
package com.brabeto.vtalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.RoboService;
import com.brabeto.vtalkie.net.sync.SyncService;
import com.brabeto.vtalkie.ui.MainActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.http.HttpEntity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ApiServer;

/**
 * What a device and the outside world give the app, set up for Robolectric: the stand-in API server on this machine,
 * the binder Android hands a SpiceManager for RoboService, the granted permissions, and ways to wait and to look.
 */
public final class Host {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Static, so later start calls in the same JVM skip the server and only redo the grants and
     * the binding for the current application.
     */
    private static boolean sServerStarted;
    /**
     * Incremented for each account, so two accounts made within the same nanoTime tick still get
     * different emails.
     */
    private static int sCount;

    private Host() {
    }

    /** Starts the stand-in API server once, binds RoboService for the app's SpiceManagers and grants permissions. */
    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        if (!sServerStarted) {
            try {
                // The port comes from the app's own http_api_uri resource, so the server listens
                // where the app sends requests. An IOException is rethrown unchecked.
                ApiServer.start(Uri.parse(app.getString(R.string.http_api_uri)).getPort());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            sServerStarted = true;
        }
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RoboService service = Robolectric.setupService(RoboService.class);
        // Registers the service's binder, so every bindService for RoboService receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RoboService.class),
                service.onBind(new Intent(app, RoboService.class)));
    }

    /** Runs the main looper until the condition holds, while requests run on their own threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // A 20-second limit; on timeout fail throws and ends the loop with the reason.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling runs work posted to the main thread, such as request results; the sleep gives
            // worker threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs whatever was posted while the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap at x, y of the view, down and up, as the device hands it over. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time now, and the up comes 50 ms later. x and y are in the
        // view's own coordinates, since the events go straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** One call to the API server, as another client would make it; pairs are name, value, name, value... */
    public static JsonNode api(String path, String... pairs) {
        StringBuilder url = new StringBuilder(RuntimeEnvironment.getApplication().getString(R.string.http_api_uri))
                .append('/').append(path).append('?');
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                // pairs must have even length, or pairs[i + 1] throws. Values are URL-encoded and
                // names are not, and a trailing & is left; e.g. "x", "1 2" adds x=1+2&.
                url.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8")).append('&');
            }
            try (InputStream in = new URL(url.toString()).openStream()) {
                // A GET through openStream; the whole body is read as UTF-8 and parsed as JSON.
                return MAPPER.readTree(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** POSTs the (multipart) body to the API path as another client does; returns the reply. */
    public static JsonNode post(String path, HttpEntity body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                .getString(R.string.http_api_uri) + "/" + path).openConnection();
        // setDoOutput turns the request into a POST. The Content-Type takes the entity's own
        // value, which includes a multipart boundary.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", body.getContentType().getValue());
        try (OutputStream out = connection.getOutputStream()) {
            body.writeTo(out);
        }
        // getInputStream throws an IOException for an error status, and this method passes it on.
        try (InputStream in = connection.getInputStream()) {
            return MAPPER.readTree(in);
        }
    }

    /** Makes an account on the server; returns its auth data (sid, expirationDate, user) and its email as login. */
    public static JsonNode newAccount(String name, String password) {
        // The lowercased name plus a counter plus nanoTime keeps each email unique within the run.
        String email = name.toLowerCase() + (++sCount) + System.nanoTime() + "@mail.example";
        JsonNode reply = api("signup/signup", "name", name, "surname", "Tester", "email", email, "password", password);
        // resultCode 0 is taken as success; the whole reply becomes the failure message.
        assertEquals(reply.toString(), 0, reply.get("resultCode").asInt());
        // put returns the same node, so the reply's data gains login in place and is what is
        // returned.
        return ((ObjectNode) reply.get("data")).put("login", email);
    }

    /** Signs the app in as the account, as a finished sign-in leaves it. */
    public static User signIn(JsonNode auth) {
        User user = user(auth);
        // sid and expirationDate are passed as text, exactly as the server sent them.
        VtalkieModel.getInstance().setSession(auth.get("sid").asText(), auth.get("expirationDate").asText(), user);
        return user;
    }

    /** The activity that the given one started last, created and resumed as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent it returns, so each started activity is
        // handed out once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with that intent so its extras arrive; setup takes the activity through to resumed
        // and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** All text that the window shows, e.g. to find a Crouton's message. */
    public static String shown(Activity activity) {
        return shown(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // TextView subclasses such as Button and EditText count as well; texts come in
            // depth-first order, one per line.
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Null until keepPrinted first runs; printed and lastPush read it.
     */
    private static ByteArrayOutputStream sPrinted;

    /**
     * From now on keeps a copy of stdout, where the server's SMS, CALL and MAIL stand-ins print their codes and its
     * push stand-in its PUSH lines; what was kept before is dropped.
     */
    public static void keepPrinted() {
        if (sPrinted == null) {
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            // Installed only once. Each byte goes to the real stdout first and then into the kept
            // copy, and the PrintStream flushes automatically.
            System.setOut(new PrintStream(new FilterOutputStream(System.out) {
                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                    kept.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    kept.write(b, off, len);
                }
            }, true));
            sPrinted = kept;
        }
        // Every call empties the copy, so only output printed afterwards is searched.
        sPrinted.reset();
    }

    /** Group 1 of the last kept stdout line that matches the regex, waited for while the main looper runs. */
    public static String printed(String regex) {
        // MULTILINE lets ^ and $ match at each line; the regex must contain a group 1.
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        String[] found = new String[1];
        waitUntil("a printed line like " + regex, () -> {
            Matcher matcher = pattern.matcher(sPrinted.toString());
            // Every match is visited, so found ends up holding the last one. It is an array
            // because the lambda cannot assign a local variable.
            while (matcher.find()) {
                found[0] = matcher.group(1);
            }
            return found[0] != null;
        });
        return found[0];
    }

    // ---- pushes and syncs (issue 8): the push service and the sync manager, played as Android plays them

    /** The extras of the last push of that type that the server printed for the account (keepPrinted first). */
    public static JsonNode lastPush(JsonNode account, String type) {
        // The line must start with PUSH and the user id, followed by a JSON object holding the
        // type field. The type is quoted but the id is used as regex as it stands, and the greedy
        // .* runs to the end of the line.
        String extras = printed("^PUSH " + id(account) + " (\\{.*\"type\":\"" + Pattern.quote(type) + "\".*)$");
        try {
            return MAPPER.readTree(extras);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hands a push to the app as the push service does: the ordered RECEIVE broadcast with the extras as strings;
     * then runs the service that the app's receiver started, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static void deliverPush(JsonNode extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Every value is put as its text, numbers included.
        extras.fields().forEachRemaining(field -> push.putExtra(field.getKey(), field.getValue().asText()));
        // Cleared first, so the service read below is the one this push started.
        shadowOf(app).clearStartedServices();
        app.sendOrderedBroadcast(push, null);
        // Idling delivers the broadcast to the app's receiver, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started for the push", started);
        try {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            // The service class is found by name from the started intent, then created and given
            // one start command with flags 0 and startId 1.
            Robolectric.buildService((Class<? extends Service>) service, started).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs a sync of the app's sync account as Android's sync manager does: binds SyncService and starts its sync
     * adapter as the system; returns what the adapter reported when it finished.
     */
    public static SyncResult runSync() {
        try {
            // Each test stands for a new process, but Robolectric keeps the app's static fields: drop the adapter
            // an earlier test's SyncService made for its own application.
            Class<SyncService> type = SyncService.class;
            Field adapter = type.getDeclaredField("mSyncAdapter");
            adapter.setAccessible(true);
            adapter.set(null, null);
            // onBind with the SyncAdapter action returns the adapter's binder, which is then
            // driven through ISyncAdapter.
            IBinder binder = Robolectric.setupService(type).onBind(new Intent("android.content.SyncAdapter"));
            // onFinished may be called from another thread, hence the AtomicReference.
            AtomicReference<SyncResult> finished = new AtomicReference<>();
            ISyncAdapter sync = ISyncAdapter.Stub.asInterface(binder);
            // The system uid is set only around startSync; the finally restores the process uid
            // even if startSync throws.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            try {
                sync.startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        finished.set(result);
                    }
                }, VtalkieModel.SYNC_CONTENT_AUTHORITY, VtalkieModel.getInstance().createSyncAccount(),
                        new Bundle());
            } finally {
                ShadowBinder.setCallingUid(Process.myUid());
            }
            // The main looper keeps running while the sync works; the result is whatever
            // onFinished reported.
            waitUntil("the sync to finish", () -> finished.get() != null);
            return finished.get();
        } catch (ReflectiveOperationException | RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /** The device's cameras: a back one (id 0) and a front one (id 1), each with a 480p camcorder profile. */
    public static void addCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The back camera gets id 0 and orientation 90, the front camera id 1 and 270; both
            // get the same 480p profile.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(3,
                    CamcorderProfile.QUALITY_480P, 2, 2, 1500000, 30, 640, 480, 3, 96000, 44100, 1));
        }
        // Sets FEATURE_CAMERA, so CameraUtils.checkCameraHardware answers true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** A small MP4 as a camera's recorder writes one: file type, media data, and the movie header with its length. */
    public static byte[] mp4(int millis) {
        // Boxes of 20, 40 and 8 + 108 bytes make 176 bytes. ByteBuffer writes big-endian, as MP4
        // box fields are, and allocate leaves every unwritten byte zero.
        ByteBuffer mp4 = ByteBuffer.allocate(20 + 40 + 8 + 108);
        // ftyp: size, type, major brand isom, minor version 0 and one compatible brand.
        mp4.putInt(20).put(ascii("ftypisom")).putInt(0).put(ascii("isom"));
        // mdat holds 32 zero bytes of media data.
        mp4.putInt(40).put(ascii("mdat")).put(new byte[32]);
        // moov's size covers its own 8-byte header plus the mvhd box inside it.
        mp4.putInt(8 + 108).put(ascii("moov"));
        // mvhd: version and flags 0, creation and modification times 0, then timescale 1000, so
        // the duration field counts milliseconds; the rest of its 108 bytes stay zero.
        mp4.putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(millis)
                .putInt(0x00010000).putShort((short) 0x0100);
        return mp4.array();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    // ---- pieces more than one test class uses

    /** The account's user id, as the API takes it. */
    public static String id(JsonNode account) {
        // asText gives the id as text even when the server sends it as a number.
        return account.get("user").get("id").asText();
    }

    /** The account's user, as the app reads it. */
    public static User user(JsonNode account) {
        try {
            // The user node is written back to JSON and read into User, so the app's own Jackson
            // mapping applies.
            return MAPPER.readValue(account.get("user").toString(), User.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A call to the API server as the account, from another client; asserts it went through and gives its data. */
    public static JsonNode call(JsonNode account, String path, String... pairs) {
        // sid goes first, then the given pairs; e.g. call(acc, "p", "x", "1") sends sid=...&x=1&.
        String[] all = new String[pairs.length + 2];
        all[0] = "sid";
        all[1] = account.get("sid").asText();
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        JsonNode reply = api(path, all);
        // Only resultCode 0 passes; the returned data is null when the reply has no data field.
        assertEquals(reply.toString(), 0, reply.get("resultCode").asInt());
        return reply.get("data");
    }

    /** MainActivity of the account, signed in, resumed on the tab (0 chats, 1 contacts, 2 my profile). */
    public static ActivityController<MainActivity> mainOn(JsonNode account, int tab) {
        // Sign-in comes first, so the activity starts with a session. The idle after select runs
        // the tab's fragment transaction.
        signIn(account);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().getActionBar().getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Ends the screens a test opened, those not ended yet: Robolectric makes a new application for each test but keeps
     * the singletons, and a screen left open would stay on the app's event bus for the next test.
     */
    public static void close(List<? extends ActivityController<?>> opened) {
        for (ActivityController<?> controller : opened) {
            // Screens that are already destroyed are skipped; the rest go through pause, stop and
            // destroy in lifecycle order.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** All text that the view shows, e.g. a Crouton's message in a dialog's frame. */
    public static String shown(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }
}
