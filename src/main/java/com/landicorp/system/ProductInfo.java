/*
 * Static getters for Build fields and for the pixel size from the given Context's resource
 * DisplayMetrics.
 */
package com.landicorp.system;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 产品信息：型号、品牌、厂商、SDK版本与屏幕尺寸
 */
public class ProductInfo {

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * @return SDK版本号，如 "22"
	 */
	public static String getSDKVersion() {
		// SDK_INT is converted to its decimal string.
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * @return 屏幕宽度（像素）
	 */
	public static int getSrcWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * @return 屏幕高度（像素）
	 */
	public static int getSrcHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}
}
