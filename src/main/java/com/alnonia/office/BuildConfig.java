package com.alnonia.office;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.alnonia.office";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = false;
    public static final boolean DIRECT_DISTRIBUTION = true;
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "0.6.16";
}
