// Stand-in for the uni-app host's logger: writes to the Android log.
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        Log.d("Logger", msg);
    }
}
