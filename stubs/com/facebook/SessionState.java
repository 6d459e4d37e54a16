// Stand-in for the sign-in service SDK's SessionState: the states the Session stand-in goes
// through (made, opened, closed).
package com.facebook;

public enum SessionState {
    /**
     * The SDK has more states, such as OPENING and CLOSED_LOGIN_FAILED.
     */
    CREATED,
    OPENED,
    CLOSED
}
