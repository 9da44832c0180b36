/*
 * Wraps android.util.Log behind one static minimum level shared by every caller. Each method logs
 * only when that level is at or below its own priority.
 */
package com.cylalix.smartpos.tysmartposapi.utils;

import android.util.Log;

/**
 * SDK日志，按级别过滤（级别同 android.util.Log：2 VERBOSE … 6 ERROR）
 */
public class TYLog {

    /**
     * Defaults to DEBUG, so d, i, w and e all log until setLogLevel raises the level.
     */
    private static int sLevel = Log.DEBUG;

    public static void setLogLevel(int level) {
        sLevel = level;
    }

    public static void d(String tag, String msg) {
        if (sLevel <= Log.DEBUG) {
            // String.valueOf turns a null msg into the text "null" before it reaches Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (sLevel <= Log.INFO) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sLevel <= Log.WARN) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (sLevel <= Log.ERROR) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
