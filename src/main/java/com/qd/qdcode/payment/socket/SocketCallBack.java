/*
 * Callback pair reporting either a response string or an error code with a message.
 */
package com.qd.qdcode.payment.socket;

public interface SocketCallBack {
    // 发送成功
    void onSuccess(String response);

    void onError(int errorCode, String msg);
}
