package com.qd.emalls_retail.common.http;

import privador.sdk.api.msg.IntfTradeMsg;

/**
 * Has the same methods as HttpTradeCallBack, but the two types are not interchangeable.
 */
public interface TradeCallBack {

    /**
     * @param msg 返回对象
     */
    void success(IntfTradeMsg msg);


    /**
     *
     * @param code  返回码
     * @param desc
     */
    void fail(int code , String desc);
}
