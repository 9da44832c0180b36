/*
 * Holds the six-zero return code that marks a successful interface response.
 */
package com.qd.qdcode.payment.http;

public class ReturnCode {

    /**
     * 接口响应返回码
     */
    public static final String RETURN_SUCCESS = "000000"; // 接口返回--交易成功

}
