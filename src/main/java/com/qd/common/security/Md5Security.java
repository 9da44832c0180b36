/*
 * Computes a file's MD5 digest as lowercase hex by streaming the file through MessageDigest in 8
 * KB chunks.
 */
package com.qd.common.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class Md5Security {

	/**
	 * 文件的MD5（小写十六进制），文件不存在或读取失败返回null
	 */
	public static String CalFileMd5(File file) {
		// A null path, a missing file or a directory gives null, as do read failures below.
		if (file == null || !file.isFile()) {
			return null;
		}
		FileInputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking gives the unsigned byte and %02x pads it to two digits, so the 16-byte
				// digest becomes 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
