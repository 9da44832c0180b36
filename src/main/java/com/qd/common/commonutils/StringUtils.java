/*
 * Checks for null or empty strings and truncates strings to a maximum length.
 */
package com.qd.common.commonutils;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 截取字符串，超过len时只保留前len位
	 */
	public static String subStrByStrAndLen(String str, int len) {
		// Null or short input comes back unchanged; "abcdef" with len 3 becomes "abc".
		if (str == null || str.length() <= len) {
			return str;
		}
		return str.substring(0, len);
	}
}
