/*
 * Card read result codes. Success is a string, while cancel, timeout and failure are integers in
 * the 7000 range.
 */
package com.qd.qdcode.deivce.constants;

public class CardTradeState {
    /**
     * 读卡成功
     */
    public static final String READ_SUCCESS = "9000";

    /**
     * 读卡取消
     */
    public static final int READ_CARD_CANCEL = 7001;
    /**
     * 读卡超时
     */
    public static final int READ_CARD_TIMEOUT = 7002;

    /**
     * 读卡失败 包含读磁条卡失败，读IC卡失败，读NFC卡失败
     */
    public static final int READ_CARD_FAIL = 7003;
}
