// Stand-in for the MPOS reader vendor's SDK utilities (com.landicorp.mpos.util): hex and byte conversion.
package com.landicorp.mpos.util;

public class ByteUtils {

	/** "0A1b" gives 0A 1B; an odd length or a non-hex character is refused. */
	public static byte[] hexString2ByteArray(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex.length());
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** Upper-case hex of the bytes. */
	public static String byteArray2HexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
