/*
 * Holds the default file name under which the update APK is stored.
 */
package com.qd.emalls_retail.common.update;

public class UpdateConst {

	/**
	 * 文件名
	 */
	public static final String fileName = "update.apk";

}
