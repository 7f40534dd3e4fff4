package de.priritor.yf_androie;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.priritor.yf_androie";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "20210106-01";
    public static final int VERSION_CODE = 2021010601;
}
