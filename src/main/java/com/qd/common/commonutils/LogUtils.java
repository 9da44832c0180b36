/*
 * Writes debug, info and error log lines under one fixed tag. The two-argument debug and error
 * forms put the caller's tag before the message with a colon, and String.valueOf turns a null
 * message into "null".
 */
package com.qd.common.commonutils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

	private static final String TAG = "QDLog";

	public static void logd(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void logd(String tag, String msg) {
		Log.d(TAG, tag + ":" + msg);
	}

	public static void logi(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void loge(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void loge(String tag, String msg) {
		Log.e(TAG, tag + ":" + msg);
	}
}
