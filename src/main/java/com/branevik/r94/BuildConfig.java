package com.branevik.r94;

public final class BuildConfig
{
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.branevik.r94";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "modern";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "2.0.7";
}
