package com.gameanalytics.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the GameAnalytics SDK (not served here): it sends nothing and writes each design
 * event to logcat under the tag GameAnalytics, once initialize has been given the game keys.
 */
public final class GameAnalytics {
    public static final String TAG = "GameAnalytics";
    private static String gameKey;

    private GameAnalytics() {
    }

    public static void initialize(Context context, String gameKey, String secretKey) {
        GameAnalytics.gameKey = gameKey;
        Log.i(TAG, "initialize " + context.getPackageName() + " key=" + gameKey);
    }

    public static void addDesignEvent(String eventId) {
        if (gameKey == null) {
            Log.w(TAG, "dropped before initialize: " + eventId);
            return;
        }
        Log.i(TAG, "design " + eventId);
    }
}
