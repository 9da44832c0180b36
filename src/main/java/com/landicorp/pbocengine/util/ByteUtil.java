/*
 * Static conversions between bytes and uppercase hex text, and between bytes and GBK or ASCII
 * text. Null input gives "" or an empty array for the hex methods, and null for the text methods.
 */
package com.landicorp.pbocengine.util;

import java.nio.charset.Charset;

/**
 * 字节与十六进制、GBK 文本之间的转换
 */
public final class ByteUtil {
    private static final Charset GBK = Charset.forName("GBK");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtil() {
    }

    /** 大写十六进制；null 返回 "" */
    public static String bytes2HexString(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift removes sign extension: byte 0xA5 is -91, >> 4 gives -6, and
            // & 0x0F gives 10, so the output is 'A' and then '5'.
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** 奇数长度在末尾补 '0'；null 返回空数组 */
    public static byte[] hexString2Bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            // Example: "ABC" becomes "ABC0", giving the bytes AB C0.
            hex = hex + "0";
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Non-hex characters throw IllegalArgumentException, which UPCardReader turns into
            // error 4.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] toGBK(String text) {
        return text == null ? null : text.getBytes(GBK);
    }

    public static String fromGBK(byte[] data) {
        return data == null ? null : new String(data, GBK);
    }

    /** ASCII 文本（商户号、终端号） */
    public static String fromBytes(byte[] data) {
        return data == null ? null : new String(data, Charset.forName("US-ASCII"));
    }
}
