/*
 * Wraps the default BluetoothAdapter for classic RFCOMM work: switching the adapter on and off,
 * discovery, bonding, outgoing connects, a listening server socket, and sending and receiving
 * bytes over a socket. Once registerBluetoothReceiver is called, an inner receiver turns system
 * broadcasts into the abstract callbacks. The receiver also updates state that the public getters
 * read: the scan lists, the ACL flag and automatic PIN replies. Outgoing connects go through
 * connectBluetooth's fallback chain, and each attempt ends in the private connect, which records
 * which socket kind succeeded and how long the blocking call took. Reads poll available() against
 * a deadline rather than blocking on an empty stream.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.typetrans.TypeTrans;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 经典蓝牙（SPP）操作的基类：开关、扫描、配对、RFCOMM 连接与侦听、收发。
 * 系统广播（开关、配对、扫描、配对请求、ACL 断开）通过抽象回调交给子类。
 */
public abstract class BluetoothManagerBase {
    private static final String TAG = "landi_tag_andcomlib_bluetoothBase";
    /**
     * Service name put in the service record of the listening socket.
     */
    private static final String SERVER_NAME = "BluetoothRelease";
    /**
     * Used both for outgoing service-record connects and for the server socket, so two instances
     * of this class can connect to each other.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** 未指定超时的读取等待时间 ms */
    private static final int READ_TIMEOUT = 5000;

    /**
     * Mirrors the three BluetoothDevice bond constants; the receiver maps the broadcast's int
     * extra onto these, and any other value produces no callback.
     */
    public enum BOND_STATE {
        BOND_BONDED, BOND_BONDING, BOND_NONE
    }

    Context context;
    BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver receiver;
    /**
     * One name/MAC/RSSI map per found device, kept index-aligned with scanDevices. The receiver
     * writes both lists and the getters copy them, always while holding the scanList lock.
     */
    private final ArrayList<Map<String, String>> scanList = new ArrayList<Map<String, String>>();
    private final List<BluetoothDevice> scanDevices = new ArrayList<BluetoothDevice>();
    /**
     * Set only by a successful connect(); a failed attempt leaves the previous value in place, and
     * it is null before the first success.
     */
    private Bluetooth.CONNECT_TYPE currentConnectType;
    /**
     * True after an ACL_DISCONNECTED broadcast and false after ACL_CONNECTED; it is not tied to
     * one device, so a link change on any remote device flips it.
     */
    private boolean aclDisConnect;
    /**
     * Off by default; while off, pairing requests get no reply from this class.
     */
    private boolean autoSetPin;
    /**
     * Sent as UTF-8 bytes to setPin when a pairing request arrives and autoSetPin is on.
     */
    private String pinCode = "0000";
    /**
     * Milliseconds the last socket.connect() call blocked, whether it succeeded or failed.
     */
    private int connectBlockTime;

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and the adapter methods below
     * assume a non-null adapter.
     */
    public BluetoothManagerBase(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public abstract void bluetoothTurningOn();

    public abstract void bluetoothTurnOn();

    public abstract void bluetoothTurningOff();

    public abstract void bluetoothTurnOff();

    public abstract void bondStateChange(BOND_STATE state);

    public abstract void startDiscovery();

    public abstract void completeDiscovery();

    public abstract void discoveryOneDevice(BluetoothDevice device);

    public int getType(BluetoothDevice device) {
        return device.getType();
    }

    /**
     * A second call does nothing because receiver is already set; unregisteredBluetoothReceiver
     * clears it, so a later register works again. Priority 1000 places this receiver early for
     * ordered broadcasts.
     */
    public void registerBluetoothReceiver() {
        if (receiver != null) {
            return;
        }
        receiver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(receiver, filter);
    }

    public void unregisteredBluetoothReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public boolean isBluetoothEnable() {
        return bluetoothAdapter.isEnabled();
    }

    public boolean setBluetoothEnable(boolean enable) {
        return enable ? bluetoothAdapter.enable() : bluetoothAdapter.disable();
    }

    public String getLocalMac() {
        return bluetoothAdapter.getAddress();
    }

    public String getLocalName() {
        return bluetoothAdapter.getName();
    }

    /**
     * Both result lists are cleared under the lock before discovery starts, so results hold only
     * devices found since this call. The return value says whether discovery started, not whether
     * anything was found.
     */
    public boolean scanBluetoothDevices() {
        synchronized (scanList) {
            scanList.clear();
            scanDevices.clear();
        }
        return bluetoothAdapter.startDiscovery();
    }

    public boolean cancelDiscovery() {
        return bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Reports whether a scan is running, not whether the local adapter is visible to other
     * devices.
     */
    public boolean isDiscoverable() {
        return bluetoothAdapter.isDiscovering();
    }

    /**
     * Returns a copy so callers can iterate while the receiver keeps adding; the maps inside are
     * the same objects as in scanList.
     */
    public ArrayList<Map<String, String>> getScanBluetoothDevice() {
        synchronized (scanList) {
            return new ArrayList<Map<String, String>>(scanList);
        }
    }

    public List<BluetoothDevice> getScanBluetoothDevices() {
        synchronized (scanList) {
            return new ArrayList<BluetoothDevice>(scanDevices);
        }
    }

    /**
     * @return 可见时长（秒），取不到时为 -1
     */
    public int getDiscoverableTimeout() {
        // Looked up by reflection, and its result type is checked at run time: a Number is taken
        // as seconds, a Duration is cut to whole seconds, and any other result or any exception
        // gives -1.
        try {
            Object r = bluetoothAdapter.getClass().getMethod("getDiscoverableTimeout").invoke(bluetoothAdapter);
            if (r instanceof Number) {
                return ((Number) r).intValue();
            }
            if (r instanceof java.time.Duration) {
                return (int) ((java.time.Duration) r).getSeconds();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public String getMacAddress(BluetoothDevice device) {
        return device.getAddress();
    }

    public String getBluetoothDeviceName(BluetoothDevice device) {
        return device.getName();
    }

    public int getBluetoothBondState(BluetoothDevice device) {
        return device.getBondState();
    }

    public int getBondState(BluetoothDevice device) {
        return device.getBondState();
    }

    /**
     * An invalid MAC string makes getRemoteDevice throw IllegalArgumentException, and isBond,
     * bondDevice, disBondDevice and getLandiPin let it pass through.
     */
    public BluetoothDevice getRemoteDevice(String mac) {
        return bluetoothAdapter.getRemoteDevice(mac);
    }

    public boolean isBond(String mac) {
        return getRemoteDevice(mac).getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * An existing bond counts as success without starting a new one. Otherwise true only means
     * bonding started, and the outcome arrives later through bondStateChange.
     */
    public boolean bondDevice(String mac) {
        BluetoothDevice device = getRemoteDevice(mac);
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        return device.createBond();
    }

    /**
     * An already unbonded device counts as success. removeBond is reached through reflection, so
     * failing to find it or call it returns false.
     */
    public boolean disBondDevice(String mac) {
        BluetoothDevice device = getRemoteDevice(mac);
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            return true;
        }
        try {
            Method m = BluetoothDevice.class.getMethod("removeBond");
            return (Boolean) m.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean getAclDisConnectState() {
        return aclDisConnect;
    }

    public boolean isAutoSetPin() {
        return autoSetPin;
    }

    public void enableAutoSetPin(boolean enable) {
        autoSetPin = enable;
    }

    public void setPinCode(String pin) {
        pinCode = pin;
    }

    /**
     * 取联迪设备的配对码：mode 0 为设备名的后四位，设备名不足四位或其他 mode 为 "0000"
     */
    public String getLandiPin(String landiMac, int mode) {
        String name = getRemoteDevice(landiMac).getName();
        // For example, a name ending in A1B2 gives "A1B2"; a null name or a three-character name
        // falls back to "0000".
        if (mode == 0 && name != null && name.length() >= 4) {
            return name.substring(name.length() - 4);
        }
        return "0000";
    }

    public Bluetooth.CONNECT_TYPE getCurrentConnectType() {
        return currentConnectType;
    }

    /**
     * After this reset, a reading of 0 means no connect attempt has finished since.
     */
    public void initConnectBlockTimeout() {
        connectBlockTime = 0;
    }

    /**
     * @return 最近一次 connect() 阻塞的时间 ms
     */
    public int getConnectBlocTimeout() {
        return connectBlockTime;
    }

    /**
     * 依次尝试：不加密服务记录、不加密 6 通道、加密服务记录
     */
    public BluetoothSocket connectBluetooth(String mac) {
        BluetoothDevice device = getRemoteDevice(mac);
        // Port 0 turns off the channel fallback inside both service-record calls, so channel 6
        // with one attempt is tried explicitly in between. Null is returned only after all three
        // attempts fail.
        BluetoothSocket socket = createInsecureRfcommSocketToServiceRecord(device, MY_UUID, 0);
        if (socket == null) {
            socket = createInsecureRfcommSocket(device, 6, 1);
        }
        if (socket == null) {
            socket = createRfcommSocketToServiceRecord(device, MY_UUID, 0);
        }
        return socket;
    }

    /**
     * 按服务记录建立加密连接；失败且 port 为 1~30 时改用该 RFCOMM 通道
     */
    public BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid, int port) {
        BluetoothSocket socket = null;
        try {
            // If createRfcommSocketToServiceRecord throws before any connect, this is logged and
            // treated like a failed connect, so the channel fallback still runs.
            socket = connect(device.createRfcommSocketToServiceRecord(uuid),
                    Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Channels outside 1 to 30 skip the fallback; for example, port 0 from connectBluetooth
        // returns the service-record result alone.
        if (socket == null && port > 0 && port <= 30) {
            socket = connect(channelSocket(device, "createRfcommSocket", port),
                    Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_RF_COMM_SOCKET);
        }
        return socket;
    }

    /**
     * 按服务记录建立不加密连接；失败且 port 为 1~30 时改用该 RFCOMM 通道
     */
    public BluetoothSocket createInsecureRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid, int port) {
        BluetoothSocket socket = null;
        try {
            socket = connect(device.createInsecureRfcommSocketToServiceRecord(uuid),
                    Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (socket == null && port > 0 && port <= 30) {
            // Falls back with a single attempt on the given channel.
            socket = createInsecureRfcommSocket(device, port, 1);
        }
        return socket;
    }

    /**
     * 按 RFCOMM 通道建立不加密连接，最多尝试 attemptTimes 次
     */
    public BluetoothSocket createInsecureRfcommSocket(BluetoothDevice device, int port, int attemptTimes) {
        // Each attempt builds a new socket because connect() closes a socket whose connect failed.
        // An attemptTimes of 0 or less returns null without trying.
        for (int i = 0; i < attemptTimes; i++) {
            BluetoothSocket socket = connect(channelSocket(device, "createInsecureRfcommSocket", port),
                    Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET);
            if (socket != null) {
                return socket;
            }
        }
        return null;
    }

    /**
     * Calls the socket factory named by method, which takes one int, through reflection. Any
     * lookup or call failure gives null, which connect() then passes straight back.
     */
    private BluetoothSocket channelSocket(BluetoothDevice device, String method, int channel) {
        try {
            Method m = BluetoothDevice.class.getMethod(method, int.class);
            return (BluetoothSocket) m.invoke(device, channel);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private BluetoothSocket connect(BluetoothSocket socket, Bluetooth.CONNECT_TYPE type) {
        // A null socket from a failed factory becomes a null result, so reflective failures flow
        // through the fallback chain like failed connects.
        if (socket == null) {
            return null;
        }
        // Any running scan is stopped before the blocking connect; devices already in the scan
        // lists stay there.
        bluetoothAdapter.cancelDiscovery();
        long start = System.currentTimeMillis();
        try {
            socket.connect();
            currentConnectType = type;
            Log.i(TAG, "connect success:" + type);
            return socket;
        } catch (IOException e) {
            Log.w(TAG, "connect " + type + " fail:" + e.getMessage());
            // A failed socket is closed here, so callers never receive it and never need to close
            // it.
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        } finally {
            // Runs on both paths, so failed attempts are timed too; for example, a connect that
            // fails after 4200 ms leaves 4200.
            connectBlockTime = (int) (System.currentTimeMillis() - start);
        }
    }

    public BluetoothServerSocket createBluetoothServerSocket() {
        try {
            // Returns null on IOException; the caller then has nothing to accept on.
            return bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVER_NAME, MY_UUID);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 阻塞等待客户端接入
     */
    public BluetoothSocket listenBluetooth(BluetoothServerSocket serverSocket) {
        try {
            // Blocks until a client connects; if serverSocket is closed from another thread,
            // accept throws and this returns null.
            return serverSocket.accept();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean sendMsg(BluetoothSocket socket, byte[] buf) {
        try {
            // Writes the whole buffer and flushes; the hex log line is written only after a
            // successful write.
            socket.getOutputStream().write(buf);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Log.i(TAG, "sendMsg:" + TypeTrans.byte2HexString(buf));
        return true;
    }

    public int readMsg(BluetoothSocket socket, byte[] buf) {
        return readMsg(socket, buf, buf.length, READ_TIMEOUT);
    }

    public int readMsg(BluetoothSocket socket, byte[] buf, int timeout) {
        return readMsg(socket, buf, buf.length, timeout);
    }

    /**
     * 在 timeout ms 内读满 maxLen 字节（不超过 buf 长度）
     * @return 读到的长度；出错且未读到数据时为 -1
     */
    public int readMsg(BluetoothSocket socket, byte[] buf, int maxLen, int timeout) {
        // Capped so reads never run past the end of buf.
        maxLen = Math.min(maxLen, buf.length);
        int count = 0;
        long start = System.currentTimeMillis();
        try {
            InputStream in = socket.getInputStream();
            // Loops until maxLen bytes are in or timeout ms have passed. For example, with maxLen
            // 10 and timeout 5000, 4 bytes at 100 ms and 6 at 300 ms return 10 at once; if only
            // the 4 arrive, 4 is returned after about 5000 ms.
            while (count < maxLen && System.currentTimeMillis() - start < timeout) {
                // Polling every 10 ms keeps read() from blocking past the deadline on an empty
                // stream.
                if (in.available() <= 0) {
                    Sleeper.sleep(10);
                    continue;
                }
                // Asks only for what is available and what still fits, so read does not wait and
                // stays inside buf.
                int n = in.read(buf, count, Math.min(in.available(), maxLen - count));
                // End of stream stops the loop and keeps what was read so far.
                if (n < 0) {
                    break;
                }
                count += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An error after some data returns that data's length; only an error with nothing read
            // gives -1. A timeout with nothing read returns 0, so 0 and -1 mean different things.
            if (count == 0) {
                count = -1;
            }
        }
        Log.i(TAG, "receive length:" + count);
        return count;
    }

    public boolean closeBluetoothSocket(BluetoothSocket socket) {
        return closeBluetoothSocket(socket, false);
    }

    /**
     * @param closeStreams 先关闭输入输出流再关闭 socket
     */
    public boolean closeBluetoothSocket(BluetoothSocket socket, boolean closeStreams) {
        // A null socket returns false without throwing.
        if (socket == null) {
            return false;
        }
        try {
            // If closing either stream throws, socket.close() is skipped and false is returned.
            if (closeStreams) {
                socket.getInputStream().close();
                socket.getOutputStream().close();
            }
            socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean closeBluetoothServerSocket(BluetoothServerSocket serverSocket) {
        if (serverSocket == null) {
            return false;
        }
        try {
            serverSocket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles each action registered in registerBluetoothReceiver. Adapter states other than the
     * four listed, and bond states other than the three listed, are ignored.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default makes a missing extra match no case.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothTurningOn();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothTurnOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bluetoothTurningOff();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothTurnOff();
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                    case BluetoothDevice.BOND_BONDED:
                        bondStateChange(BOND_STATE.BOND_BONDED);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        bondStateChange(BOND_STATE.BOND_BONDING);
                        break;
                    case BluetoothDevice.BOND_NONE:
                        bondStateChange(BOND_STATE.BOND_NONE);
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                startDiscovery();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                completeDiscovery();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // RSSI defaults to Short.MIN_VALUE when the broadcast has none, and that number is
                // stored as its string.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                synchronized (scanList) {
                    // A device already listed is dropped, so repeated found-broadcasts during one
                    // scan add each device once; BluetoothDevice equality compares addresses.
                    if (device == null || scanDevices.contains(device)) {
                        return;
                    }
                    Map<String, String> item = new HashMap<String, String>();
                    item.put(Bluetooth.EXTRA_NAME, device.getName());
                    item.put(Bluetooth.EXTRA_MAC, device.getAddress());
                    item.put(Bluetooth.EXTRA_RSSI, String.valueOf(rssi));
                    scanList.add(item);
                    scanDevices.add(device);
                }
                // The callback runs outside the lock and only for newly added devices.
                discoveryOneDevice(device);
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The setPin result is only logged, not acted on.
                if (autoSetPin && device != null) {
                    Log.i(TAG, "auto set pin:" + device.setPin(pinCode.getBytes(StandardCharsets.UTF_8)));
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                aclDisConnect = false;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                aclDisConnect = true;
            }
        }
    }
}
