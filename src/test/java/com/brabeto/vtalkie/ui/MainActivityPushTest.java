/*
 * Checks that main subscribes the device for pushes on start and that the token it keeps matches
 * the SUBSCRIBE line the server prints for the user. Each open builds and sets up a fresh
 * MainActivity; every controller is kept and closed after the test. A second open with the same
 * app version must neither change the kept token nor print a new line, while a raised versionCode
 * must bring a different token. A failed subscription must leave the token empty, so that the next
 * open subscribes again.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.ApiServer;

/**
 * The main screen's part in pushes: it subscribes the device for them (its chats tab following them is in
 * ChatsFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPushTest {

    /**
     * Every main opened is kept here so tearDown can close all of them, however many a test opens.
     */
    private final List<ActivityController<MainActivity>> mOpened = new ArrayList<>();
    private JsonNode mAnn;

    @Before
    public void setUp() {
        Host.start();
        Host.keepPrinted();
        mAnn = Host.newAccount("Ann", "secret1");
        Host.signIn(mAnn);
    }

    @After
    public void tearDown() {
        Host.close(mOpened);
    }

    @Test
    public void subscribesForPushesOncePerAppVersion() throws InterruptedException {
        // The group captures the token on a line that holds exactly SUBSCRIBE, this user's id and
        // the token.
        String subscribed = "^SUBSCRIBE " + Host.id(mAnn) + " (.*)$";
        open();
        Host.waitUntil("the registration", () -> !VtalkieModel.getInstance().getGcmRegistrationId().isEmpty());
        String first = VtalkieModel.getInstance().getGcmRegistrationId();
        // The token the server printed must be the one the model kept.
        assertEquals(first, Host.printed(subscribed));

        open();
        // The second open may queue a registration task; waiting for the serial queue lets it run
        // first, so an unchanged token and the same printed line show that nothing was sent again.
        afterBackgroundTasks();
        assertEquals(first, VtalkieModel.getInstance().getGcmRegistrationId());
        assertEquals(first, Host.printed(subscribed));

        // What was printed so far goes: the new token's line is waited for.
        Host.keepPrinted();
        Application app = RuntimeEnvironment.getApplication();
        // Raising versionCode in the shadow's package info makes the next open see a new app
        // version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        open();
        Host.waitUntil("a new registration", () -> !VtalkieModel.getInstance().getGcmRegistrationId().isEmpty());
        String second = VtalkieModel.getInstance().getGcmRegistrationId();
        assertNotEquals(first, second);
        assertEquals(second, Host.printed(subscribed));
    }

    /** The server fails the subscription (HTTP 500): no token is kept, so the next start subscribes again. */
    @Test
    public void subscribesAgainAfterAServerError() throws InterruptedException {
        Object backend = ReflectionHelpers.getStaticField(ApiServer.class, "sBackend");
        ReflectionHelpers.setStaticField(ApiServer.class, "sBackend", null);
        try {
            open();
            afterBackgroundTasks();
        } finally {
            // Restoring in finally puts the backend back even if open throws, so later tests keep
            // a working server.
            ReflectionHelpers.setStaticField(ApiServer.class, "sBackend", backend);
        }
        // An empty id means the failed subscription left no token behind.
        assertEquals("", VtalkieModel.getInstance().getGcmRegistrationId());

        open();
        Host.waitUntil("the registration", () -> !VtalkieModel.getInstance().getGcmRegistrationId().isEmpty());
        assertEquals(VtalkieModel.getInstance().getGcmRegistrationId(),
                Host.printed("^SUBSCRIBE " + Host.id(mAnn) + " (.*)$"));
    }

    private MainActivity open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mOpened.add(controller);
        return controller.get();
    }

    /** Waits until the background tasks started so far have run: AsyncTask runs them one after another. */
    private static void afterBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in the order given, so this latch counts down only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // await gives up after 20 seconds without failing; the assertions that follow catch a
        // queue that never drained.
        done.await(20, TimeUnit.SECONDS);
    }
}
