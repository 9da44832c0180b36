/*
 * Drives a Bluetooth card reader link through one BluetoothEmvUtils object and turns its
 * asynchronous callbacks into blocking send and receive calls. Search, pairing, open and close
 * pass straight to the utils object. send empties two callback queues, starts an exchange, then
 * polls the send queue; receive polls the receive queue. The callback methods fill those queues
 * from the driver's side, and the volatile isSendCmd flag decides which queue a timeout or error
 * goes to. The static com_mode chooses whether this object is registered as callback when the
 * device is opened (mode 1) or on each exchange.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.test.mpayresponse.OnErrorResp;
import com.landicorp.test.responseutils.MposCallBack;
import com.landicorp.test.responseutils.ResponseUtils;
import com.landicorp.typetrans.TypeTrans;

import java.util.ArrayDeque;
import java.util.List;

public class BluetoothEmv extends MpayLib implements CommunicationCallBack {
    private static final String TAG = "landi_tag_mpaylib_BluetoothEmv";
    /*
     * 蓝牙驱动:搜索、配对、打开设备与收发都交给BluetoothEmvUtils,
     * 发送与接收的结果通过回调放入队列后同步等待
     */

    BluetoothEmvUtils bluetoothEmvUtils;
    /**
     * Data from the latest onProgress or onReceive callback; send clears it, and callers read it
     * through getReceive after receive returns.
     */
    private byte[] receive = null;
    /**
     * Set by onError and cleared by send, so after send or receive returns 3 the caller can fetch
     * the error code and text through getOnErrorResp.
     */
    private OnErrorResp onErrorResp = null;
    Context context;

    /* 通信模式:1 时打开设备使用本地回调 */
    static int com_mode;

    /**
     * The single instance, since the constructor is private; openDevice and openDeviceWithSetPin
     * call through it when com_mode is 1.
     */
    private static BluetoothEmv mpayBluetooth = null;

    private BluetoothEmv(Context ctx, int inComMode) {
        context = ctx;
        Log.i(TAG, "BluetoothEmv 构造函数");
        bluetoothEmvUtils = new BluetoothEmvUtils(ctx);
        com_mode = inComMode;
    }

    /**
     * Only the first call uses ctx to build the instance. Later calls ignore ctx and only
     * overwrite the shared com_mode, so the mode passed last applies to every later open and send.
     */
    public static BluetoothEmv getInstance(Context ctx, int inComMode) {
        if (mpayBluetooth == null) {
            mpayBluetooth = new BluetoothEmv(ctx, inComMode);
        } else {
            setBluetoothEmvComMode(inComMode);
        }

        return mpayBluetooth;
    }

    public static void setBluetoothEmvComMode(int comMode) {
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
        return bluetoothEmvUtils.setBluetoothEnable(isEnable, block);
    }

    @Override
    public boolean isBond(String mac) {
        return bluetoothEmvUtils.isBond(mac);
    }

    @Override
    public boolean bondDevice(String mac, boolean block) {
        return bluetoothEmvUtils.bondDevice(mac, block);
    }

    @Override
    public boolean disBondDevice(String mac, boolean block) {
        return bluetoothEmvUtils.disBondDevice(mac, block);
    }

    @Override
    public boolean isBluetoothEnable() {
        return bluetoothEmvUtils.isBluetoothEnable();
    }

    /**
     * 搜索设备
     *
     * @param searchListener 回调函数
     * @param delay          搜索时间，ms为单位
     * @param ctx            上下文
     */
    public int searchDevice(CommunicationManagerBase.DeviceSearchListener searchListener, long delay, Context ctx) {
        return bluetoothEmvUtils.searchDevice(searchListener, delay, ctx);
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
        return bluetoothEmvUtils.searchDevice(searchListener, showPaired, showUnpaired, delay, ctx);
    }

    /**
     * 搜索BT设备函数
     */
    @Override
    public boolean searchDevice(Context ctx, long delay, String savemac) {
        return bluetoothEmvUtils.searchBluetooth(ctx, delay, savemac);
    }

    @Override
    public int getNeedPair() {
        // Fixed at 0 for this driver, as is getSleepTime below; no value is read from the utils
        // object.
        return 0;
    }

    @Override
    public int getSleepTime() {
        return 0;
    }

    /**
     * 建立蓝牙连接
     **/
    @Override
    public int openDevice(String mac) {
        // Mode 1 registers this object as the callback at open time, and exchangeData then uses
        // the utils overload without a callback. Any other mode opens without one and hands this
        // object in on each exchange instead.
        if (com_mode == 1) {
            return mpayBluetooth.openDeviceWithLocalCallBack(mac);//需要回调来判断连接结果
        } else {
            return bluetoothEmvUtils.openDevice(mac);//不需要回调来判断
        }
    }

    /**
     * 建立蓝牙连接
     **/
    @Override
    public int openDevice(String mac, Object callback) {
        // Both of these overloads ignore their arguments and return 0 without opening anything.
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
        // Same mode split as openDevice; outside mode 1 the pin open gets a null callback, leaving
        // callback delivery to exchangeData.
        if (com_mode == 1) {
            return mpayBluetooth.openDeviceWithSetPinWithLocalCallBack(mac, pin);//需要开启回调来判断
        } else {
            Log.i(TAG, "call back == null");
            return bluetoothEmvUtils.openDeviceWithSetPin(mac, pin, null);//不要了开启回调
        }
    }

    /**
     * 打开设备
     */
    private int openDeviceWithLocalCallBack(String mac) {
        return bluetoothEmvUtils.openDevice(mac, this);
    }

    private int openDeviceWithSetPinWithLocalCallBack(String mac, String pin) {
        return bluetoothEmvUtils.openDeviceWithSetPin(mac, pin, this);
    }

    /**
     * 取消设备数据交换
     */
    @Override
    public int cancelExchange() {
        return bluetoothEmvUtils.cancelExchange();
    }

    /*释放底层资源和线程*/
    @Override
    public void closeResource() {
        bluetoothEmvUtils.closeResource();
    }

    /*释放底层资源和线程*/
    public void closeAudioResource() {
        // Releases the same resources as closeResource.
        bluetoothEmvUtils.closeResource();
    }

    /**
     * 关闭设备
     */
    @Override
    public void closeDevice() {
        bluetoothEmvUtils.closeDevice();
    }

    @Override
    public int send(List<Byte> sendData, long waitTime) {
        return send(sendData, waitTime, com_mode);
    }

    private int exchangeData(List<Byte> sendData, long waitTime, int inComMode) {
        // In mode 1 this relies on the callback registered in openDevice. Other modes pass this
        // object so that the callbacks of this exchange reach the queues below.
        return inComMode == 1 ? bluetoothEmvUtils.exchangeData(sendData, waitTime) : bluetoothEmvUtils.exchangeData(sendData, waitTime, this);
    }

    /**
     * Filled by the callback methods and drained by the waiting caller. Each access is
     * synchronized on the deque itself, since ArrayDeque is not thread-safe.
     */
    private final ArrayDeque<MposCallBack> sendDeque = new ArrayDeque<>();
    private final ArrayDeque<MposCallBack> receiveDeque = new ArrayDeque<>();

    /**
     * Polls every 5 ms and returns the first queued callback. It returns null once waitTime plus
     * 3000 ms have passed; for waitTime 2000 it gives up after about 5000 ms.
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
     * Same loop, but on receiveDeque. A receive callback queued while send was waiting stays there
     * for a later receive call.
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
     * Returns 0 when the callback number equals rightNo and the callback's own number otherwise (2
     * timeout, 3 error, 4 progress). It returns 5 when nothing arrived in time. For example, a
     * progress callback checked against -16 returns 4.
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
     * Start time of the latest send, used only for the elapsed-time logs in the callbacks.
     */
    long sendOkTime;

    public int send(List<Byte> sendData, long waitTime, int inComMode) {
        Log.i(TAG, "send...");
        // While this is true, onTimeout and onError go to sendDeque rather than receiveDeque. It
        // is reset on every return path below.
        isSendCmd = true;
        int ret;
        sendOkTime = System.currentTimeMillis();
        // Both queues are emptied before the exchange starts, so callbacks left from an earlier
        // exchange cannot satisfy this send or the next receive.
        synchronized (sendDeque) {
            sendDeque.clear();
        }
        synchronized (receiveDeque) {
            receiveDeque.clear();
        }
        receive = null;
        onErrorResp = null;
        ret = exchangeData(sendData, waitTime, inComMode);
        // A nonzero driver result is returned at once with no wait. Otherwise the result becomes 0
        // only when onSendOK queues -15.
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
        // Turns the array into a byte list and sends it with the current com_mode.
        return send(ResponseUtils.setCmdList(data), waitMs, com_mode);
    }

    /**
     * 等待接收回调的结果
     */
    @Override
    public int receive(long waitTime) {
        Log.i(TAG, "receive...");
        // Clears nothing, so each call takes the next callback queued since the last send. After a
        // 4 from onProgress, calling receive again waits for the final -16.
        MposCallBack sendMposCallBack = waitReceiveMposCallBack(waitTime);
        int ret = getRetFromMposCallBack(sendMposCallBack, -16);
        Log.i(TAG, "receive ret:" + ret);
        return ret;
    }

    //获取RfComm方法编号
    @Override
    public int getRfCommMethodNum() {
        return bluetoothEmvUtils.getRfCommMethodNum();
    }

    @Override
    public int exchangeData(List<Byte> lstSend, long timeout) {
        // Returns 0 without sending; real exchanges go through the private three-argument overload
        // above.
        return 0;
    }

    public void onSendOK() {
        Log.i(TAG, "onSendOK");
        synchronized (sendDeque) {
            // Code -15 is the one send maps to success.
            sendDeque.add(new MposCallBack(-15, null));
        }
    }

    public void onProgress(byte[] data) {
        Log.i(TAG, "onProgress:" + TypeTrans.byte2HexString(data));
        synchronized (receiveDeque) {
            // Stores the partial data and queues code 4, which receive returns unchanged because
            // it is not -16.
            receive = data;
            receiveDeque.add(new MposCallBack(4, data));
        }
    }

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

    public void onTimeout() {
        Log.i(TAG, "onTimeout");
        long nowTime = System.currentTimeMillis();
        Log.i(TAG, "exchange~onTimeout cost time:" + (nowTime - sendOkTime));
        // During send, a timeout ends the send wait with 2. At any other time it ends a receive
        // wait.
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

    public void onError(int i, String s) {
        Log.i(TAG, "onError.i = " + i + " ; s = " + s);
        long nowTime = System.currentTimeMillis();
        Log.i(TAG, "exchange~onError cost time:" + (nowTime - sendOkTime));
        if (isSendCmd) {
            synchronized (sendDeque) {
                // The error details are stored under the same lock as the queued code 3. A caller
                // woken by that entry therefore sees them through getOnErrorResp.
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
        // Calibration is not supported here: this returns false, and stopCalibrate does nothing.
        return false;
    }

    @Override
    public void stopCalibrate() {
        return;
    }
}
