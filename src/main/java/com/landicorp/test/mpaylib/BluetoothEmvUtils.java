package com.landicorp.test.mpaylib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.sleeper.Sleeper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * EMV 读卡器的蓝牙通讯：搜索、配对、SPP 连接，以及异步的数据交换
 * （发送后回调 onSendOK，收到应答回调 onReceive，超时回调 onTimeout，出错回调 onError）
 */
public class BluetoothEmvUtils {
    /** 应答数据之间超过该间隔 ms 视为一帧结束 */
    private static final int FRAME_GAP = 100;

    private Bluetooth bluetooth;
    private BluetoothSocket socket;
    private CommunicationCallBack openCallBack;
    private Thread exchangeThread;
    private volatile boolean cancel;

    public BluetoothEmvUtils(Context ctx) {
        bluetooth = new Bluetooth(ctx);
        bluetooth.registerBluetoothReceiver();
    }

    public boolean setBluetoothEnable(boolean isEnable, boolean block) {
        return bluetooth.bluetoothEnable(isEnable, block);
    }

    public boolean isBond(String mac) {
        return bluetooth.isBond(mac);
    }

    public boolean bondDevice(String mac, boolean block) {
        return bluetooth.bondDevice(mac, block);
    }

    public boolean disBondDevice(String mac, boolean block) {
        return bluetooth.disBondDevice(mac, block);
    }

    public boolean isBluetoothEnable() {
        return bluetooth.isBluetoothEnable();
    }

    /**
     * 扫描 delay ms，返回是否找到 savemac
     */
    public boolean searchBluetooth(Context ctx, long delay, String savemac) {
        if (!bluetooth.scanBluetoothDevices()) {
            return false;
        }
        Sleeper.sleep((int) delay);
        bluetooth.cancelDiscovery();
        for (Map<String, String> device : bluetooth.getScanBluetoothDevice()) {
            if (savemac.equalsIgnoreCase(device.get(Bluetooth.EXTRA_MAC))) {
                return true;
            }
        }
        return false;
    }

    public int searchDevice(CommunicationManagerBase.DeviceSearchListener searchListener, long delay, Context ctx) {
        return searchDevice(searchListener, true, true, delay, ctx);
    }

    /**
     * 扫描 delay ms 后逐个报告找到的设备，再报告搜索结束
     * @return 0 成功，-1 无法开始扫描
     */
    public int searchDevice(CommunicationManagerBase.DeviceSearchListener searchListener, boolean showPaired,
                            boolean showUnpaired, long delay, Context ctx) {
        if (!bluetooth.scanBluetoothDevices()) {
            return -1;
        }
        Sleeper.sleep((int) delay);
        bluetooth.cancelDiscovery();
        for (BluetoothDevice device : bluetooth.getScanBluetoothDevices()) {
            boolean paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
            if (paired ? showPaired : showUnpaired) {
                DeviceInfo info = new DeviceInfo();
                info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                info.setIdentifier(device.getAddress());
                searchListener.discoverOneDevice(info);
            }
        }
        searchListener.discoverComplete();
        return 0;
    }

    public int openDevice(String mac) {
        return openDevice(mac, null);
    }

    /**
     * 建立 SPP 连接；callback 用于之后不带回调的数据交换
     * @return 0 成功，-1 连接失败
     */
    public int openDevice(String mac, CommunicationCallBack callback) {
        closeDevice();
        socket = bluetooth.connectBluetooth(mac);
        if (socket == null) {
            if (callback != null) {
                callback.onError(-1, "connect " + mac + " fail");
            }
            return -1;
        }
        openCallBack = callback;
        return 0;
    }

    /**
     * 用给定的配对码配对后建立连接
     * @return 0 成功，-1 连接失败，-2 配对失败
     */
    public int openDeviceWithSetPin(String mac, String pin, CommunicationCallBack callback) {
        bluetooth.setPinCode(pin);
        bluetooth.enableAutoSetPin(true);
        if (!bluetooth.bondDevice(mac, true)) {
            if (callback != null) {
                callback.onError(-2, "bond " + mac + " fail");
            }
            return -2;
        }
        return openDevice(mac, callback);
    }

    public int exchangeData(List<Byte> sendData, long timeout) {
        return exchangeData(sendData, timeout, openCallBack);
    }

    /**
     * 在工作线程中发送并等待应答
     * @return 0 已开始，-1 设备未打开或无回调，-2 上一次交换未结束
     */
    public synchronized int exchangeData(List<Byte> sendData, final long timeout, final CommunicationCallBack callback) {
        if (socket == null || callback == null) {
            return -1;
        }
        if (exchangeThread != null && exchangeThread.isAlive()) {
            return -2;
        }
        final byte[] data = new byte[sendData.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = sendData.get(i);
        }
        final BluetoothSocket link = socket;
        cancel = false;
        exchangeThread = new Thread() {
            @Override
            public void run() {
                if (!bluetooth.send(link, data)) {
                    callback.onError(-3, "send fail");
                    return;
                }
                callback.onSendOK();
                try {
                    InputStream in = link.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    long start = System.currentTimeMillis();
                    long last = 0;
                    while (!cancel) {
                        int n = in.available();
                        long now = System.currentTimeMillis();
                        if (n > 0) {
                            byte[] buf = new byte[n];
                            reply.write(buf, 0, in.read(buf));
                            last = now;
                        } else if (reply.size() > 0 && now - last >= FRAME_GAP) {
                            callback.onReceive(reply.toByteArray());
                            return;
                        } else if (reply.size() == 0 && now - start >= timeout) {
                            callback.onTimeout();
                            return;
                        } else {
                            Sleeper.sleep(5);
                        }
                    }
                    callback.onError(-4, "cancelled");
                } catch (Exception e) {
                    callback.onError(-3, String.valueOf(e.getMessage()));
                }
            }
        };
        exchangeThread.start();
        return 0;
    }

    /**
     * 取消进行中的数据交换，等待工作线程结束
     */
    public int cancelExchange() {
        Thread t = exchangeThread;
        cancel = true;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                return -1;
            }
        }
        return 0;
    }

    public void closeDevice() {
        cancelExchange();
        if (socket != null) {
            bluetooth.closeBluetoothSocket(socket);
            socket = null;
        }
    }

    public void closeResource() {
        closeDevice();
        bluetooth.unregisteredBluetoothReceiver();
    }

    /**
     * @return 最近一次连接成功所用的方式编号（Bluetooth.CONNECT_TYPE 的序号），未连接过为 -1
     */
    public int getRfCommMethodNum() {
        Bluetooth.CONNECT_TYPE type = bluetooth.getCurrentConnectType();
        return type == null ? -1 : type.ordinal();
    }
}
