package com.brabeto.vtalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.RoboService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * What a device and the outside world give the app, set up for Robolectric: the stand-in API server on this machine,
 * the binder Android hands a SpiceManager for RoboService, the granted permissions, and ways to wait and to look.
 */
public final class Host {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static boolean sServerStarted;
    private static int sCount;

    private Host() {
    }

    /** Starts the stand-in API server once, binds RoboService for the app's SpiceManagers and grants permissions. */
    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        if (!sServerStarted) {
            try {
                server.ApiServer.start(Uri.parse(app.getString(R.string.http_api_uri)).getPort());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            sServerStarted = true;
        }
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RoboService service = Robolectric.setupService(RoboService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RoboService.class),
                service.onBind(new Intent(app, RoboService.class)));
    }

    /** Runs the main looper until the condition holds, while requests run on their own threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One call to the API server, as another client would make it; pairs are name, value, name, value... */
    public static JsonNode api(String path, String... pairs) {
        StringBuilder url = new StringBuilder(RuntimeEnvironment.getApplication().getString(R.string.http_api_uri))
                .append('/').append(path).append('?');
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                url.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8")).append('&');
            }
            try (InputStream in = new URL(url.toString()).openStream()) {
                return MAPPER.readTree(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes an account on the server; returns its auth data (sid, expirationDate, user) and its email as login. */
    public static JsonNode newAccount(String name, String password) {
        String email = name.toLowerCase() + (++sCount) + System.nanoTime() + "@mail.example";
        JsonNode reply = api("signup/signup", "name", name, "surname", "Tester", "email", email, "password", password);
        assertEquals(reply.toString(), 0, reply.get("resultCode").asInt());
        return ((ObjectNode) reply.get("data")).put("login", email);
    }

    /** Signs the app in as the account, as a finished sign-in leaves it. */
    public static User signIn(JsonNode auth) {
        try {
            User user = MAPPER.readValue(auth.get("user").toString(), User.class);
            VtalkieModel.getInstance().setSession(auth.get("sid").asText(), auth.get("expirationDate").asText(), user);
            return user;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The activity that the given one started last, created and resumed as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** All text that the window shows, e.g. to find a Crouton's message. */
    public static String shown(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static java.io.ByteArrayOutputStream sPrinted;

    /** From now on keeps a copy of stdout, where the server's SMS, CALL and MAIL stand-ins print their codes. */
    public static void keepPrinted() {
        if (sPrinted == null) {
            java.io.ByteArrayOutputStream kept = new java.io.ByteArrayOutputStream();
            System.setOut(new java.io.PrintStream(new java.io.FilterOutputStream(System.out) {
                @Override
                public void write(int b) throws java.io.IOException {
                    out.write(b);
                    kept.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws java.io.IOException {
                    out.write(b, off, len);
                    kept.write(b, off, len);
                }
            }, true));
            sPrinted = kept;
        }
    }

    /** Group 1 of the last kept stdout line that matches the regex, waited for while the main looper runs. */
    public static String printed(String regex) {
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.MULTILINE);
        String[] found = new String[1];
        waitUntil("a printed line like " + regex, () -> {
            java.util.regex.Matcher matcher = pattern.matcher(sPrinted.toString());
            while (matcher.find()) {
                found[0] = matcher.group(1);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
