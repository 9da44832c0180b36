package com.qd.emalls_retail.common.http;

import privador.sdk.api.msg.IntfTradeMsg;

/**
 * Like HttpCallBack, but for trade messages and with an int fail code.
 */
public interface HttpTradeCallBack {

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
