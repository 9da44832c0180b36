/*
 * Result callback for a trade: success with the trade message, or failure with a code and
 * description.
 */
package com.qd.qdcode.payment.http;

import privador.sdk.api.msg.IntfTradeMsg;

public interface TradeCallBack {

    void success(IntfTradeMsg msg);

    void fail(String code, String description);
}
