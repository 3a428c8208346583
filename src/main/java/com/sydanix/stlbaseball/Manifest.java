/*
 * Holds the app's custom C2D_MESSAGE permission string as a compile-time constant.
 */
package com.sydanix.stlbaseball;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sydanix.stlbaseball.permission.C2D_MESSAGE";
    }
}
