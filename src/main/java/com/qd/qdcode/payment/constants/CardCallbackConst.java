/*
 * Holds the card callback result code that signals a successful payment.
 */
package com.qd.qdcode.payment.constants;

public class CardCallbackConst {

    /**
     * 支付成功
     */
    public final static String SUCCESS = "9000";
}
