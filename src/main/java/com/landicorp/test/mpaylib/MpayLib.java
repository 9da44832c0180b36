/*
 * Declares only abstract signatures for a reader transport. Subclasses supply the Bluetooth
 * control, connection and data transfer. Several overloads take Object for callbacks and
 * connection arguments, so each implementation chooses its own types. The class comment lists the
 * send and receive result codes that implementations return.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;

import com.landicorp.test.mpayresponse.OnErrorResp;

import java.util.List;

/**
 * MPOS 读卡器通讯驱动的公共接口：蓝牙开关、配对、搜索、打开设备与阻塞式收发。
 * send/receive 返回：0 成功，2 超时，3 出错，4 进度数据，5 无回调
 */
public abstract class MpayLib {

    public abstract OnErrorResp getOnErrorResp();

    public abstract byte[] getReceive();

    public abstract boolean setBluetoothEnable(boolean isEnable, boolean block);

    public abstract boolean isBond(String mac);

    public abstract boolean bondDevice(String mac, boolean block);

    public abstract boolean disBondDevice(String mac, boolean block);

    public abstract boolean isBluetoothEnable();

    /**
     * Unlike BluetoothNativeUtils.searchDevice, this returns a boolean and takes the address to
     * look for.
     */
    public abstract boolean searchDevice(Context ctx, long delay, String savemac);

    public abstract int getNeedPair();

    public abstract int getSleepTime();

    public abstract int openDevice(String mac);

    /**
     * The callback type is left to the implementation.
     */
    public abstract int openDevice(String mac, Object callback);

    public abstract int openDevice(String mac, Object address, Object psw, Object callback);

    public abstract int openDeviceWithSetPin(String mac, String pin);

    public abstract int cancelExchange();

    public abstract void closeResource();

    public abstract void closeDevice();

    public abstract int send(List<Byte> sendData, long waitTime);

    /**
     * A byte-array form of the list-based send.
     */
    public abstract int send(byte[] data, long waitMs);

    public abstract int receive(long waitTime);

    public abstract int getRfCommMethodNum();

    public abstract int exchangeData(List<Byte> lstSend, long timeout);

    /**
     * Paired with stopCalibrate, which ends calibration.
     */
    public abstract boolean calibrateCommParameter(String cmd, Object arg);

    public abstract void stopCalibrate();
}
