package com.sysarex.gonnago;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
