/*
 * Declares the app's custom JPush message permission name as a constant.
 */
package com.ralterex.etravel;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.ralterex.etravel.permission.JPUSH_MESSAGE";
    }
}
