/*
 * Two-digit string codes for how a card was read: magnetic stripe, contact chip or contactless.
 */
package com.qd.qdcode.deivce.constants;

public class CardTypes {

    /**
     * 磁条卡
     */
    public static final String CARD_TYPE_MAGNETIC = "00";
    /**
     * IC卡
     */
    public static final String CARD_TYPE_IC = "01";
    /**
     * 感应卡
     */
    public static final String CARD_TYPE_NFC = "02";
}
