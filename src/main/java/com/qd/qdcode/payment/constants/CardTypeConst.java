/*
 * Two-character string codes for the card type: magnetic stripe "00", chip "01", contactless "02".
 */
package com.qd.qdcode.payment.constants;

public class CardTypeConst {

    /**
     * 磁条卡
     */
    public final static String MAGNETIC_CARD="00";

    /**
     * IC卡
     */
    public final static String IC_CARD="01";

    /**
     * 非接卡
     */
    public final static String RF_CARD="02";

}
