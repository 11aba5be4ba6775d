package com.ixnoro.isparkle;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name string scoped to the com.ixnoro.isparkle package.
         */
        public static final String C2D_MESSAGE = "com.ixnoro.isparkle.permission.C2D_MESSAGE";
    }
}
