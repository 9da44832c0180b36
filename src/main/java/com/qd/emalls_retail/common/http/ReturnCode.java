/*
 * Holds the code "000000" that checkReturn and checkTradeReturn treat as success.
 */
package com.qd.emalls_retail.common.http;

public class ReturnCode {

    /** 请求成功 */
    public final static String RETURN_SUCCESS = "000000";
}
