/*
 * Stand-in for the host app's analytics SDK, which the app ships and this library reaches by
 * reflection. It only logs each event it is handed, in one line under its own tag.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    static final String TAG = "MobclickAgent";

    static void onEventInternal(Context context, String eventId, Map<String, Object> spmParams,
            Map<String, Object> cuspParams, Map<String, Object> pendingParams) {
        Log.i(TAG, eventId + " " + spmParams + " " + cuspParams + " " + pendingParams);
    }
}
