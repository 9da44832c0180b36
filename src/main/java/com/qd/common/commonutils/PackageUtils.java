/*
 * Reports the default locale's language and the app's package name and version name.
 */
package com.qd.common.commonutils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * 应用包与系统语言信息
 */
public class PackageUtils {

	private static String language() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isZhLanguageSystem() {
		// Case-insensitive match on the language code only, so any region variant of the locale
		// still counts.
		return "zh".equalsIgnoreCase(language());
	}

	public static boolean isEnLanguageSystem() {
		return "en".equalsIgnoreCase(language());
	}

	public static boolean isFRLanguageSystem() {
		return "fr".equalsIgnoreCase(language());
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An unknown package yields an empty string instead of an exception.
			return "";
		}
	}
}
