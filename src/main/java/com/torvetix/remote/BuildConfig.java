package com.torvetix.remote;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torvetix.remote";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Torvetix";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.5";
}
