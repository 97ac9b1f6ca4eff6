package com.beldara.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.beldara.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String GAMEANALYTICS_GAME_KEY = "YOUR_GAMEANALYTICS_GAME_KEY";
    public static final String GAMEANALYTICS_SECRET_KEY = "YOUR_GAMEANALYTICS_SECRET_KEY";
    public static final String RUSTORE_PUSH_PROJECT_ID = "YOUR_RUSTORE_PUSH_PROJECT_ID";
    public static final int VERSION_CODE = 110;
    public static final String VERSION_NAME = "0.1.0-release";
    public static final boolean GOOGLE_PLAY_UPDATES = false;
    public static final boolean RUSTORE_UPDATES = false;
    public static final boolean SELF_UPDATE = true;
}
