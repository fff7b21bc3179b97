package com.telveto.android.slideout;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02008d;
    }
    public static final class id {
        public static final int slidedout_cover=0x7f07010c;
        public static final int slideout_placeholder=0x7f07010b;
    }
    public static final class layout {
        public static final int slideout=0x7f030051;
    }
    public static final class string {
        public static final int app_name=0x7f080016;
        public static final int hello=0x7f080015;
    }
}
