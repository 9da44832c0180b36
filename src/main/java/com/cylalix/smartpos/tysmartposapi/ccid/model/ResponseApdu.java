/*
 * Read-only view over a raw card reply whose last two bytes are the status word; a null or shorter
 * array gives status -1 and empty data.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.model;

import java.util.Arrays;

/**
 * 响应APDU：数据 + SW1 SW2，允许传入 null（视为无响应）
 */
public class ResponseApdu {

    private final byte[] apdu;

    public ResponseApdu(byte[] apdu) {
        this.apdu = apdu;
    }

    /**
     * 状态字，无响应或长度不足时返回 -1
     */
    public int getSwValue() {
        if (apdu == null || apdu.length < 2) {
            return -1;
        }
        // Masking with 0xFF stops sign extension, so trailing bytes 90 00 give 0x9000 rather than
        // a negative int.
        return ((apdu[apdu.length - 2] & 0xFF) << 8) | (apdu[apdu.length - 1] & 0xFF);
    }

    public boolean isSuccess() {
        return getSwValue() == 0x9000;
    }

    /**
     * 去掉状态字后的数据
     */
    public byte[] getData() {
        if (apdu == null || apdu.length < 2) {
            return new byte[0];
        }
        return Arrays.copyOf(apdu, apdu.length - 2);
    }
}
