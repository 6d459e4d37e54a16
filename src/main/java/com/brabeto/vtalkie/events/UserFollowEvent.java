package com.brabeto.vtalkie.events;

/**
 * Handle by the {@link com.brabeto.vtalkie.model.Invalidation}
 *
 * Release intent to invalidate contacts list when some user is followed
 */
public class UserFollowEvent {
}
