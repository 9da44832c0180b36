/*
 * Reports whether updating the IC parameters succeeded, or failed with a message.
 */
package com.qd.qdcode.payment.listener;

public interface OnUpdateICParamsListener {

    void OnSuccess();

    void OnError(String msg);
}
