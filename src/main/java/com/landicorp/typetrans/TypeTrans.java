package com.landicorp.typetrans;

/**
 * TypeTrans:类型转换
 */
public class TypeTrans {

    /**
     * Upper-case digits, so the output is always upper case.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * byte数组转为十六进制字符串，如 {0x1A, 0x02} 得到 "1A02"；null 得到 ""
     */
    public static String byte2HexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The shift sign-extends negative bytes, and & 0x0F removes the extra bits. For
            // example, (byte) 0xA5 gives 'A' then '5'.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
