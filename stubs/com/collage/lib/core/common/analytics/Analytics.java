package com.collage.lib.core.common.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: an event is only written to the log (tag Analytics).
 */
public class Analytics {

    public static void logEvent(Context context, String name, String value) {
        Log.i("Analytics", name + ": " + value);
    }
}
