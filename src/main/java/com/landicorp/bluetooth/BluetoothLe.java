/*
 * Wraps an Android Bluetooth LE GATT client in blocking calls for switching the adapter,
 * connecting, finding the read and write characteristics, turning on notifications and writing
 * data. Each blocking call closes a ConditionVariable, starts an asynchronous request through the
 * inner manager, then blocks for up to TIMEOUT until the matching callback records a result flag
 * and opens that variable. The connection handle, characteristics and flags are fields shared
 * between the caller's thread and the callbacks. Callers are expected to run connectDevices, then
 * enableReadWrite, then write, and finish with disConnectDevice. Incoming notification data goes
 * to the subclass through onReceive.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

public abstract class BluetoothLe {
    private static final String TAG = "landi_tag_andcomlib_BluetoothLe";
    /**
     * Wait limit in milliseconds (30 seconds) for every callback-driven wait in this class.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Turns each forwarded callback into updates of the outer fields, then opens the condition
     * variable that the waiting outer method blocks on.
     */
    class BluetoothLeManager extends BluetoothLeManagerBase {

        public BluetoothLeManager(Context context) {
            super(context);
        }

        /**
         * Scan results get no handling in this class.
         */
        @Override
        public void discoveryOneDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

        }

        @Override
        public void bluetoothTurningOn() {
            bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_ON;
        }

        @Override
        public void bluetoothTurnOn() {
            // Both STATE_ON and STATE_OFF open the same variable, so setBluetoothEnable checks
            // bluetoothAdapterState to tell which change arrived.
            bluetoothAdapterState = BluetoothAdapter.STATE_ON;
            enableConditionVariable.open();
        }

        @Override
        public void bluetoothTurningOff() {
            bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_OFF;
        }

        @Override
        public void bluetoothTurnOff() {
            bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
            enableConditionVariable.open();
        }

        @Override
        public void connectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful status together with STATE_CONNECTED counts as connected. Any
            // other event, including a plain disconnect, sets doEnableReadWrite so the next
            // enableReadWrite runs service discovery again.
            isConnected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED;
            if (!isConnected){
                doEnableReadWrite = true;
            } else {
                mBluetoothGatt = gatt;
            }
            // The same state-change callback serves both connect and disconnect, so it releases
            // both waiters.
            connectConditionVariable.open();
            disConnectConditionVariable.open();
        }

        @Override
        public void servicesDiscovered(BluetoothGatt gatt, int status) {
            // Success needs the service and both characteristics. Every branch ends by opening the
            // variable, so enableReadWrite gets a failure at once instead of waiting out the
            // timeout.
            if (status == BluetoothGatt.GATT_SUCCESS){
                BluetoothGattService mBluetoothGattService = gatt.getService(SERVER_UUID);
                if (mBluetoothGattService != null) {
                    readBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(READ_UUID);
                    writeBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(WRITE_UUID);
                    isDiscoverSuccess = readBluetoothGattCharacteristic != null && writeBluetoothGattCharacteristic != null;
                } else {
                    isDiscoverSuccess = false;
                }
            } else {
                isDiscoverSuccess = false;
            }
            discoveredConditionVariable.open();
        }

        @Override
        public void characteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            isWriteSuccess = status == BluetoothGatt.GATT_SUCCESS;
            if (isWriteSuccess){
                // After a successful write, enableReadWrite returns true without rediscovering
                // until a non-connected state change sets the flag again.
                doEnableReadWrite = false;
            }
            writeConditionVariable.open();
        }

        @Override
        public void characteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();

            // Called even when the value is null; only the log line checks for null.
            onReceive(value);

            if (value != null) {
                Log.i(TAG + "Base", "onCharacteristicChanged length:" + value.length);
            }
        }

        @Override
        public void descriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Result of writing the notification descriptor, read by enableReadWrite after its
            // wait.
            isEnableReadWrite = status == BluetoothGatt.GATT_SUCCESS;
            enableReadDataConditionVariable.open();
        }

    }

    public BluetoothLe(Context context){
        this.context = context;
        bluetoothLeManager = new BluetoothLeManager(context);
        // Seeds the cached adapter state, because callbacks only report later changes.
        bluetoothStateInit();
    }

    private void bluetoothStateInit() {
        if (isBluetoothEnable()){
            bluetoothAdapterState = BluetoothAdapter.STATE_ON;
        } else {
            bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
        }
    }

    public boolean isBluetoothEnable() {
        return bluetoothLeManager.isBluetoothLeEnable();
    }

    public boolean setBluetoothEnable(boolean enable) {
        return bluetoothLeManager.bluetoothEnable(enable);
    }

    public boolean setBluetoothEnable(boolean enable, boolean wait) {
        // If the adapter already matches the request, this returns true at once and no event is
        // awaited.
        if (bluetoothLeManager.isBluetoothEnable() == enable){
            return true;
        }

        // Closed before the request so an earlier open cannot release this wait.
        enableConditionVariable.close();
        if (!setBluetoothEnable(enable)){
            return false;
        }
        if (!wait) {
            return true;
        }
        //wait for bluetooth state change event.
        boolean result = enableConditionVariable.block(TIMEOUT)
                && (enable ? bluetoothAdapterState == BluetoothAdapter.STATE_ON : bluetoothAdapterState == BluetoothAdapter.STATE_OFF);

        // Closed again so the next call starts from a closed variable.
        enableConditionVariable.close();
        return result;
    }

    public boolean startLeScan(){
        return bluetoothLeManager.startLeScan();

    }

    public void stopLeScan(){
        bluetoothLeManager.stopLeScan();
    }

    public BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }

    public void registerBluetoothReceiver(){
        bluetoothLeManager.registerBluetoothLeReceiver();
    }

    public void unregisteredBluetoothReceiver(){
        bluetoothLeManager.unregisteredBluetoothLeReceiver();
    }

    /**
     * mBluetoothGatt is not set here; only a successful state-change callback assigns it. If the
     * request fails to start, times out or ends not connected, the gatt is disconnected and closed
     * and false is returned.
     */
    public boolean connectDevices(String mac, boolean autoConnect, boolean wait){

        Log.i(TAG, "mac:" + mac);
        connectConditionVariable.close();
        BluetoothGatt bluetoothGatt = bluetoothLeManager.connectGatt(mac, autoConnect);
        // Fixed 3-second pause between connectGatt and connect.
        Sleeper.sleep(3000);
        if (!bluetoothLeManager.connect(bluetoothGatt)){
            bluetoothLeManager.disconnect(bluetoothGatt);
            bluetoothLeManager.close(bluetoothGatt);
            return false;
        }
        // Without waiting, true only means the request started; isConnected and mBluetoothGatt are
        // filled in later by the callback.
        if (!wait) return true;
        if (connectConditionVariable.block(TIMEOUT)){
            if (isConnected){
                return true;
            } else {
                bluetoothLeManager.disconnect(bluetoothGatt);
                bluetoothLeManager.close(bluetoothGatt);
                return false;
            }
        } else {
            connectConditionVariable.close();
            bluetoothLeManager.disconnect(bluetoothGatt);
            bluetoothLeManager.close(bluetoothGatt);
            return false;
        }
    }

    public void disConnectDevice(boolean wait){
        if (mBluetoothGatt == null) return;
        // When no link is up, closing the gatt is enough and no callback is awaited.
        if (!isConnected) {
            bluetoothLeManager.close(mBluetoothGatt);
            mBluetoothGatt = null;
            return;
        }
        if (wait) {
            disConnectConditionVariable.close();
        }
        bluetoothLeManager.disconnect(mBluetoothGatt);
        if (wait) {
            // The block result is ignored, so the gatt is closed and the field cleared even after
            // a timeout.
            disConnectConditionVariable.block(TIMEOUT);
            disConnectConditionVariable.close();
        }
        bluetoothLeManager.close(mBluetoothGatt);
        mBluetoothGatt = null;
    }

    /**
     * Runs in order: service discovery, local notification on the read characteristic, then
     * writing ENABLE_NOTIFICATION_VALUE to its client configuration descriptor and waiting for
     * descriptorWrite. A failed step returns false. If the descriptor is absent, the result of
     * setCharacteristicNotification is returned.
     */
    public boolean enableReadWrite(){
        if (!isConnected) return false;
        if (mBluetoothGatt == null) return false;
        // Skips all steps while an earlier setup still counts as valid.
        if (!doEnableReadWrite){
            return true;
        }
        discoveredConditionVariable.close();
        if (!bluetoothLeManager.discoverServices(mBluetoothGatt)) return false;

        boolean result = discoveredConditionVariable.block(TIMEOUT) && isDiscoverSuccess;
        if (result) {
            result = bluetoothLeManager.setCharacteristicNotification(mBluetoothGatt, readBluetoothGattCharacteristic, true);
            if (result) {
                BluetoothGattDescriptor descriptor = readBluetoothGattCharacteristic.getDescriptor(BluetoothLeManager.DES_CLIENT_CHR_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    enableReadDataConditionVariable.close();
                    result = mBluetoothGatt.writeDescriptor(descriptor);
                    if (result) {
                        result = enableReadDataConditionVariable.block(TIMEOUT);
                        if (!result || !isEnableReadWrite) {
                            result = false;
                        }
                        enableReadDataConditionVariable.close();
                    }
                }
            }
        }
        // Closed again so a late discovery callback cannot satisfy the next call's wait.
        discoveredConditionVariable.close();
        return result;
    }

    /**
     * Requires a finished enableReadWrite, because writeBluetoothGattCharacteristic is assigned
     * only in servicesDiscovered.
     */
    public boolean write(byte[] data, boolean wait){
        if (!isConnected) {
            return false;
        }
        if (mBluetoothGatt == null) {
            return false;
        }
        writeBluetoothGattCharacteristic.setValue(data);
        writeBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Closed before the request so a previous write's open cannot satisfy this wait.
        writeConditionVariable.close();
        boolean result = bluetoothLeManager.writeCharacteristic(mBluetoothGatt, writeBluetoothGattCharacteristic);

        if (!result){
            return false;
        }
        if (!wait) {
            // Returns true once the write is queued, without checking isWriteSuccess.
            return result;
        } else {
            result = writeConditionVariable.block(TIMEOUT);
            if (!result || !isWriteSuccess) {
                result = false;
            }
            writeConditionVariable.close();
            return result;
        }
    }

    /**
     * Receives the raw value of every characteristic-changed notification, which may be null.
     */
    public abstract void onReceive(byte[] data);

    Context context;
    BluetoothLeManager bluetoothLeManager;
    ConditionVariable enableConditionVariable = new ConditionVariable();
    BluetoothGatt mBluetoothGatt = null;
    BluetoothGattCharacteristic readBluetoothGattCharacteristic;
    BluetoothGattCharacteristic writeBluetoothGattCharacteristic;
    ConditionVariable connectConditionVariable = new ConditionVariable();
    ConditionVariable discoveredConditionVariable = new ConditionVariable();
    ConditionVariable disConnectConditionVariable = new ConditionVariable();
    ConditionVariable writeConditionVariable = new ConditionVariable();
    ConditionVariable enableReadDataConditionVariable = new ConditionVariable();
    /**
     * Written by the state-change callback and read by the blocking methods.
     */
    boolean isConnected;
    boolean isDiscoverSuccess;
    boolean isEnableReadWrite = false;

    /**
     * Starts true so the first enableReadWrite runs discovery.
     */
    boolean doEnableReadWrite = true;
    boolean isWriteSuccess;
    /**
     * Most recent adapter state, set at construction and then by the manager's callbacks.
     */
    private int bluetoothAdapterState;

}
