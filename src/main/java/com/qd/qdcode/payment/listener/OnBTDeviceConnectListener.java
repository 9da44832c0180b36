package com.qd.qdcode.payment.listener;

/**
 * Bluetooth device connect status callback
 */
public interface OnBTDeviceConnectListener {

    /**
     * call on successfully connected
     */
    void onSuccess();

    /**
     * call on connect failed
     *
     * @param errorMsg error msg
     */
    void onFail(String errorMsg);
}
