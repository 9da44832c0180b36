/*
 * Wraps BluetoothNativeUtils as a Bluetooth driver and turns its asynchronous callbacks into
 * blocking send and receive calls. Search, pairing, open and close are passed straight to the
 * utils object, while the pairing and sleep-time settings come from BluetoothManager. send empties
 * both callback queues, starts an exchange and then polls the send queue; receive later polls the
 * receive queue. The callback methods fill those queues, and the volatile isSendCmd flag routes a
 * timeout or error to whichever wait is active. The static com_mode chooses whether this object
 * becomes the callback when the device is opened (mode 1) or on each exchange.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothManager;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.test.mpayresponse.OnErrorResp;
import com.landicorp.test.responseutils.MposCallBack;
import com.landicorp.test.responseutils.ResponseUtils;
import com.landicorp.typetrans.TypeTrans;

import java.util.ArrayDeque;
import java.util.List;

public class BluetoothNative extends MpayLib implements CommunicationCallBack {
    private static final String TAG = "landi_tag_mpaylib_BluetoothNative";
    /*本地驱动,使用本地接口:bluetooth
     * 1. BlueTooth搜索
     * 2. BlueTooth配对
     * 3. BlueTooth打开设备
     * 4. bluetooth发送与接收
     * */

    BluetoothNativeUtils bluetoothNativeUtils;
    /**
     * Data from the latest onProgress or onReceive; cleared under the receive lock by send and
     * read through getReceive after receive returns.
     */
    private byte[] receive = null;
    /**
     * Set by onError and cleared by send; holds the error code and text for a caller that got 3
     * from send or receive.
     */
    private OnErrorResp onErrorResp = null;
    Context context;

    /* 通信模式:1 时打开设备使用本地回调 */
    private static int com_mode;

    /**
     * The single instance, since the constructor is private; openDevice and openDeviceWithSetPin
     * reach the local-callback methods through it in mode 1.
     */
    private static BluetoothNative bluetoothNative = null;

    private BluetoothNative(Context ctx, int inComMode) {
        context = ctx;
        Log.i(TAG, "BluetoothNative 构造函数");
        bluetoothNativeUtils = new BluetoothNativeUtils(ctx);
        com_mode = inComMode;
    }

    /**
     * Only the first call builds the instance from ctx. Later calls ignore ctx and just overwrite
     * the shared com_mode, which then applies to all following opens and sends.
     */
    public static BluetoothNative getInstance(Context ctx, int inComMode) {
        if (bluetoothNative == null) {
            bluetoothNative = new BluetoothNative(ctx, inComMode);
        } else {
            setBluetoothNativeComMode(inComMode);
        }

        return bluetoothNative;
    }

    public static void setBluetoothNativeComMode(int comMode) {
        com_mode = comMode;
    }

    @Override
    public OnErrorResp getOnErrorResp() {
        return onErrorResp;
    }

    @Override
    public byte[] getReceive() {
        return receive;
    }

    @Override
    public boolean setBluetoothEnable(boolean isEnable, boolean block) {
        return bluetoothNativeUtils.setBluetoothEnable(isEnable, block);
    }

    @Override
    public boolean isBond(String mac) {
        return bluetoothNativeUtils.isBond(mac);
    }

    @Override
    public boolean bondDevice(String mac, boolean block) {
        return bluetoothNativeUtils.bondDevice(mac, block);
    }

    @Override
    public boolean disBondDevice(String mac, boolean block) {
        return bluetoothNativeUtils.disBondDevice(mac, block);
    }

    @Override
    public boolean isBluetoothEnable() {
        return bluetoothNativeUtils.isBluetoothEnable();
    }

    /**
     * 搜索设备
     *
     * @param searchListener 回调函数
     * @param delay          搜索时间，ms为单位
     * @param ctx            上下文
     */
    public int searchDevice(CommunicationManagerBase.DeviceSearchListener searchListener, long delay, Context ctx) {
        return bluetoothNativeUtils.searchDevice(searchListener, delay, ctx);
    }

    /**
     * 搜索设备
     *
     * @param searchListener 回调函数
     * @param showPaired     显示配对过的
     * @param showUnpaired   显示未配对的
     * @param delay          搜索时间，ms为单位
     * @param ctx            上下文
     */
    public int searchDevice(CommunicationManagerBase.DeviceSearchListener searchListener, boolean showPaired, boolean showUnpaired, long delay, Context ctx) {
        return bluetoothNativeUtils.searchDevice(searchListener, showPaired, showUnpaired, delay, ctx);
    }

    /**
     * 搜索BT设备函数
     */
    @Override
    public boolean searchDevice(Context ctx, long delay, String savemac) {
        return bluetoothNativeUtils.searchBluetooth(ctx, delay, savemac);
    }

    @Override
    public int getNeedPair() {
        // Read from the static BluetoothManager settings rather than from the utils object, as is
        // getSleepTime below.
        return BluetoothManager.getNeedPair();
    }

    @Override
    public int getSleepTime() {
        return BluetoothManager.getSleepTime();
    }


    /**
     * 建立蓝牙连接
     **/
    @Override
    public int openDevice(String mac) {
        // Mode 1 registers this object as the callback when opening, and exchangeData then calls
        // the utils overload without one. Other modes open without a callback and pass this object
        // on every exchange.
        if (com_mode == 1) {
            return bluetoothNative.openDeviceWithLocalCallBack(mac);//需要回调来判断连接结果
        } else {
            return bluetoothNativeUtils.openDevice(mac);//不需要回调来判断
        }
    }

    /**
     * 建立蓝牙连接
     **/
    @Override
    public int openDevice(String mac, Object callback) {
        // Both of these overloads ignore their arguments and return 0 without opening a
        // connection.
        return 0;//no use
    }

    /**
     * 建立蓝牙连接
     */
    @Override
    public int openDevice(String mac, Object address, Object psw, Object callback) {
        return 0;//no use
    }

    /**
     * 建立蓝牙连接,带配对码
     **/
    @Override
    public int openDeviceWithSetPin(String mac, String pin) {
        // Same mode split as openDevice. Outside mode 1 the pin open gets a null callback, so only
        // exchangeData registers this object.
        if (com_mode == 1) {
            return bluetoothNative.openDeviceWithSetPinWithLocalCallBack(mac, pin);//需要开启回调来判断
        } else {
            Log.i(TAG, "call back == null");
            return bluetoothNativeUtils.openDeviceWithSetPin(mac, pin, null);//不要了开启回调
        }
    }

    /**
     * 打开设备
     */
    private int openDeviceWithLocalCallBack(String mac) {
        return bluetoothNativeUtils.openDevice(mac, this);
    }

    private int openDeviceWithSetPinWithLocalCallBack(String mac, String pin) {
        return bluetoothNativeUtils.openDeviceWithSetPin(mac, pin, this);
    }

    /**
     * 取消设备数据交换
     */
    @Override
    public int cancelExchange() {
        return bluetoothNativeUtils.cancelExchange();
    }

    /*释放底层资源和线程*/
    @Override
    public void closeResource() {
        bluetoothNativeUtils.closeResource();
    }

    /*释放底层资源和线程*/
    public void closeAudioResource() {
        // Releases the same resources as closeResource.
        bluetoothNativeUtils.closeResource();
    }

    /**
     * 关闭设备
     */
    @Override
    public void closeDevice() {
        bluetoothNativeUtils.closeDevice();
    }

    @Override
    public int send(List<Byte> sendData, long waitTime) {
        // Uses the current shared com_mode to pick the exchange overload.
        return send(sendData, waitTime, com_mode);
    }

    private int exchangeData(List<Byte> sendData, long waitTime, int inComMode) {
        // In mode 1 this relies on the callback set in openDevice. Other modes pass this object so
        // the callbacks of this exchange land in the queues below.
        return inComMode == 1 ? bluetoothNativeUtils.exchangeData(sendData, waitTime) : bluetoothNativeUtils.exchangeData(sendData, waitTime, this);
    }

    /**
     * Written by the callback methods and drained by the waiting caller. Every access locks the
     * deque itself, since ArrayDeque is not thread-safe.
     */
    private final ArrayDeque<MposCallBack> sendDeque = new ArrayDeque<>();
    private final ArrayDeque<MposCallBack> receiveDeque = new ArrayDeque<>();

    /**
     * Checks the queue every 5 ms and returns the first entry. It gives up with null after
     * waitTime plus 3000 ms; for example, waitTime 1000 allows about 4000 ms.
     */
    private MposCallBack waitSendMposCallBack(long waitTime) {
        long preTime = System.currentTimeMillis();
        while (true) {
            synchronized (sendDeque) {
                MposCallBack sendMposCallBack = sendDeque.poll();
                if (sendMposCallBack != null) {
                    return sendMposCallBack;
                }
            }
            Sleeper.sleep(5);
            if (System.currentTimeMillis() - preTime >= waitTime + 3000) {
                break;
            }
        }
        return null;
    }

    /**
     * Same loop on receiveDeque. Entries queued while send was waiting, such as an early
     * onReceive, are still here for receive.
     */
    private MposCallBack waitReceiveMposCallBack(long waitTime) {
        long preTime = System.currentTimeMillis();
        while (true) {
            synchronized (receiveDeque) {
                MposCallBack receiveMposCallBack = receiveDeque.poll();
                if (receiveMposCallBack != null) {
                    return receiveMposCallBack;
                }
            }
            Sleeper.sleep(5);
            if (System.currentTimeMillis() - preTime >= waitTime + 3000) {
                break;
            }
        }
        return null;
    }

    /**
     * Gives 0 when the callback number equals rightNo and the callback's own number otherwise (2
     * timeout, 3 error, 4 progress). Gives 5 when the wait ended with nothing queued. For example,
     * a timeout during send returns 2.
     */
    private int getRetFromMposCallBack(MposCallBack back, int rightNo) {
        if (back == null) {
            return 5;
        } else {
            return back.callBackNo == rightNo ? 0 : back.callBackNo;
        }
    }

    /**
     * 发送数据
     */
    volatile boolean isSendCmd = false;
    /**
     * Start time of the latest send, used only in the elapsed-time logs of the callbacks.
     */
    long sendOkTime;

    public int send(List<Byte> sendData, long waitTime, int inComMode) {
        Log.i(TAG, "send...");
        // While this is true, onTimeout and onError feed sendDeque instead of receiveDeque. It is
        // reset on every return path below.
        isSendCmd = true;
        int ret;
        sendOkTime = System.currentTimeMillis();
        // Emptying both queues before the exchange keeps stale callbacks of a previous exchange
        // from answering this send or the next receive.
        synchronized (sendDeque) {
            sendDeque.clear();
        }
        synchronized (receiveDeque) {
            receiveDeque.clear();
            receive = null;
        }
        onErrorResp = null;
        ret = exchangeData(sendData, waitTime, inComMode);
        // A nonzero driver result is returned without waiting. Otherwise the result becomes 0 only
        // when onSendOK queues -15.
        if (ret == 0) {
            long preTime = System.currentTimeMillis();
            MposCallBack sendMposCallBack = waitSendMposCallBack(waitTime);
            ret = getRetFromMposCallBack(sendMposCallBack, -15);
            long nowTime = System.currentTimeMillis();
            Log.i(TAG, "send ret:" + ret + ";send cost time:" + (nowTime - sendOkTime) + " ;block time:" + (nowTime - preTime));
        }

        isSendCmd = false;
        return ret;
    }

    @Override
    public int send(byte[] data, long waitMs) {
        // Converts the array to a byte list and sends it with the current com_mode.
        return send(ResponseUtils.setCmdList(data), waitMs, com_mode);
    }

    /**
     * 等待接收回调的结果
     */
    @Override
    public int receive(long waitTime) {
        Log.i(TAG, "receive...");
        // Clears nothing, so each call consumes one callback queued since the last send. A 4 from
        // onProgress means the caller may call receive again to wait for the final -16.
        MposCallBack sendMposCallBack = waitReceiveMposCallBack(waitTime);
        int ret = getRetFromMposCallBack(sendMposCallBack, -16);
        Log.i(TAG, "receive ret:" + ret);
        return ret;
    }

    //获取RfComm方法编号
    @Override
    public int getRfCommMethodNum() {
        return bluetoothNativeUtils.getRfCommMethodNum();
    }

    @Override
    public int exchangeData(List<Byte> lstSend, long timeout) {
        // Returns 0 without sending; real exchanges use the private three-argument overload.
        return 0;
    }

    @Override
    public void onSendOK() {
        Log.i(TAG, "onSendOK");
        synchronized (sendDeque) {
            // Code -15 is the value send maps to success.
            sendDeque.add(new MposCallBack(-15, null));
        }
    }

    @Override
    public void onProgress(byte[] data) {
        Log.i(TAG, "onProgress:" + TypeTrans.byte2HexString(data));
        synchronized (receiveDeque) {
            // Saves the partial data and queues code 4, which receive passes back unchanged
            // because it is not -16.
            receive = data;
            receiveDeque.add(new MposCallBack(4, data));
        }
    }

    @Override
    public void onReceive(byte[] data) {
        long nowTime = System.currentTimeMillis();
        Log.i(TAG, "exchange~onReceive cost time:" + (nowTime - sendOkTime));
        Log.i(TAG, "onReceive length:" + data.length + " ;data:" + TypeTrans.byte2HexString(data));
        synchronized (receiveDeque) {
            // Final data; code -16 makes receive return 0.
            receive = data;
            receiveDeque.add(new MposCallBack(-16, data));
        }
    }

    @Override
    public void onTimeout() {
        Log.i(TAG, "onTimeout");
        long nowTime = System.currentTimeMillis();
        Log.i(TAG, "exchange~onTimeout cost time:" + (nowTime - sendOkTime));
        // During send, the timeout ends the send wait with 2. Otherwise it ends a receive wait.
        if (isSendCmd) {
            synchronized (sendDeque) {
                sendDeque.add(new MposCallBack(2, null));
            }
        } else {
            synchronized (receiveDeque) {
                receiveDeque.add(new MposCallBack(2, null));
            }
        }
    }

    @Override
    public void onError(int i, String s) {
        Log.i(TAG, "onError.i = " + i + " ; s = " + s);
        long nowTime = System.currentTimeMillis();
        Log.i(TAG, "exchange~onError cost time:" + (nowTime - sendOkTime));
        if (isSendCmd) {
            synchronized (sendDeque) {
                // The error details are stored under the same lock that guards the queued code 3.
                // A caller woken by that entry therefore reads them through getOnErrorResp.
                onErrorResp = new OnErrorResp(i, s);
                sendDeque.add(new MposCallBack(3, null));
            }
        } else {
            synchronized (receiveDeque) {
                onErrorResp = new OnErrorResp(i, s);
                receiveDeque.add(new MposCallBack(3, null));
            }
        }
    }

    @Override
    public boolean calibrateCommParameter(String cmd, Object arg) {
        // Calibration is not supported: this returns false, and stopCalibrate does nothing.
        return false;
    }

    @Override
    public void stopCalibrate() {
        return;
    }

}
