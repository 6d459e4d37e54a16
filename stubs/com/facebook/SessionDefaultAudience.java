// Stand-in for the sign-in service SDK's SessionDefaultAudience: who may see what the app posts.
// The Session stand-in only keeps it in the open request.
package com.facebook;

public enum SessionDefaultAudience {
    /**
     * Only FRIENDS; the SDK also has NONE, ONLY_ME and EVERYONE.
     */
    FRIENDS
}
