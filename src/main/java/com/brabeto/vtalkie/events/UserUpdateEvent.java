package com.brabeto.vtalkie.events;

import com.brabeto.vtalkie.model.vo.User;

/**
 * Release intent to update user data
 */
public class UserUpdateEvent {

    /** User was updated */
    private User mUser;
    /** Updated field */
    private int mField;

    /**
     * Constructor
     * @param user - updated user
     * @param field - updated field
     */
    public UserUpdateEvent(User user, int field) {
        // The field code is a plain int; VtalkieModel sends User.AVATAR_URL when the avatar url changes.
        this.mUser = user;
        // No check is made that user is non-null or that field is a known code.
        this.mField = field;
    }

    /**
     * Getter for updated field
     * @return updated field
     */
    public int getField() {
        return mField;
    }

    /**
     * Getter for updated user
     * @return updated user
     */
    public User getUser() {
        return mUser;
    }

}
