/*
 * Holds one process-wide Otto bus: dispatch posts an event to every object registered on it, and
 * getInstance exposes the bus for registering.
 */
package com.brabeto.vtalkie.events;

import com.squareup.otto.Bus;

/**
 * Message bus.
 */
public class EventDispatcher {

    private static final boolean DEBUG = false;
    private static final String TAG = EventDispatcher.class.getSimpleName();

    private static final Bus mBus = new Bus();

    private EventDispatcher() {
    }

    public static void dispatch(Object event) {
        mBus.post(event);
    }

    public static Bus getInstance() {
        return mBus;
    }

}
