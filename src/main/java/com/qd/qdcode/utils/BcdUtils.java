/*
 * Turns digit strings or byte arrays into packed BCD byte arrays, relying on SecurityUtil for hex
 * conversion.
 */
package com.qd.qdcode.utils;

import java.io.ByteArrayOutputStream;

/**
 * BCD码化通用工具类
 **/
public abstract class BcdUtils {

    /**
     * 将字符码化为BCD码
     **/
    public static byte[] encodeBcd(String src) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        char chars[] = src.toCharArray();
        for (char ch : chars) {
            // Each character is prefixed with "0" and decoded separately, so every input character
            // produces its own output.
            stream.write(SecurityUtil.hexDecode("0" + ch));
        }
        return stream.toByteArray();
    }


    /**
     * 将字符码化为BCD，奇数长度时右补0
     */
    public static byte[] encodeBcdCompress(String src) throws Exception {
        // Odd lengths get a "0" appended on the right, e.g. "123" becomes "1230", so the hex
        // decode always sees whole pairs.
        return SecurityUtil.hexDecode(src.length() % 2 != 0 ? src.concat("0") : src);
    }

    /**
     * 将ASCII码压缩为HEX
     */
    public static byte[] encodeBcdCompress(byte[] src) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(src);
        if (src.length % 2 != 0) {
            stream.write(0);
        }
        byte[] newByte = stream.toByteArray();
        String result = "";
        for (int i = 0; i < newByte.length - 1; i += 2) {
            byte[] b = {0};
            // Packs two bytes into one: raw values 0x01 and 0x02 give (0x01 << 4) | 0x02 = 0x12.
            // The cast keeps only the low 8 bits.
            b[0] = (byte) (newByte[i] << 4 | newByte[i + 1]);
            result += SecurityUtil.hexEncode(b);
        }
        // Drops the padded input so that the stream returns only the packed bytes.
        stream.reset();                                //清空流，屏蔽前面的改变
        stream.write(SecurityUtil.hexDecode(result));  //写入压缩后的ASCII串
        return stream.toByteArray();
    }
}
