/*
 * Bit flags for a user's relation status, with checks on them and a lookup of the other
 * participant in a user list.
 */
package com.brabeto.vtalkie.utils;

import com.brabeto.vtalkie.model.vo.User;

import java.util.List;

public class UserUtils {

    public static final int NOT_FRIEND = 0;
    public static final int FRIEND = (1 << 0);
    public static final int PENDING_FRIEND = (1 << 1);
    public static final int CURRENT_USER = (1 << 2);

    /**
     * Returns the first user whose id differs from the current user's, or null when the list holds
     * no such user.
     */
    public static User getCompanion(List<User> users, User currentUser) {
        for (User user : users) {
            if (user.id != currentUser.id) {
                return user;
            }
        }
        return null;
    }

    public static boolean isFriend(int status) {
        // True when any of the three bits is set; for example PENDING_FRIEND (2) gives true and
        // NOT_FRIEND (0) gives false.
        return (status & (UserUtils.CURRENT_USER | UserUtils.PENDING_FRIEND | UserUtils.FRIEND)) != 0;
    }
}
