/*
 * Wraps a BluetoothManagerBase so callers can switch the adapter, bond, scan and open RFCOMM
 * sockets, with most methods passing straight through to the manager. The inner BluetoothManager
 * subclass receives the manager's callbacks and feeds them back into the enclosing instance: it
 * records the adapter state and scan flags and opens one of three ConditionVariables.
 * bluetoothEnable, bondDevice and disBondDevice close their variable and issue the request. When
 * asked to block, they wait up to TIMEOUT for the matching callback to open it. The adapter state
 * and scan flags are seeded from the adapter in the constructor and after that change only through
 * those callbacks and scanBluetoothDevices.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Bluetooth {
    private static final String TAG = "landi_tag_andcomlib_bluetooth";
    public enum CONNECT_TYPE {
        CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD,
        CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET,

        CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD,
        CONNECT_TYPE_CREATE_RF_COMM_SOCKET
    }

    /**
     * Milliseconds the blocking enable, bond and unbond calls wait for their callback, that is 30
     * s.
     */
    private static final int TIMEOUT = 30000;
    /**
     * Each variable is closed before its request and opened by an inner-manager callback; an
     * opened ConditionVariable stays open until closed, so closing first keeps an earlier callback
     * from releasing a new wait.
     */
    ConditionVariable enableConditionVariable = new ConditionVariable();
    ConditionVariable bondConditionVariable = new ConditionVariable();
    ConditionVariable disBondConditionVariable = new ConditionVariable();
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_MAC = "extra_mac";
    public static final String EXTRA_RSSI = "extra_rssi";

    /**
     * Holds a BluetoothAdapter STATE_* value, written by bluetoothStateInit and the four turn
     * on/off callbacks and read by bluetoothEnable to confirm the final state.
     */
    private int mBluetoothAdapterState;
    private boolean isStartScan, isStopScan;
    Context context;
    BluetoothManagerBase bluetoothManagerBase;

    public Bluetooth(Context context) {
        this.context = context;
        // The manager has to exist before bluetoothStateInit runs, because that method queries it.
        bluetoothManagerBase = new BluetoothManager(context);
        bluetoothStateInit();
    }

    public static boolean checkBluetoothAddress(String mac){
        return BluetoothAdapter.checkBluetoothAddress(mac);
    }

    private boolean isStartScan(){
        return isStartScan;
    }

    private boolean isStopScan(){
        return isStopScan;
    }

    /**
     * Without this seeding the field would stay at the int default 0 until the first callback;
     * only STATE_ON or STATE_OFF can be set here, chosen by isBluetoothEnable.
     */
    private void bluetoothStateInit(){

        if(isBluetoothEnable()) {
            mBluetoothAdapterState = BluetoothAdapter.STATE_ON;
        }else{
            mBluetoothAdapterState = BluetoothAdapter.STATE_OFF;
        }

        // Discoverability, not a running scan, decides the starting flags: discoverable counts as
        // started and not stopped.
        if(isDiscoverable()){
            isStopScan = false;
            isStartScan = true;
        }else{
            isStopScan = true;
            isStartScan = false;
        }
    }

    /**
     * Returns -1 when the manager throws, otherwise the manager's value.
     */
    public int getType(BluetoothDevice remoteDevice) {
        int bluetoothDeviceType = -1;
        try {
            bluetoothDeviceType = bluetoothManagerBase.getType(remoteDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bluetoothDeviceType;
    }

    public void registerBluetoothReceiver() {
        bluetoothManagerBase.registerBluetoothReceiver();
    }

    public void unregisteredBluetoothReceiver() {
        bluetoothManagerBase.unregisteredBluetoothReceiver();
    }

    public int getBluetoothAdapterState() {
        Log.i(TAG,"getBluetoothAdapterState:"+ mBluetoothAdapterState);
        return mBluetoothAdapterState;
    }

    /**
     * Returns true without acting when the adapter is already in the requested state. Otherwise it
     * asks the manager to switch; without block the result is that request's result. With block
     * and a successful request it waits up to TIMEOUT for the turn-on or turn-off callback and
     * then also requires the recorded state to match, so a timeout, or enabling that ends in
     * STATE_OFF, yields false.
     */
    public boolean bluetoothEnable(boolean enable, boolean block) {
        boolean ret = true;
        if (bluetoothManagerBase.isBluetoothEnable() == !enable) {
            // Closed before the request so a callback from an earlier switch cannot release the
            // wait below.
            enableConditionVariable.close();
            ret = bluetoothManagerBase.setBluetoothEnable(enable);
            if (block && ret) {
                ret = enableConditionVariable.block(TIMEOUT);
                if (enable) {
                    ret = ret && (mBluetoothAdapterState == BluetoothAdapter.STATE_ON);
                } else {
                    ret = ret && (mBluetoothAdapterState == BluetoothAdapter.STATE_OFF);
                }
                // Closed again so the next call starts from a closed variable even after a
                // successful wait.
                enableConditionVariable.close();
            }
        }
        Log.i(TAG,"bluetoothEnable("+enable+","+block+")"+ "  = " + ret);
        return ret;
    }

    public boolean isBluetoothEnable() {
        return bluetoothManagerBase.isBluetoothEnable();
    }

    public String getLocalMac() {
        return bluetoothManagerBase.getLocalMac();
    }

    public String getLocalName() {
        return bluetoothManagerBase.getLocalName();
    }

    /**
     * The start flag is cleared before the request and turns true again only through the
     * startDiscovery callback.
     */
    public boolean scanBluetoothDevices() {
        isStartScan = false;
        return bluetoothManagerBase.scanBluetoothDevices();
    }

    public boolean cancelDiscovery() {
        return bluetoothManagerBase.cancelDiscovery();
    }

    public boolean isDiscoverable() {
        return bluetoothManagerBase.isDiscoverable();
    }

    public ArrayList<Map<String, String>> getScanBluetoothDevice() {
        return bluetoothManagerBase.getScanBluetoothDevice();
    }

    public List<BluetoothDevice> getScanBluetoothDevices() {
        return bluetoothManagerBase.getScanBluetoothDevices();
    }

    public int getDiscoverableTimeout() {
        return bluetoothManagerBase.getDiscoverableTimeout();
    }

    public String getMacAddress(BluetoothDevice device) {
        return bluetoothManagerBase.getMacAddress(device);
    }

    public String getBluetoothDeviceName(BluetoothDevice device) {
        return bluetoothManagerBase.getBluetoothDeviceName(device);
    }

    public int getBluetoothBondState(BluetoothDevice device) {
        return bluetoothManagerBase.getBluetoothBondState(device);
    }

    /**
     * Returns true at once if mac is already bonded. Otherwise it requests bonding; without block
     * the result is the request's return value, while with block that value is replaced by whether
     * a BOND_BONDED callback arrived within TIMEOUT.
     */
    public boolean bondDevice(String mac, boolean block) {
        boolean ret = true;
        if (!bluetoothManagerBase.isBond(mac)) {
            bondConditionVariable.close();
            ret = bluetoothManagerBase.bondDevice(mac);
            if (block) {
                ret = bondConditionVariable.block(TIMEOUT);
                bondConditionVariable.close();
            }
        }
        return ret;
    }

    /**
     * Mirror of bondDevice: it acts only when mac is bonded, and when blocking it waits for a
     * BOND_NONE callback instead.
     */
    public boolean disBondDevice(String mac, boolean block) {
        boolean ret = true;
        if (bluetoothManagerBase.isBond(mac)) {
            disBondConditionVariable.close();
            ret = bluetoothManagerBase.disBondDevice(mac);
            if (block) {
                ret = disBondConditionVariable.block(TIMEOUT);
                disBondConditionVariable.close();
            }
        }
        return ret;
    }

    public boolean isBond(String mac) {
        return bluetoothManagerBase.isBond(mac);
    }

    public int getBondState(BluetoothDevice device) {
        return bluetoothManagerBase.getBondState(device);
    }

    /**
     * Resolves the address to a device through the manager, then uses the device overload.
     */
    public int getBondState(String mac) {
        BluetoothDevice device = bluetoothManagerBase.getRemoteDevice(mac);
        return getBondState(device);
    }

    public BluetoothDevice getRemoteDevice(String mac) {
        return bluetoothManagerBase.getRemoteDevice(mac);
    }

    public BluetoothSocket connectBluetooth(String mac) {
        return bluetoothManagerBase.connectBluetooth(mac);
    }

    /**
     * Both service-record variants pass the manager's MY_UUID along with port.
     */
    public BluetoothSocket createRfcommSocketToServiceRecord(String mac,
                                                             int port) {
        BluetoothDevice bluetoothDevice = bluetoothManagerBase
                .getRemoteDevice(mac);
        return bluetoothManagerBase.createRfcommSocketToServiceRecord(
                bluetoothDevice, BluetoothManagerBase.MY_UUID, port);
    }

    public BluetoothSocket createInsecureRfcommSocketToServiceRecord(
            String mac, int port) {
        BluetoothDevice bluetoothDevice = bluetoothManagerBase
                .getRemoteDevice(mac);
        return bluetoothManagerBase.createInsecureRfcommSocketToServiceRecord(
                bluetoothDevice, BluetoothManagerBase.MY_UUID, port);
    }

    public BluetoothSocket createInsecureRfcommSocket(String mac, int port,
                                                      int attemptTimes) {
        BluetoothDevice bluetoothDevice = bluetoothManagerBase
                .getRemoteDevice(mac);
        return bluetoothManagerBase.createInsecureRfcommSocket(bluetoothDevice, port,
                attemptTimes);
    }

    public void initConnectBlockTimeout() {
        bluetoothManagerBase.initConnectBlockTimeout();
    }

    public int getConnectBlocTimeout() {
        return bluetoothManagerBase.getConnectBlocTimeout();
    }

    public boolean closeBluetoothSocket(BluetoothSocket bluetoothSocket) {
        return bluetoothManagerBase.closeBluetoothSocket(bluetoothSocket);
    }

    public boolean closeBluetoothSocket(BluetoothSocket bluetoothSocket, boolean staticSocket) {
        return bluetoothManagerBase.closeBluetoothSocket(bluetoothSocket, staticSocket);
    }

    public boolean closeBluetoothServerSocket(BluetoothServerSocket bluetoothServerSocket) {
        return bluetoothManagerBase.closeBluetoothServerSocket(bluetoothServerSocket);
    }

    public BluetoothServerSocket createBluetoothServerSocket() {
        return bluetoothManagerBase.createBluetoothServerSocket();
    }

    public boolean getAclDisConnectState() {
        return bluetoothManagerBase.getAclDisConnectState();
    }

    public CONNECT_TYPE getCurrentConnectType() {
        return bluetoothManagerBase.getCurrentConnectType();
    }

    public BluetoothSocket listenBluetooth(BluetoothServerSocket bluetoothServerSocket) {
        return bluetoothManagerBase.listenBluetooth(bluetoothServerSocket);
    }

    public boolean send(BluetoothSocket btSocket, byte[] data) {
        return bluetoothManagerBase.sendMsg(btSocket, data);
    }

    public int read(BluetoothSocket btSocket, byte[] data, int outTime_exten) {
        return bluetoothManagerBase.readMsg(btSocket, data, outTime_exten);
    }

    public int read(BluetoothSocket btSocket, byte[] data) {
        return bluetoothManagerBase.readMsg(btSocket, data);
    }

    public int read(BluetoothSocket btSocket, byte[] data, int offset, int outTime_exten) {
        return bluetoothManagerBase.readMsg(btSocket, data, offset, outTime_exten);
    }

    public boolean isAutoSetPin() {
        return bluetoothManagerBase.isAutoSetPin();
    }

    public void enableAutoSetPin(boolean b) {
         bluetoothManagerBase.enableAutoSetPin(b);
    }

    public void setPinCode(String pin) {
        bluetoothManagerBase.setPinCode(pin);
    }

    public String getLandiPin(String landiMac) {
        return bluetoothManagerBase.getLandiPin(landiMac, 0);
    }
    /**
     * Round-trip check that connects to mac and logs how long the connect took, sends data, and
     * reads into a buffer of the same length with a 10000 time-out argument. It returns false only
     * when the connect yields null or the send fails. Once the send succeeds it returns true
     * whether or not the read matches; the comparison only produces a log line.
     */
    public boolean test(String mac, byte[] data){
        int testLen = data.length;
        byte[] getData = new byte[testLen];
        long start2 = System.currentTimeMillis();
        BluetoothSocket btSocket = connectBluetooth(mac);
        long stop2 = System.currentTimeMillis();
        if(!(btSocket != null)) {
            return false;
        }
        Log.i(TAG, "connect Time = " + (stop2-start2));
        if(!send(btSocket, data)) {
            // Closed here because this path returns before the closing call at the end.
            closeBluetoothSocket(btSocket);
            return false;
        }
        if(read(btSocket, getData, testLen, 10000) == testLen) {
            if(FileCfg.cmpBuf(data, getData)) {
                Log.i(TAG, "cmpBuf success");
            }
        }
        closeBluetoothSocket(btSocket);
        return true;
    }

    /**
     * Callback side of the manager; as an inner class, each override writes the enclosing
     * Bluetooth's fields directly, which is how adapter, bond and discovery events reach the
     * waiting methods.
     */
    class BluetoothManager extends BluetoothManagerBase {

        public BluetoothManager(Context context) {
            super(context);
        }

        @Override
        public void bluetoothTurningOn() {
            mBluetoothAdapterState = BluetoothAdapter.STATE_TURNING_ON;
        }

        @Override
        public void bluetoothTurnOn() {
            mBluetoothAdapterState = BluetoothAdapter.STATE_ON;
            enableConditionVariable.open();
        }

        @Override
        public void bluetoothTurningOff() {
            mBluetoothAdapterState = BluetoothAdapter.STATE_TURNING_OFF;
        }

        @Override
        public void bluetoothTurnOff() {
            mBluetoothAdapterState = BluetoothAdapter.STATE_OFF;
            enableConditionVariable.open();
        }

        @Override
        public void bondStateChange(BOND_STATE state) {
            if (state == BOND_STATE.BOND_BONDED) {
                bondConditionVariable.open();
            }
            if (state == BOND_STATE.BOND_NONE) {
                disBondConditionVariable.open();
            }
        }

        @Override
        public void startDiscovery() {
            isStartScan = true;
            isStopScan = false;
        }

        @Override
        public void completeDiscovery() {
            // Only the stop flag changes; isStartScan keeps the value that startDiscovery set.
            isStopScan = true;
        }

        @Override
        public void discoveryOneDevice(BluetoothDevice device) {

        }
    }

}
