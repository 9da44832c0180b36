/*
 * Stores and reads string test settings in a private SharedPreferences file named by NAME;
 * putString uses commit, so the write is finished before it returns.
 */
package com.landicorp.file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 测试参数的保存与读取
 */
public class TestPreference {
	private static final String NAME = "landi_test_preference";
	private SharedPreferences preferences;

	public TestPreference(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
