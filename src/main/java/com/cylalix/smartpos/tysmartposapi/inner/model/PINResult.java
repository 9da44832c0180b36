/*
 * Pairs a PIN entry result code with PIN data bytes, as returned from
 * EMVTransListener.onCardHolderPwd; the array is stored and returned by reference, so caller and
 * holder share it.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 持卡人密码输入结果
 */
public class PINResult {

    private int resultCode;
    private byte[] pindata;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public byte[] getPindata() {
        return pindata;
    }

    public void setPindata(byte[] pindata) {
        this.pindata = pindata;
    }
}
