package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK, which is not rebuilt here: it only logs
 * what the app hands it and reaches no server.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void openActivityDurationTrack(boolean enable) {
        Log.i(TAG, "openActivityDurationTrack: " + enable);
    }

    public static void updateOnlineConfig(Context context) {
        Log.i(TAG, "updateOnlineConfig: " + context.getPackageName());
    }
}
