package com.brabeto.vtalkie.events;

/**
 * Handle by the {@link com.brabeto.vtalkie.model.Invalidation}
 *
 * Release intent to invalidate list of chats when some chat is created
 */
public class ChatCreateEvent {
}
