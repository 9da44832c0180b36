/*
 * Reads and writes strings and ints in the private preference file named config, opening it on
 * each call through sp.
 */
package com.qd.common.commonutils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取
 */
public class SPUtils {

	private static final String SP_NAME = "config";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static void setSharedStringData(Context context, String key, String value) {
		// apply updates memory at once and writes to disk in the background.
		sp(context).edit().putString(key, value).apply();
	}

	public static String getSharedStringData(Context context, String key) {
		// Absent keys read as an empty string here and as 0 in getSharedIntData.
		return sp(context).getString(key, "");
	}

	public static void setSharedIntData(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).apply();
	}

	public static int getSharedIntData(Context context, String key) {
		return sp(context).getInt(key, 0);
	}
}
