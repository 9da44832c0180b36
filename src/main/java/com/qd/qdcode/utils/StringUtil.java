/*
 * Small string helpers for left zero-padding, repetition and the null-or-empty test.
 */
package com.qd.qdcode.utils;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 左补'0'至指定长度，已达到或超过该长度时原样返回
	 */
	public static String getLeftZeroNumString(String s, int width) {
		// For "12" and width 5, "0" is repeated three times, giving "00012"; a null s throws.
		return repeat("0", width - s.length()) + s;
	}

	/**
	 * 将s重复n次，n小于等于0时返回空串
	 */
	public static String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
