/*
 * Reports whether sign-in succeeded, or failed with an error message.
 */
package com.qd.qdcode.payment.listener;

public interface OnSignInListener {

    void onSuccess();

    void onFail(String errorMsg);
}
