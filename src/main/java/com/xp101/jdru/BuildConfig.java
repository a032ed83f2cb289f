package com.xp101.jdru;

/** Generated Gradle build identity. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.xp101.jdru";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "GPlayDis";
    public static final int VERSION_CODE = 2139;
    public static final String VERSION_NAME = "2.56.6";
}
