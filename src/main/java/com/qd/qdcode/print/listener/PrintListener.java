/*
 * Callback that reports a print job's outcome: success, or failure with a message and result code.
 */
package com.qd.qdcode.print.listener;

/**
 * @description 打印的结果的回调接口
 */
public interface PrintListener {

    void OnSuccess();

    void OnFail(String msg,String resultCode);
}
