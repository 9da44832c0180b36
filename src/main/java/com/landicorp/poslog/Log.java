/*
 * Each of the five static methods passes its tag and message unchanged to the android.util.Log
 * method of the same level. Callers log through this one class instead of the platform API.
 */
package com.landicorp.poslog;

/**
 * Log:测试库统一的日志输出，转到 android.util.Log
 */
public class Log {

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
