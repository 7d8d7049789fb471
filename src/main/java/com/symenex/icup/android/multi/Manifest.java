/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.symenex.icup.android.multi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.symenex.icup.android.permission.C2D_MESSAGE";
    }
}
