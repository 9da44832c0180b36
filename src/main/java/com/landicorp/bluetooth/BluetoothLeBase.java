/*
 * Wraps Android's BLE API in blocking calls for one device that exposes a fixed service with a
 * read characteristic and a write characteristic. Scan results pass through MyLeScanCallback to
 * the abstract discoveryOneDevice. GATT events arrive on MyBluetoothGattCallback, which records
 * status fields and opens the ConditionVariables that connectDevices, disConnectDevice,
 * discoverServices, writeCharacteristic with waiting, and enableReadData block on for up to
 * TIMEOUT. The expected order is connectDevices, then discoverServices (which caches the two
 * characteristics), then enabling notifications, then writes. Notifications on the read
 * characteristic go to the abstract onCharacteristicChanged, and once registerBluetoothLeReceiver
 * is called, adapter on/off broadcasts go to the four abstract bluetoothTurn hooks.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.typetrans.TypeTrans;

import java.util.List;
import java.util.UUID;

/**
 * The status fields and condition variables are single instance fields, so overlapping connects,
 * discoveries or waited writes on one instance share and overwrite them.
 */
public abstract class BluetoothLeBase {
    private final static String TAG = "landi_tag_andcomlib_BluetoothLeBase";
    public final static UUID WRITE_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");//写的uuid
    public final static UUID SERVER_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");//服务的uuid
    private final static UUID READ_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");//读的uuid
    private static final String PREFIX = "0000";
    private static final String POSTFIX = "-0000-1000-8000-00805f9b34fb";
    /**
     * uuidFromStr turns "2902" into 00002902-0000-1000-8000-00805f9b34fb; the descriptor with this
     * UUID is the one written with ENABLE_NOTIFICATION_VALUE to turn on notifications.
     */
    private static final UUID DES_CLIENT_CHR_CONFIG = uuidFromStr("2902");


    private int bluetoothAdapterState;
    Context context;
    BluetoothManager bluetoothManager = null;
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set by the connection and discovery callbacks, so it holds whichever GATT last reported one
     * of those events; enableReadData writes through it rather than through a passed-in GATT.
     */
    BluetoothGatt mBluetoothGatt = null;
    /**
     * Both characteristic fields are set only by a successful onServicesDiscovered; they are null
     * before discovery or when SERVER_UUID or the characteristic is absent.
     */
    BluetoothGattCharacteristic writeBluetoothGattCharacteristic;
    BluetoothGattCharacteristic readBluetoothGattCharacteristic;

    MyBluetoothGattCallback myBluetoothGattCallback;
    /**
     * Status of the last onServicesDiscovered, read by discoverServices after its wait.
     */
    private int discoveryState;
    /**
     * True only when the last connection change had status 0 and newState STATE_CONNECTED; both
     * the connect and disconnect waits read it.
     */
    private boolean connectState;
    private boolean disConnectState;
    /**
     * Each variable is closed before a request, opened by the matching callback and blocked on
     * with TIMEOUT; once opened it stays open until closed again, so closing before the request
     * keeps a stale earlier event from ending the next wait at once.
     */
    private ConditionVariable sendConditionVariable = new ConditionVariable();
    private ConditionVariable readConditionVariable = new ConditionVariable();
    private ConditionVariable discoveryConditionVariable = new ConditionVariable();
    private ConditionVariable connectConditionVariable = new ConditionVariable();
    private ConditionVariable disConnectConditionVariable = new ConditionVariable();
    /**
     * Milliseconds, passed to every ConditionVariable.block call.
     */
    private static final int TIMEOUT = 30000;
    /**
     * Status of the last onCharacteristicWrite, whichever characteristic it was for.
     */
    private int writeCharacteristicState;
    MyLeScanCallback myLeScanCallback;
    private ConditionVariable enableReadDataConditionVariable = new ConditionVariable();

    /**
     * The manager and adapter are looked up once here; the scan methods look the adapter up again
     * on each call.
     */
    public BluetoothLeBase(final Context context) {
        this.context = context;
        this.bluetoothManager = getBluetoothManager();
        this.bluetoothAdapter = getBluetoothAdapter();

        myBluetoothGattCallback = new MyBluetoothGattCallback();
        myLeScanCallback = new MyLeScanCallback();
    }

    // Expands a 16-bit short UUID into the full Bluetooth base UUID
    private static UUID uuidFromStr(String shortUuid) {
        // Only strings of exactly four characters are accepted: "2902" gives a full UUID, "290"
        // returns null.
        if (!shortUuid.matches(".{4}"))
            return null;

        return UUID.fromString(PREFIX + shortUuid + POSTFIX);
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        return getBluetoothManager().getAdapter();
    }

    public boolean isBluetoothLeEnable() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Returns true without touching the adapter when it is already in the requested state;
     * otherwise the result only says whether the enable or disable request was accepted, and the
     * actual change is reported later through ACTION_STATE_CHANGED.
     */
    public boolean bluetoothEnable(boolean enable) {

        if (enable != isBluetoothLeEnable()) {
            if (enable) {
                return bluetoothAdapter.enable();
            }
            return bluetoothAdapter.disable();
        }
        return true;
    }


    /**
     * Called by MyLeScanCallback for each scan result, after the result is logged.
     */
    public abstract void discoveryOneDevice(BluetoothDevice device, final int rssi,
                                            final byte[] scanRecord);

    private boolean startLeScan( BluetoothAdapter.LeScanCallback callback) {
        return getBluetoothAdapter().startLeScan(callback);
    }
    /**
     * Results go to discoveryOneDevice until stopLeScan() is called, which passes the same
     * callback instance so the scan can be matched and stopped.
     */
    public boolean startLeScan() {
        return getBluetoothAdapter().startLeScan(myLeScanCallback);
    }
    private void stopLeScan( BluetoothAdapter.LeScanCallback callback) {
        getBluetoothAdapter().stopLeScan(callback);
    }
    public void stopLeScan() {
        getBluetoothAdapter().stopLeScan(myLeScanCallback);
    }

    private BluetoothDevice getRemoteDevice(String address) {
        return bluetoothAdapter.getRemoteDevice(address);
    }
    private BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        Log.i(TAG, "BluetoothGatt:connectGatt");
        return device.connectGatt(context, autoConnect, callback);
    }

    /**
     * Routes every event to myBluetoothGattCallback, which the blocking methods below depend on
     * for their waits.
     */
    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect) {
        return connectGatt(device,autoConnect, myBluetoothGattCallback);
    }

    private BluetoothGatt connectGatt(String address, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothDevice device = getRemoteDevice(address);
        return connectGatt(device, autoConnect, callback);
    }

    /**
     * getRemoteDevice throws IllegalArgumentException when the address is not a valid MAC string.
     */
    public BluetoothGatt connectGatt(String address, boolean autoConnect) {
        BluetoothDevice device = getRemoteDevice(address);
        return connectGatt(device,autoConnect);
    }

    public boolean connect(BluetoothGatt gatt) {
        Log.i(TAG, "BluetoothGatt:connect");
        return gatt.connect();

    }


    public void close(BluetoothGatt gatt) {
        gatt.close();
        Log.i(TAG, "BluetoothGatt:close");
    }

    public void disconnect(BluetoothGatt gatt) {
        gatt.disconnect();
        Log.i(TAG, "BluetoothGatt:disconnect");
    }

    /**
     * Creates the GATT client, waits three seconds, calls connect, then waits up to TIMEOUT for a
     * connection callback; returns the GATT only when that callback reported a successful
     * connection, and otherwise disconnects and closes it and returns null.
     */
    public BluetoothGatt connectDevices(final String mac, boolean autoConnect) {
        Log.i(TAG, "mac:" + mac);
        // Closed before connectGatt because the connection callback may fire as soon as the client
        // is created, before connect is called.
        connectConditionVariable.close();
        BluetoothGatt gatt = connectGatt(mac,autoConnect);
        if (gatt == null) {
            return null;
        }
        boolean blocked;

        Sleeper.sleep(3000);

        if (!connect(gatt)) {
            disconnect(gatt);
            close(gatt);
            return null;
        }

        // block returns false on timeout; true only means some connection-state event arrived, so
        // connectState decides whether it was a successful connect.
        blocked = connectConditionVariable.block(TIMEOUT);
        if (blocked) {
            if (connectState) {
                return gatt;
            }
        }
        disconnect(gatt);
        close(gatt);
        return null;
    }

    /**
     * Null counts as already disconnected; for any other GATT it is closed after the wait, and
     * true is returned only if a state-change callback arrived within TIMEOUT and left
     * connectState false.
     */
    public boolean disConnectDevice(BluetoothGatt gatt) {
        if (gatt == null) {
            return true;
        }
        disConnectConditionVariable.close();
        disconnect(gatt);
        boolean blocked = disConnectConditionVariable.block(TIMEOUT);
        disConnectConditionVariable.close();
        close(gatt);
        if (blocked) {
            if (!connectState) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when onServicesDiscovered reports GATT_SUCCESS within TIMEOUT; by then the
     * cached read and write characteristics have been set, possibly to null.
     */
    public boolean discoverServices(BluetoothGatt gatt) {
        discoveryConditionVariable.close();
        if (!gatt.discoverServices()) {
            return false;
        }
        boolean blocked = discoveryConditionVariable.block(TIMEOUT);
        discoveryConditionVariable.close();
        if (blocked) {
            if (discoveryState == BluetoothGatt.GATT_SUCCESS) {
                return true;
            }
        }
        return false;
    }

    public List<BluetoothGattService> getServices(BluetoothGatt gatt) {
        return gatt.getServices();
    }

    /**
     * Linear search over every service; returns the first characteristic with a matching UUID, or
     * null, which is also the result when no services have been discovered.
     */
    public BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, UUID uuid) {
        List<BluetoothGattService> services = gatt.getServices();
        for (BluetoothGattService gattService : services) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().equals(uuid)) {
                    return gattCharacteristic;
                }
            }
        }
        return null;
    }
    /**
     * Both getters return the characteristic cached by discovery, whatever GATT is passed.
     */
    private BluetoothGattCharacteristic getWriteGattCharacteristic(BluetoothGatt gatt) {
        return writeBluetoothGattCharacteristic;
    }
    private BluetoothGattCharacteristic getReadGattCharacteristic(BluetoothGatt gatt) {
        return readBluetoothGattCharacteristic;
    }

    public abstract void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic);
    public boolean writeCharacteristic(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
        return gatt.writeCharacteristic(characteristic);
    }
    /**
     * Uses the cached write characteristic with acknowledged writes; returns false when gatt is
     * null or discovery found no write characteristic, and otherwise whether the write was
     * started, not whether it completed.
     */
    public boolean writeCharacteristic(BluetoothGatt gatt,byte[] bytes) {
        if(gatt==null){
            Log.e(TAG,"lost connection");
            return false;
        }
        if (this.writeBluetoothGattCharacteristic != null) {
            this.writeBluetoothGattCharacteristic.setValue(bytes);
            this.writeBluetoothGattCharacteristic
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return writeCharacteristic(gatt,writeBluetoothGattCharacteristic);
        }
        return false;
    }

    /**
     * Without isWait this returns once the write is started; with it, success also needs
     * onCharacteristicWrite for WRITE_UUID within TIMEOUT with GATT_SUCCESS. The close beforehand
     * keeps an earlier write's callback from satisfying this wait.
     */
    public boolean writeCharacteristic(BluetoothGatt gatt,byte[] bytes, boolean isWait) {
        sendConditionVariableClose();
        if (!writeCharacteristic(gatt,bytes)) {
            return false;
        }

        if (!isWait) {
            return true;
        }
        boolean blocked = sendConditionVariableBlock(TIMEOUT);
        if (writeCharacteristicState == BluetoothGatt.GATT_SUCCESS
                && blocked) {
            sendConditionVariableClose();
            return true;
        }
        sendConditionVariableClose();
        return false;
    }

    private void sendConditionVariableOpen() {
        sendConditionVariable.open();
    }

    private boolean sendConditionVariableBlock(int timeOut) {
        return sendConditionVariable.block(timeOut);
    }

    private void sendConditionVariableClose() {
        sendConditionVariable.close();
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        return gatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Enables notifications locally and writes the descriptor without waiting for
     * onDescriptorWrite; the result is only whether the descriptor write was started, and false
     * when the characteristic or descriptor is missing.
     */
    public boolean readCharacteristicNotification(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = getReadGattCharacteristic(gatt);
        boolean flag1 = false;
        if (characteristic != null) {
            this.setCharacteristicNotification(gatt,characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DES_CLIENT_CHR_CONFIG);
            if(descriptor!=null){
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                flag1 = gatt.writeDescriptor(descriptor);
            }

        }
        Log.i(TAG, "readCharacteristicNotification:"+flag1);
        return flag1;
    }
    /**
     * Any GATT state other than STATE_CONNECTED, including connecting, gives false.
     */
    public boolean isConnect(String mac) {
        BluetoothDevice remoteDevice = getRemoteDevice(mac);
        int state = bluetoothManager.getConnectionState(remoteDevice, BluetoothGatt.GATT);
        if (state == BluetoothProfile.STATE_CONNECTED) {
            return true;
        }
        return false;
    }
    private BluetoothReceiver mReceiver = null;

    /**
     * The null check makes repeated calls register only one receiver, and unregistering resets it
     * so registering again works.
     */
    public void registerBluetoothLeReceiver() {
        if (mReceiver == null) {
            Log.i(TAG, "registerBluetoothLeReceiver...");
            mReceiver = new BluetoothReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1000);
            intentFilter
                    .addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            context.registerReceiver(mReceiver, intentFilter);
        }
    }

    public void unregisteredBluetoothLeReceiver() {
        if (mReceiver != null) {
            Log.i(TAG, "unregisteredBluetoothLeReceiver...");
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Maps each adapter state broadcast to its abstract hook; a missing EXTRA_STATE yields -1,
     * which matches no case and is ignored.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent
                            .getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.i(TAG, "BluetoothAdapter.STATE_OFF");
                            bluetoothTurnOff();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.i(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                            bluetoothTurningOff();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.i(TAG, "BluetoothAdapter.STATE_ON");
                            bluetoothTurnOn();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.i(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                            bluetoothTurningOn();
                            break;
                    }
                }

            }
        }
    }

    public abstract void bluetoothTurningOff();

    public abstract void bluetoothTurnOn();

    public abstract void bluetoothTurningOn();

    public abstract void bluetoothTurnOff();

    /**
     * Like readCharacteristicNotification but works on mBluetoothGatt and waits for
     * onDescriptorWrite; false when the read characteristic or descriptor is missing, notification
     * setup is refused, the descriptor write is not started, or no callback arrives within
     * TIMEOUT.
     */
    private boolean enableReadData() {

        if (readBluetoothGattCharacteristic == null) {
            return false;
        }
        if (!setCharacteristicNotification(mBluetoothGatt, readBluetoothGattCharacteristic,
                true)) {
            return false;
        }


        BluetoothGattDescriptor descriptor = readBluetoothGattCharacteristic.getDescriptor(DES_CLIENT_CHR_CONFIG);
        if (descriptor == null) {
            return false;
        }
        // Closed before the write so only the callback for this descriptor write can release the
        // wait.
        enableReadDataConditionVariable.close();
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean writeDescriptor = mBluetoothGatt.writeDescriptor(descriptor);
        Log.i(TAG, "writeDescriptor = " + writeDescriptor);
        if (writeDescriptor) {
            writeDescriptor = enableReadDataConditionVariable.block(TIMEOUT);
            if (writeDescriptor) {
                enableReadDataConditionVariable.close();

            }
        }


        return writeDescriptor;
    }
    class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.i(TAG, "device name:" + device.getName() + "#mac:" + device.getAddress()
                    + "#rssi:" + rssi+"#scanRecord:"+ TypeTrans.byte2HexString(scanRecord));
            discoveryOneDevice(device, rssi, scanRecord);
        }

    }

    class MyBluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            mBluetoothGatt = gatt;
            Log.i(TAG, "onConnectionStateChange status:" + status + " ; newState:" + newState);
            connectState = status == 0 && newState == BluetoothProfile.STATE_CONNECTED;
            connectConditionVariable.open();
            disConnectConditionVariable.open();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            mBluetoothGatt = gatt;
            discoveryState = status;
            Log.i(TAG, "onServicesDiscovered status:" + status);
            // On a failed discovery the cached characteristics keep their previous values.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService bluetoothGattService = gatt.getService(SERVER_UUID);
                readBluetoothGattCharacteristic = bluetoothGattService == null ? null
                        : bluetoothGattService.getCharacteristic(READ_UUID);
                writeBluetoothGattCharacteristic = bluetoothGattService == null ? null
                        : bluetoothGattService.getCharacteristic(WRITE_UUID);
            }
            // Opened for every status, so discoverServices ends its wait on failure too and then
            // checks discoveryState.
            discoveryConditionVariable.open();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Only logs; no read path in this class waits on this callback.
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicRead" + " characteristic:"
                    + TypeTrans.byte2HexString(characteristic.getValue()) + " ; status:" + status);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicWrite" + "  ; status:" + status);
            writeCharacteristicState = status;
            // Writes to other characteristics record their status above but never release the
            // waiting writer.
            if (characteristic.getUuid().equals(WRITE_UUID)) {
                sendConditionVariableOpen();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications from any other characteristic are dropped.
            if (characteristic.getUuid().equals(READ_UUID)) {
                BluetoothLeBase.this.onCharacteristicChanged(gatt,characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorWrite");
            // Released for any descriptor write whatever its status, so a true result from
            // enableReadData means a callback arrived, not that the peripheral accepted the value.
            enableReadDataConditionVariable.open();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.i(TAG, "onReliableWriteCompleted status:" + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i(TAG, "onReadRemoteRssi");
        }

    }
}
