package com.brabeto.vtalkie.events;

/**
 * Handle by the {@link com.brabeto.vtalkie.model.Invalidation}
 *
 * Release intent to update title of some chat
 */
public class ChatTitleUpdateEvent {
}
