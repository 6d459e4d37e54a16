/*
 * Turns bus events into dirty flags that mark cached lists for reloading. Events from the Otto
 * EventDispatcher set bits in an in-memory int, which is lost on restart. A follow on greenrobot's
 * default EventBus sets a boolean in SharedPreferences, which persists. isInvalid reads a flag and
 * invalidate clears it. initiate must run before any String-keyed method, because the preferences
 * field is null until then.
 */
package com.brabeto.vtalkie.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.brabeto.vtalkie.events.ChatCreateEvent;
import com.brabeto.vtalkie.events.ChatTitleUpdateEvent;
import com.brabeto.vtalkie.events.ChatUsersUpdateEvent;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.events.FreshMessagesReadEvent;
import com.brabeto.vtalkie.events.MessageSendEvent;
import com.brabeto.vtalkie.events.UserFollowEvent;
import com.squareup.otto.Subscribe;

import de.greenrobot.event.EventBus;

/**
 * Invalidation model
 *
 * A part of system that manages invalidation intents
 */
public class Invalidation {

    private static final boolean DEBUG = false;
    private static final String TAG = Invalidation.class.getSimpleName();

    private static final Invalidation mInstance = new Invalidation();

    private SharedPreferences mInvalidationPreferences;

    /**
     * Single-bit masks that may be OR-ed together: MESSAGES is 2, GROUP_CHATS 4, GROUP_CHAT_TITLE
     * 8, GROUP_CHAT_MEMBERS 16.
     */
    public static final int GROUP_CHATS = 1 << 2;
    public static final int GROUP_CHAT_MEMBERS = 1 << 4;
    public static final int GROUP_CHAT_TITLE = 1 << 3;
    public static final int MESSAGES = 1 << 1;

    private int mFields;

    private Invalidation() {
        // Runs when the singleton is built at class load; a default Otto Bus accepts register
        // calls only on the main thread.
        EventDispatcher.getInstance().register(this);
    }

    public static Invalidation getInstance() {
        return mInstance;
    }

    public SharedPreferences getPreferences() {
        return mInvalidationPreferences;
    }


    public void initiate(Context applicationContext) {
        EventBus.getDefault().register(this);
        mInvalidationPreferences = applicationContext.getSharedPreferences(Tag.Preferences.INVALIDATION, Context.MODE_PRIVATE);
    }

    public void invalidate(int fields) {
        // Clears the given bits so isInvalid no longer reports them: after onChatTitleUpdate
        // leaves 12, invalidate(GROUP_CHAT_TITLE) leaves 12 & ~8 = 4.
        mFields &= ~fields;
    }

    public void invalidate(String field) {
        getPreferences().edit().putBoolean(field, false).apply();
    }

    public boolean isInvalid(int fields) {
        // True only if every requested bit is set: with 4 stored, isInvalid(GROUP_CHATS) is true
        // but isInvalid(GROUP_CHATS | GROUP_CHAT_TITLE) is false; a mask of 0 always gives true.
        return (mFields & fields) == fields;
    }

    public boolean isInvalid(String field) {
        // A key never written reads as false.
        return getPreferences().getBoolean(field, false);
    }

    private void setInvalidField(int fields) {
        mFields |= fields;
    }

    private void setInvalidField(String field) {
        getPreferences().edit().putBoolean(field, true).apply();
    }


    /* EVENT BUS */

    public void onEvent(UserFollowEvent e) {
        setInvalidField(Tag.Invalidate.CONTACTS);
    }


    /* EVENT DISPATCHER */

    @Subscribe
    public void onChatCreate(ChatCreateEvent e) {
        setInvalidField(Invalidation.GROUP_CHATS);
    }

    @Subscribe
    public void onChatTitleUpdate(ChatTitleUpdateEvent e) {
        setInvalidField(Invalidation.GROUP_CHATS | Invalidation.GROUP_CHAT_TITLE);
    }

    @Subscribe
    public void onChatUsersUpdate(ChatUsersUpdateEvent e) {
        setInvalidField(Invalidation.GROUP_CHATS | Invalidation.GROUP_CHAT_MEMBERS);
    }

    @Subscribe
    public void onFreshMessagesRead(FreshMessagesReadEvent e) {
        setInvalidField(Invalidation.GROUP_CHATS);
    }

    @Subscribe
    public void onMessageSend(MessageSendEvent e) {
        setInvalidField(Invalidation.MESSAGES);
    }

}
