/*
 * Presents the EMV communication API types over BluetoothNativeUtils, which works with the robert
 * communication API types. Each method delegates to the one link created from the Context, whose
 * construction registers a Bluetooth receiver that closeResource later unregisters. Only search
 * listeners and callbacks need converting. Found devices are rewrapped as EMV DeviceInfo with the
 * BLUETOOTH channel and the same identifier, and callbacks are forwarded method by method.
 * Exchanges are asynchronous, with results arriving through the callback and not the return value.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;

import java.util.List;

/**
 * EMV 读卡器的蓝牙通讯：搜索、配对、SPP 连接，以及异步的数据交换，
 * 由 BluetoothNativeUtils 完成，回调与设备信息换成 EMV 通讯接口的类型
 */
public class BluetoothEmvUtils {
    /**
     * Holds all connection state, including the socket, the worker thread and the callback saved
     * by openDevice.
     */
    private final BluetoothNativeUtils link;

    public BluetoothEmvUtils(Context ctx) {
        link = new BluetoothNativeUtils(ctx);
    }

    public boolean setBluetoothEnable(boolean isEnable, boolean block) {
        return link.setBluetoothEnable(isEnable, block);
    }

    public boolean isBond(String mac) {
        return link.isBond(mac);
    }

    public boolean bondDevice(String mac, boolean block) {
        return link.bondDevice(mac, block);
    }

    public boolean disBondDevice(String mac, boolean block) {
        return link.disBondDevice(mac, block);
    }

    public boolean isBluetoothEnable() {
        return link.isBluetoothEnable();
    }

    /**
     * Returns true only if scanning started and savemac, compared ignoring case, is among the
     * devices found after delay ms.
     */
    public boolean searchBluetooth(Context ctx, long delay, String savemac) {
        return link.searchBluetooth(ctx, delay, savemac);
    }

    /**
     * Reports both paired and unpaired devices.
     */
    public int searchDevice(CommunicationManagerBase.DeviceSearchListener searchListener, long delay, Context ctx) {
        return searchDevice(searchListener, true, true, delay, ctx);
    }

    /**
     * Blocks for delay ms, then calls the listener on the caller's thread. It returns 0, or -1 if
     * scanning could not start.
     */
    public int searchDevice(final CommunicationManagerBase.DeviceSearchListener searchListener, boolean showPaired,
                            boolean showUnpaired, long delay, Context ctx) {
        return link.searchDevice(new com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener() {
            @Override
            public void discoverOneDevice(com.landicorp.robert.comm.api.DeviceInfo found) {
                // Only the channel and the identifier, which is the device address, are carried
                // over.
                DeviceInfo info = new DeviceInfo();
                info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                info.setIdentifier(found.getIdentifier());
                searchListener.discoverOneDevice(info);
            }

            @Override
            public void discoverComplete() {
                searchListener.discoverComplete();
            }
        }, showPaired, showUnpaired, delay, ctx);
    }

    /**
     * No callback is saved, so a later two-argument exchangeData returns -1.
     */
    public int openDevice(String mac) {
        return link.openDevice(mac);
    }

    /**
     * The wrapped callback is saved by the link and used by the two-argument exchangeData.
     */
    public int openDevice(String mac, CommunicationCallBack callback) {
        return link.openDevice(mac, toLink(callback));
    }

    /**
     * Returns -2 if bonding fails, otherwise the result of openDevice.
     */
    public int openDeviceWithSetPin(String mac, String pin, CommunicationCallBack callback) {
        return link.openDeviceWithSetPin(mac, pin, toLink(callback));
    }

    /**
     * Returns 0 once the worker has started, -1 with no open device or no callback, and -2 while
     * the previous exchange is running. The reply comes through the callback.
     */
    public int exchangeData(List<Byte> sendData, long timeout) {
        return link.exchangeData(sendData, timeout);
    }

    public int exchangeData(List<Byte> sendData, long timeout, CommunicationCallBack callback) {
        return link.exchangeData(sendData, timeout, toLink(callback));
    }

    /**
     * Waits until the worker thread has ended.
     */
    public int cancelExchange() {
        return link.cancelExchange();
    }

    /**
     * Cancels any running exchange before closing the socket.
     */
    public void closeDevice() {
        link.closeDevice();
    }

    public void closeResource() {
        link.closeResource();
    }

    public int getRfCommMethodNum() {
        return link.getRfCommMethodNum();
    }

    /** EMV 回调转成链路使用的回调，null 仍为 null */
    private static com.landicorp.robert.comm.api.CommunicationCallBack toLink(final CommunicationCallBack callback) {
        if (callback == null) {
            return null;
        }
        return new com.landicorp.robert.comm.api.CommunicationCallBack() {
            @Override
            public void onSendOK() {
                callback.onSendOK();
            }

            @Override
            public void onProgress(byte[] data) {
                callback.onProgress(data);
            }

            @Override
            public void onReceive(byte[] data) {
                callback.onReceive(data);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        };
    }
}
