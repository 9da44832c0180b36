/*
 * Computes a bitwise CRC16 over a byte prefix and formats it as four hex digits through
 * GPMethods.Int2HexStr; len 0 gives "ffff".
 */
package com.cylalix.smartpos.tysmartposapi.utils;

/**
 * CRC16 校验（CCITT，多项式 0x1021，初值 0xFFFF）
 */
public class CRC16Util {

    /**
     * 计算前 len 个字节的CRC16，返回4位十六进制字符串
     */
    public static String getCrc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // Each byte enters the high 8 bits. Eight shift steps then fold in the polynomial
            // whenever bit 15 was set.
            crc ^= (data[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
                // Masking keeps crc within 16 bits after each shift, so Int2HexStr always gets at
                // most four digits.
                crc &= 0xFFFF;
            }
        }
        return GPMethods.Int2HexStr(crc, 4);
    }
}
