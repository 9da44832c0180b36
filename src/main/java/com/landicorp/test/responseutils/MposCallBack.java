/*
 * Public-field record pairing a callback number with its data. The array is stored as given, not
 * copied.
 */
package com.landicorp.test.responseutils;

/**
 * 一次通讯回调的记录：回调编号与随回调带来的数据
 */
public class MposCallBack {
    public int callBackNo;
    public byte[] data;

    public MposCallBack(int callBackNo, byte[] data) {
        this.callBackNo = callBackNo;
        this.data = data;
    }
}
