// Stand-in for TalkingData's game analytics SDK: nothing is sent, each report is logged under
// the tag "TalkingData".
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TalkingDataGA {
    public static final String TAG = "TalkingData";

    public static void init(Context context, String appId, String channel) {
        Log.i(TAG, "init " + appId + " " + channel + " " + context.getPackageName());
    }

    public static void onEvent(String eventId, Map<String, Object> parameters) {
        Log.i(TAG, "onEvent " + eventId + " " + parameters);
    }
}
