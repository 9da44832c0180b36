/*
 * Builds random digit strings by filling a byte array from SecureRandom and mapping each byte to
 * one digit character.
 */
package com.qd.common.commonutils;

import java.security.SecureRandom;

public class SecureRandomUtil {
    /** 默认序号长度 */
    protected static int LENGTH = 6;

    /** 返回默认长度的纯数字随机序号 */
    public static String serial() {
        byte[] buffer = new byte[LENGTH];
        SecureRandom random = new SecureRandom();
        random.nextBytes(buffer);
        return str(buffer);
    }

    /**
     * 返回指定长度的纯数字随机序号
     *
     * @param length
     *            指定长度
     */
    public static String serial(int length) {
        byte[] buffer = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(buffer);
        return str(buffer);
    }

    /**
     * 将字节转换为数字串
     *
     * @param buffer
     */
    protected static String str(byte[] buffer) {
        // Index 0 maps to '1' and index 9 to '0', so byte 25 gives index 5 and the character '6'.
        char[] numbers = "1234567890".toCharArray();
        char[] text = new char[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            // 将随机字节映射为0~9之间的数字字符
            int index = buffer[i] % numbers.length;
            // Java's % keeps the sign of the byte, so -7 % 10 is -7; adding 10 gives index 3,
            // which maps to '4'.
            if (index < 0) {
                index += numbers.length;
            }
            text[i] = numbers[index];
        }
        return new String(text);
    }
}
