/*
 * Hex-encodes bytes with SecurityUtil.hexEncode and upper-cases the result only when toLowerCase
 * is false.
 */
package com.qd.qdcode.utils;

/**
 * 字节数组工具类
 */
public class BytesUtil {

	/**
	 * 字节数组转16进制字符串
	 * @param toLowerCase true小写，false大写
	 */
	public static String encodeHexString(byte[] data, boolean toLowerCase) {
		String hex = SecurityUtil.hexEncode(data);
		return toLowerCase ? hex : hex.toUpperCase();
	}
}
