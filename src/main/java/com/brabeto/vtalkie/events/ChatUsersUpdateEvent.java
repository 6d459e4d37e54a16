package com.brabeto.vtalkie.events;

/**
 * Handle by the {@link com.brabeto.vtalkie.model.Invalidation}
 *
 * Release intent to update list of users of some group chat
 */
public class ChatUsersUpdateEvent {
}
