/*
 * Declares this package's C2D_MESSAGE permission name as a constant.
 */
package com.dradaro.android.nearchat;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.dradaro.android.nearchat.permission.C2D_MESSAGE";
    }
}
