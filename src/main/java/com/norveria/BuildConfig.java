package com.norveria;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.infernogames.DBKOInferno";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2232;
    public static final String VERSION_NAME = "3.2.2232";
    public static final String API_URL = "https://api.gameclient.example";
}
