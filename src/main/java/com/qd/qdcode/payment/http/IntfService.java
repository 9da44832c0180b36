/*
 * Holds the service name used for trade interface calls.
 */
package com.qd.qdcode.payment.http;

public class IntfService {
    /**
     * 交易
     */
    public final static String TRADE = "interface-trade.intfApiTrade";


}
