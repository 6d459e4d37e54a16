// Stand-in for the sign-in service SDK's SessionLoginBehavior: how the login is shown. The Session
// stand-in only keeps it in the open request.
package com.facebook;

public enum SessionLoginBehavior {
    /**
     * Only SSO_WITH_FALLBACK; the SDK also has SSO_ONLY and SUPPRESS_SSO.
     */
    SSO_WITH_FALLBACK
}
