package com.selsatia.dmr.radio.cj1;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.selsatia.dmr.radio.cj1";
    public static final String BUILD_TYPE = "release";
    public static final boolean ARC4_LAB_BUILD = false;
}
