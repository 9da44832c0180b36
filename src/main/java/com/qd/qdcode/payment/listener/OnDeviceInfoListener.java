/*
 * Delivers the device number, or an error code and message.
 */
package com.qd.qdcode.payment.listener;

public interface OnDeviceInfoListener {

    void onSuccess(String deviceNo);

    void onFail(String code, String msg);
}
