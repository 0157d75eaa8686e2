package com.example;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.aistudio.redclubs.kmvtzq";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 62;
    public static final String VERSION_NAME = "6.2";
}
