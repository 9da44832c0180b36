/*
 * Reports that cancelling a card read succeeded, or failed with a message and a running flag.
 */
package com.qd.qdcode.payment.listener;

public interface OnCancelReadCardListener {

    void onSuccess();

    void onFail(String msg,String flagRunning);

}
