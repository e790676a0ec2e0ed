/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.tallanor.starlink;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.tallanor.starlink.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="com.tallanor.starlink.permission.MAPS_RECEIVE";
    }
}
