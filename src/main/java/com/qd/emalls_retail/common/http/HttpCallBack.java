package com.qd.emalls_retail.common.http;

import privador.sdk.api.msg.IntfBusiMsg;

/**
 * HttpUtil calls these from the task it gives the thread pool, not from the caller's thread.
 */
public interface HttpCallBack {

    /**
     * @param msg 返回对象
     */
    void success(IntfBusiMsg msg);


    /**
     *
     * @param code  返回码
     * @param desc
     */
    void fail(String code , String desc);
}
