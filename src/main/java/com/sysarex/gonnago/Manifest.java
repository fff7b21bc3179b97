/*
 * Holds the app's custom permission names as string constants, for cloud messaging and for maps
 * receive.
 */
package com.sysarex.gonnago;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sysarex.gonnago.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.sysarex.gonnago.permission.MAPS_RECEIVE";
    }
}
