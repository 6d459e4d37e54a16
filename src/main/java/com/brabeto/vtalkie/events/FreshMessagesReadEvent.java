package com.brabeto.vtalkie.events;

/**
 * Handle by the {@link com.brabeto.vtalkie.model.Invalidation}
 *
 * Release intent to invalidate list of chats when user read fresh messages of any chat
 */
public class FreshMessagesReadEvent {
}
