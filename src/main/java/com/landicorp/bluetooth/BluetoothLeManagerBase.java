/*
 * Base class wrapping one BluetoothAdapter for BLE work: switching the radio, scanning, opening
 * GATT links, discovering services, enabling notifications and writing characteristics. Each
 * operation only starts a request. Results come back through one shared scan callback, one shared
 * GATT callback and an optional adapter-state receiver, and each forwards to an abstract method
 * the subclass implements. A GATT link needs its calls in order: connectGatt, then wait for
 * connectionStateChange, then discoverServices, then wait for servicesDiscovered, before
 * setCharacteristicNotification or writeCharacteristic.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.poslog.Log;

import java.util.UUID;

/**
 * BLE 操作的基类：开关、扫描、GATT 连接、服务发现、通知与写特征值，均不阻塞；
 * 结果由 GATT 回调与开关广播通过抽象回调交给子类。
 */
public abstract class BluetoothLeManagerBase {
    private static final String TAG = "landi_tag_andcomlib_BluetoothLeManagerBase";
    public static final UUID SERVER_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");//服务的uuid
    public static final UUID WRITE_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");//写的uuid
    /**
     * gattCallback forwards changes only for this characteristic; notifications from any other
     * characteristic are dropped.
     */
    public static final UUID READ_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");//读的uuid
    /**
     * UUID of the standard Client Characteristic Configuration descriptor. Writing its enable
     * value makes the remote side send notifications, which setCharacteristicNotification alone
     * does not do.
     */
    public static final UUID DES_CLIENT_CHR_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Package-private, so only code in this package, including subclasses there, can use context
     * and bluetoothAdapter directly.
     */
    Context context;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null while registered, and this also guards against registering twice.
     */
    private BroadcastReceiver receiver;

    /**
     * One instance is kept for the object's whole life because stopLeScan must receive the same
     * object that startLeScan did.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            discoveryOneDevice(device, rssi, scanRecord);
        }
    };

    /**
     * Shared by every connectGatt call, so all links opened by this object report to the same
     * abstract methods, and the gatt argument tells them apart.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
            // status is the GATT status of the change, and newState is a BluetoothProfile state
            // such as STATE_CONNECTED.
            connectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            servicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (READ_UUID.equals(characteristic.getUuid())) {
                characteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            descriptorWrite(gatt, descriptor, status);
        }
    };

    public BluetoothLeManagerBase(Context context) {
        this.context = context;
        // getAdapter returns null on a device without Bluetooth, and every adapter call here would
        // then throw.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
    }

    /**
     * Called from leScanCallback for each scan result while a scan started by startLeScan runs.
     */
    public abstract void discoveryOneDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * This method and the three after it fire only after registerBluetoothLeReceiver, from adapter
     * state broadcasts.
     */
    public abstract void bluetoothTurningOn();

    public abstract void bluetoothTurnOn();

    public abstract void bluetoothTurningOff();

    public abstract void bluetoothTurnOff();

    public abstract void connectionStateChange(BluetoothGatt gatt, int status, int newState);

    public abstract void servicesDiscovered(BluetoothGatt gatt, int status);

    public abstract void characteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    public abstract void characteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    public abstract void descriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * 蓝牙已打开且设备支持 BLE
     */
    public boolean isBluetoothLeEnable() {
        // Needs both the radio on and the BLE system feature, so it is false on a BLE-capable
        // device whose Bluetooth is off.
        return bluetoothAdapter.isEnabled()
                && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    public boolean isBluetoothEnable() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 已处于目标状态时直接返回 true，否则返回开关请求是否被接受
     */
    public boolean bluetoothEnable(boolean enable) {
        // A true result from enable() or disable() only means the request was accepted; the change
        // finishes later and reaches bluetoothTurnOn or bluetoothTurnOff if the receiver is
        // registered.
        if (enable == bluetoothAdapter.isEnabled()) {
            return true;
        }
        return enable ? bluetoothAdapter.enable() : bluetoothAdapter.disable();
    }

    public boolean startLeScan() {
        // Scanning runs until stopLeScan is called with the same callback.
        return bluetoothAdapter.startLeScan(leScanCallback);
    }

    public void stopLeScan() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    public BluetoothGatt connectGatt(String mac, boolean autoConnect) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, such as
        // lowercase hex or missing colons.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        // Returns at once, and the connection outcome arrives in connectionStateChange. The caller
        // holds the returned BluetoothGatt and passes it to the other methods.
        return device.connectGatt(context, autoConnect, gattCallback);
    }

    public boolean connect(BluetoothGatt gatt) {
        // Reconnects an existing gatt; null gives false instead of throwing.
        return gatt != null && gatt.connect();
    }

    public void disconnect(BluetoothGatt gatt) {
        if (gatt != null) {
            // After disconnect the gatt can still reconnect through connect, while close releases
            // it.
            gatt.disconnect();
        }
    }

    public void close(BluetoothGatt gatt) {
        if (gatt != null) {
            // Once closed, the gatt cannot be reused and no more callbacks arrive for it.
            gatt.close();
        }
    }

    /**
     * 只发起服务发现，结果在 servicesDiscovered 回调
     */
    public boolean discoverServices(BluetoothGatt gatt) {
        // Unlike connect and disconnect, a null gatt throws here.
        return gatt.discoverServices();
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        // Enables local delivery only; the remote side also needs DES_CLIENT_CHR_CONFIG written,
        // and that completion arrives in descriptorWrite.
        return gatt.setCharacteristicNotification(characteristic, enable);
    }

    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The characteristic's value must be set beforehand, and completion arrives in
        // characteristicWrite. Android runs one GATT operation at a time, so a new request made
        // before that callback returns false.
        return gatt.writeCharacteristic(characteristic);
    }

    public void registerBluetoothLeReceiver() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The default -1 covers intents without the extra; it matches no case and is
                // ignored, like any other state.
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
            }
        };
        // Registered on context, so unregisteredBluetoothLeReceiver must run before that context
        // is destroyed, or Android reports a leaked receiver.
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisteredBluetoothLeReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field allows registering again and makes a second unregister do
            // nothing, rather than unregisterReceiver throwing for an unknown receiver.
            receiver = null;
        }
    }
}
