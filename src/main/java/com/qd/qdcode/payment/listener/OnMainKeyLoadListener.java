/*
 * Reports whether loading the main key succeeded, or failed with a message.
 */
package com.qd.qdcode.payment.listener;

public interface OnMainKeyLoadListener {

    void OnSuccess();

    void OnError(String msg);
}
