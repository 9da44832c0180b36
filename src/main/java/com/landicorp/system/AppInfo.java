/*
 * Reads the app label through PackageManager and delegates the version lookup to SystemLib, both
 * using the Context given at construction.
 */
package com.landicorp.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 当前应用的名称与版本
 */
public class AppInfo {
	private Context context;

	public AppInfo(Context context) {
		this.context = context;
	}

	/**
	 * @return 应用名称（桌面显示的标签）
	 */
	public String getAppName() {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo info = context.getApplicationInfo();
		// The label comes from the app's ApplicationInfo and may be a resource string or a
		// literal, so it is turned into a String here.
		return pm.getApplicationLabel(info).toString();
	}

	/**
	 * @return 应用版本名
	 */
	public String getAppVersion() {
		return SystemLib.getAppVersion(context);
	}
}
