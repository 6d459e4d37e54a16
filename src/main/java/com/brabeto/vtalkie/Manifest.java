package com.brabeto.vtalkie;

/**
 * The class keeps references on defined manifest resources
 */
public final class Manifest {

    public static final class permission {
        /**
         * Must match the permission name declared in the app manifest, or components checking it
         * will not match.
         */
        public static final String C2D_MESSAGE = "com.brabeto.vtalkie.permission.C2D_MESSAGE";
    }
}
