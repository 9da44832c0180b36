/*
 * Wraps the Android Bluetooth adapter for classic RFCOMM use: it switches the radio, scans, pairs
 * and unpairs devices, opens client and server sockets, and does blocking reads and writes on
 * them. A registered broadcast receiver is the only writer of the live adapter state, the
 * discovery flag, the bond-change fields and the scan results, which the public getters then read.
 * Connecting tries up to three socket kinds in a fixed order, and a timeout or busy error adds a
 * delay before later attempts. Hidden platform calls are reached through reflection, and
 * reflective failures are logged and turned into null, false or -1.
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
import android.os.ParcelUuid;

import com.landicorp.aidl_do.ServiceDo;
import com.landicorp.config.AndComLib;
import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.typetrans.TypeTrans;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BluetoothRelease {
	
	private static final String TAG = "landi_tag_andcomlib_bluetooth";
	private static final String BLUETOOTH = "BluetoothRelease";
	private static final String GET_UUID = "android.bluetooth.device.action.UUID";
	private static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

	private Context context;
	/**
	 * Service UUID used both for outgoing service-record sockets and for the listening server
	 * socket, so both ends of a link made by this class match.
	 */
	private final static UUID MY_UUID = UUID  
			.fromString("00001101-0000-1000-8000-00805F9B34FB"); // UUID  
    /**
     * Upper bound in milliseconds for bluetoothEnable to wait for the radio to reach the requested
     * state.
     */
    private final int TIMEOUT = 30000; // ms   
	/**
	 * Extra delay in milliseconds slept before each connect attempt in connectBluetoothDevice. It
	 * starts at 0 and becomes 3000 after a connect fails with a "timed out" or "busy" message, and
	 * no shown code sets it back.
	 */
	long timeSet = 0;
	
	/**
	 * Holds the CONNECT_TYPE_* value of the socket kind most recently tried. It is set before the
	 * socket is even created, so after a failed attempt it names the failed kind, not a working
	 * one.
	 */
	int currentConnectType;
	public static final int CONNECT_TYPE_CREATE_RF_COMM_SOCKET = 1;
	public static final int CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET = 2;
	public static final int CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD = 3;
	public static final int CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD = 4;
	
	public int getCurrentConnectType() {
		return currentConnectType;
	}
	
	private BluetoothAdapter bluetoothAdapter = null;   
	/**
	 * Keeps "mac$name" strings in the same order as bluetoothDeviceList. The two lists are filled
	 * together by addBluetoothDevice and cleared together by scanBluetoothDevices.
	 */
	private ArrayList<String> bluetoothList = new ArrayList<String>();
	
	List<BluetoothDevice> bluetoothDeviceList = new ArrayList<BluetoothDevice>() ;
	private BluetoothReceiver  mReceiver = null;
	private boolean isExitServer = false;
	private boolean isDiscovery  = false;
	private boolean isMobilePay = false;
	
	/**
	 * Starts at -1 and is given a real value by the constructor. After that, only the receiver's
	 * ACTION_STATE_CHANGED branch updates it.
	 */
	int bluetoothAdapterState = -1;
	
	/**
	 * Message of the last IOException from a connect attempt. It is read to decide whether timeSet
	 * should grow.
	 */
	String connectErrorLog;
	/**
	 * PIN chosen for the device being bonded. bondDevice overwrites it with getPinFromName before
	 * each bond, so a value from setPinCode lasts only until the next bondDevice call.
	 */
	String pinCode = "0000";
	private List<String> errorList = new ArrayList<String>();
	/**
	 * Preferred RFCOMM channel for the insecure channel fallback. Only values 1 to 30 are used,
	 * and anything else, including the default 0, falls back to channel 6.
	 */
	int channel;
	/**
	 * extBondState and extBondMac cache the last known bond state and the device it belongs to.
	 * They are filled either by getExtBondState or by bond-change broadcasts.
	 */
	int extBondState;
	String extBondMac;
	ParcelUuid[] myUUID;
	ServiceDo serviceDo;
	
	public boolean getMobilePay() {
		return isMobilePay;
	}

	public void setMobilePay(boolean isMobilePay) {
		Log.i(TAG, "setMobilePay:" + isMobilePay);
		this.isMobilePay = isMobilePay;
	}

	/**
	 * Takes the default adapter once, so every later call assumes the device has Bluetooth
	 * hardware. ServiceDo is obtained only when the app lacks system permission. The state is
	 * seeded so getBluetoothAdapterState is meaningful before any broadcast arrives.
	 */
	public BluetoothRelease(Context theContext){
		context = theContext;

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!AndComLib.isSystemPermission()) {
			serviceDo = ServiceDo.getInstance(context);
		}
		bluetoothStateInit();
	}
	
	/**
	 * Registers at most one receiver, so repeated calls are harmless. It must be called before
	 * scanning, because ACTION_FOUND broadcasts are what fill the scan lists.
	 */
	public void registerBluetoothReceiver() {
		if (mReceiver == null) {
			Log.i(TAG, "registerBluetoothLeReceiver...");
			mReceiver = new BluetoothReceiver();
			IntentFilter mintent = new IntentFilter();  
			// Priority 1000 places this receiver early among ordered receivers of the same
			// broadcasts.
			mintent.setPriority(1000);
			mintent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			mintent.addAction(BluetoothDevice.ACTION_FOUND);  
			mintent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);  
			mintent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);  
			mintent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			mintent.addAction(PAIRING_REQUEST);
			mintent.addAction(GET_UUID);
			context.registerReceiver(mReceiver, mintent);
		}
	}
	
	/**
	 * Clearing mReceiver lets a later registerBluetoothReceiver register a fresh instance.
	 */
	public void unregisteredBluetoothReceiver() {
		if (mReceiver != null) {
			Log.i(TAG, "unregisteredBluetoothLeReceiver...");
			this.context.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}
	private  void bluetoothStateInit(){
		if (isBluetoothEnable()) {
			bluetoothAdapterState = BluetoothAdapter.STATE_ON;
		} else {
			bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
		}
	}
	
	/**
	 * Returns the cached bond state when it is set and belongs to the same MAC, compared
	 * case-insensitively. Otherwise it queries the adapter and caches the result. Because the
	 * receiver also writes these fields, a bond-change broadcast for the same MAC can leave an
	 * in-between value such as BluetoothDevice.BOND_BONDING, and that value is returned as is. A
	 * null bondMac throws here.
	 */
	public int getExtBondState(String bondMac) {
		if (extBondState == 0 || !bondMac.equalsIgnoreCase(extBondMac)) {
			extBondMac = bondMac;
			if (isBond(bondMac)) {
				extBondState = BluetoothDevice.BOND_BONDED;
			} else {
				extBondState = BluetoothDevice.BOND_NONE;
			}
		}
		return extBondState;
	}

	public boolean isBluetoothEnable(){
		return bluetoothAdapter.isEnabled();
	}
	
	public String getLocalMac(){
		return bluetoothAdapter.getAddress();
	}
	public String getLocalName(){
		return bluetoothAdapter.getName();
	}
	
	/**
	 * Returns true at once if the radio is already in the requested state. Otherwise it asks the
	 * adapter to change and polls every 500 ms for up to TIMEOUT, which is about 60 polls. It
	 * returns false if the request is refused or the state does not change within 30 s.
	 */
	public boolean bluetoothEnable(boolean enable){
		boolean flag = true;
		if (enable == isBluetoothEnable()){
			return flag;
		}
		if (enable) {
			if (!bluetoothAdapter.enable()) {
				flag = false;
			}
		} else {
			if (!bluetoothAdapter.disable()){
				flag = false;
			}
		}  
		
		// enable() and disable() only start the change, so the loop waits for isEnabled to
		// actually report the target state.
		if (flag == true) {
			long time = System.currentTimeMillis();
			while (System.currentTimeMillis() - time < TIMEOUT){
				if (isBluetoothEnable() == enable) {
					return true;
				}else {
					Sleeper.sleep(500);
				}
			}
		}
		return false;
	}
	public int getBluetoothAdapterState() {
		return bluetoothAdapterState;
	}

	/**
	 * Clears both result lists before discovery starts, so results from an earlier scan never mix
	 * in. The return value only reports whether discovery started. Devices arrive later through
	 * the receiver.
	 */
	public boolean scanBluetoothDevices(){
        Log.i(TAG, "scanBluetoothDevice...");
    	bluetoothList.clear();
    	bluetoothDeviceList.clear();
		return this.bluetoothAdapter.startDiscovery();  
	}
	
	
	/**
	 * Skips a device whose "mac$name" string is already listed. Matching is on the pair, so the
	 * same address reported once with a null name and once with a real name gives two entries, for
	 * example "AA:BB:CC:DD:EE:FF$null" and "AA:BB:CC:DD:EE:FF$POS".
	 */
	private void addBluetoothDevice(BluetoothDevice device) {
		boolean flag = true;
		String info = device.getAddress() + "$" + device.getName();
		int len = bluetoothList.size();
		if (len != 0) {
			Iterator<String> iterator = bluetoothList.iterator();
			while (iterator.hasNext()) {
				String btInfo = iterator.next();
				if (info.equals(btInfo)) {
					flag = false;
					break;
				} else {
					flag = true;
				}
			}
		}
		if (flag == true) {
			Log.i(TAG, info);
			bluetoothDeviceList.add(device);
			bluetoothList.add(info);
		}
	}
	
	public boolean cancelDiscovery(){
		return bluetoothAdapter.cancelDiscovery();
	}
	public boolean isDiscoverable(){
		return bluetoothAdapter.isDiscovering();
	}
	public boolean getIsDiscovery() {
		return isDiscovery;
	}
	/**
	 * Returns the live internal list, not a copy, so callers see later additions and the clear
	 * done by the next scan.
	 */
	public ArrayList<String> getScanBluetoothDevice(){
		return this.bluetoothList;
	}
	public List<BluetoothDevice> getScanBluetoothDevices(){
		return this.bluetoothDeviceList;
	}
	public void displayBlueDevice(){  
        Log.i(TAG, "device size: " + this.bluetoothList.size());  
        Iterator<String> iterator = bluetoothList.iterator();  
        while (iterator.hasNext()) {  
            Log.i(TAG, "device:" + iterator.next());  
        }  
    }
	/**
	 * Reads a hidden adapter method through reflection and returns -1 when the call cannot be
	 * made.
	 */
	public int getDiscoverableTimeout(){
		int time = -1;
		Method method = null;
		try {
			method = bluetoothAdapter.getClass().getMethod("getDiscoverableTimeout", (Class<?>[]) null);
			time = (Integer)method.invoke(bluetoothAdapter, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	public void setDiscoverableTimeout(int time){
		Method method = null;
		@SuppressWarnings("rawtypes")
		Class[] cl = new Class[]{int.class};
		Log.i(TAG, "setDiscoverableTimeout:" + time);
		try {
			method = bluetoothAdapter.getClass().getMethod("setDiscoverableTimeout",cl);
			method.invoke(bluetoothAdapter, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param scanMode BluetoothAdapter.SCAN_MODE_NONE , BluetoothAdapter.SCAN_MODE_CONNECTABLE ,BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
	 * @param triggerDuration The total length of time the device will be discoverable if it is in BluetoothAdapter.setScanMode(int) mode.
	 */
	public void setScanMode(int scanMode, int triggerDuration) {
		if (AndComLib.isSystemPermission()) {
			setScanMode_system(scanMode, triggerDuration);
		}
	}
	private void setScanMode_system(int scanMode, int triggerDuration) {
		@SuppressWarnings("rawtypes")
		Class[] cl = new Class[]{int.class, int.class};
		try {
			@SuppressWarnings("unchecked")
			Method m = bluetoothAdapter.getClass().getMethod("setScanMode", cl);
			m.invoke(bluetoothAdapter, scanMode, triggerDuration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/*
	 * return One of SCAN_MODE_NONE, SCAN_MODE_CONNECTABLE, SCAN_MODE_CONNECTABLE_DISCOVERABLE
	 */
	public int getScanMode(){
		return bluetoothAdapter.getScanMode();
	}
	
	public String getMacAddress(BluetoothDevice device){
		return device.getAddress();
	}
	public String getBluetoothDeviceName(BluetoothDevice device){
		return device.getName();
	}
	public int getBluetoothBondState(BluetoothDevice device){
		return device.getBondState();
	}
	private BluetoothDevice getRemoteDevice(String mac){
			return bluetoothAdapter.getRemoteDevice(mac);
	}
	
	public boolean bondDevice(String mac){
		return bondDevice(this.getRemoteDevice(mac));
	}
	
	/**
	 * In mobile-pay mode, the PIN is the last four characters of the device name: "POS8421" gives
	 * "8421". Names shorter than four characters, null names, or mobile-pay mode being off all
	 * give "0000".
	 */
	public String getPinFromName(String deviceName) {
		String pin = "0000";
		if (deviceName != null) {
			int len = deviceName.length();
			if (isMobilePay && len != 0 && len >= 4) {
				pin = deviceName.substring(len - 4, len);
				Log.i(TAG, "pin code:" + pin);
			}
		}
		return pin;
	}
	
	public void setPinCode(String pin) {
		pinCode = pin;
	}
	
	/**
	 * State 12 is BluetoothDevice.BOND_BONDED and 10 is BOND_NONE. An already bonded device
	 * returns true without any action. An unbonded one starts createBond, whose true result means
	 * bonding has begun, not that it has finished. Any other state, such as bonding already in
	 * progress, is logged and returns false.
	 */
	public boolean bondDevice(BluetoothDevice device){  
		Log.i(TAG, "bondName:" + device.getName() + " ; bondMac:" + device.getAddress());
		pinCode = getPinFromName(device.getName());
		boolean result = false;
		if (getBondState(device) == 12) {
			result = true;
		} else if (getBondState(device) == 10) {
			try {
				result =  createBond(device);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "State:" + getBondState(device));
		}
		Log.i(TAG, "bondDevice:" + result);
		return result;
	}  
	
	public boolean disBondDevice(String mac){
		return disBondDevice(this.getRemoteDevice(mac));
	}
	/**
	 * An unbonded device counts as success. Every other state, including bonding in progress, goes
	 * to the hidden removeBond call, and an exception there gives false.
	 */
	public boolean disBondDevice(BluetoothDevice device){
		boolean result = false;
		if (getBondState(device) == 10) {
			result = true;
		} else {
			try {
				result = removeBond(device);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "disBondDevice:" + result);
		return result;
	}
	
	/**
	 * createBond, getServiceChannel and removeBond are called by reflection and pass their
	 * exceptions on, so callers must catch them.
	 */
	private boolean createBond(BluetoothDevice device) throws Exception{
		Class<?> clazz =  BluetoothDevice.class;  
		Method createBondMethod = clazz.getMethod("createBond",(Class<?>[])null);  
		return (Boolean)createBondMethod.invoke(device, (Object[])null);  
	}
	
	private int getServiceChannel(BluetoothDevice device, ParcelUuid paramParcelUuid) throws Exception{
		Class<?> clazz =  BluetoothDevice.class;  
		Method createBondMethod = clazz.getMethod("getServiceChannel", new Class[]{ParcelUuid.class});  
		return (Integer) createBondMethod.invoke(device, new Object[]{paramParcelUuid});  
	}
	
	private boolean removeBond(BluetoothDevice device)throws Exception{  
		Class<?> clazz =  BluetoothDevice.class;  
		Method removeBondMethod = clazz.getMethod("removeBond",(Class<?>[])null);  
		return (Boolean)removeBondMethod.invoke(device, (Object[])null);   
	}
	
	/**
	 * Encodes the PIN as UTF-8 and accepts only 1 to 16 bytes. "0000" gives four bytes, while an
	 * empty string or one longer than 16 bytes gives null.
	 */
	public static byte[] convertPinToBytes(String pin) {
		if (pin == null) {
			return null;
		}
		byte[] pinBytes;
		try {
			pinBytes = pin.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Log.e(TAG, "UTF-8 not supported?!?");  // this should not happen
			return null;
		}
		if (pinBytes.length <= 0 || pinBytes.length > 16) {
			return null;
		}
		return pinBytes;
	}
	
	private boolean setPin(String bondMac, byte[] pindata) throws Exception {
		boolean flag = false;
		flag = setPin_system(bondMac, pindata);
		return flag;
	}
	/**
	 * getDeclaredMethod looks only at methods declared by the device's runtime class, not its
	 * superclasses. Any reflective or invocation failure is logged and reported as false.
	 */
	private boolean setPin_system(String bondMac, byte[] pindata) throws Exception{
		boolean isok = false;
		BluetoothDevice device = this.getRemoteDevice(bondMac);
		try {
			Method device_method = device.getClass().getDeclaredMethod("setPin", new Class[]{byte[].class});
			isok= (Boolean) device_method.invoke(device, new Object[]{pindata});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "setPin:" + isok);
		return isok;
	}
	
	private boolean setPasskey(String bondMac, int value) throws Exception{
		boolean isok =false;
		BluetoothDevice device = this.getRemoteDevice(bondMac);
		try {
			Method device_method = device.getClass().getDeclaredMethod("setPasskey", new Class[] { int.class });
			isok = (Boolean) device_method.invoke(device, new Object[]{value});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "setPasskey:" + isok);
		return isok;
	}
	
	private boolean setPairingConfirmation(String bondMac, boolean value) throws Exception {
		boolean isok =false;
		BluetoothDevice device = this.getRemoteDevice(bondMac);
		try {
			Method device_method = device.getClass().getDeclaredMethod("setPairingConfirmation", new Class[] { boolean.class });
			isok = (Boolean) device_method.invoke(device, new Object[]{value});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "setPairingConfirmation:" + isok);
		return isok;
	}
	
	private boolean setRemoteOutOfBandData(String bondMac) throws Exception {
		boolean isok =false;
		BluetoothDevice device = this.getRemoteDevice(bondMac);
		try {
			Method device_method = device.getClass().getDeclaredMethod("setRemoteOutOfBandData");
			isok = (Boolean) device_method.invoke(device);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "setRemoteOutOfBandData:" + isok);
		return isok;
	}
	
	private boolean cancelBondProcess(String bondMac) throws Exception {
		boolean isok =false;
		BluetoothDevice device = this.getRemoteDevice(bondMac);
		try {
			Method device_method = device.getClass().getDeclaredMethod("cancelBondProcess");
			isok = (Boolean) device_method.invoke(device);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "cancelBondProcess:" + isok);
		return isok;
	}
	
	/**
	 * Without system permission this returns false without trying. With it, exceptions from the
	 * reflective call pass through to the caller instead of being logged.
	 */
	private boolean cancelPairingUserInput(String bondMac) throws Exception {
		boolean isok =false;
		if (AndComLib.isSystemPermission()) {
			isok = cancelPairingUserInput_system(bondMac);
		}
		return isok;
	}
	private boolean cancelPairingUserInput_system(String bondMac) throws Exception {
		Log.i(TAG, "cancelPairingUserInput...");
		boolean r = false;
		BluetoothDevice device = this.getRemoteDevice(bondMac);
		Method m = device.getClass().getMethod("cancelPairingUserInput");
		r = (Boolean) m.invoke(device);
		return r;
	}
	
	/**
	 * True only for bond state 12, BluetoothDevice.BOND_BONDED. A bond that is still in progress
	 * counts as not bonded.
	 */
	public boolean isBond(String mac) {
		BluetoothDevice device = this.getRemoteDevice(mac);
		if (this.getBondState(device) == 12) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getBondState(BluetoothDevice device) {
		return device.getBondState();
	}
	
	/**
	 * Returns null if the hidden getUuids call cannot be made, as well as whenever the platform
	 * itself returns null.
	 */
	private ParcelUuid[] getUuids(BluetoothDevice device){
        ParcelUuid[] result = null;
        try {
            Class<?> clazz =  BluetoothDevice.class;  
            Method getUuids = clazz.getMethod("getUuids",(Class<?>[])null);
            result =  (ParcelUuid[]) getUuids.invoke(device, (Object[])null);    
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return result;
	}
	
	/*
	 * 方式一--connect bluetooth device just by mac address
	 */
	public BluetoothSocket connectBluetooth(String mac){
		BluetoothDevice device = this.getRemoteDevice(mac);
		Log.i(TAG, "bt name:" + device.getName());
		Log.i(TAG, "bt mac:" + device.getAddress());
		return connectBluetoothDevice(device);
	}
	/*
	 * connect bluetooth device, trying several socket types in turn
	 */
	public BluetoothSocket connectBluetoothDevice(BluetoothDevice device){
		BluetoothSocket socket = null;
		UUID uuid = MY_UUID;
		Sleeper.sleep((int)this.timeSet);
		socket = createInsecureRfcommSocketToServiceRecord(device, uuid);
		if (null == socket) {
			Sleeper.sleep((int)this.timeSet);
			if (this.channel > 0 && this.channel <= 30) {
				socket = createInsecureRfcommSocket(device, this.channel);
			} else {
				socket = createInsecureRfcommSocket(device, 6);
			}
			
			if (null == socket) {
				Sleeper.sleep((int)this.timeSet);
				socket = createRfcommSocketToServiceRecord(device, uuid);
			}
		}
		return socket;
	}
	
	/**
	 * The four *Method helpers record currentConnectType first and then create an unconnected
	 * socket through reflection. Reflection errors are passed on to the public wrapper that calls
	 * them.
	 */
	private BluetoothSocket createInsecureRfcommSocketToServiceRecordMethod(BluetoothDevice device, UUID uuid) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
		Log.i(TAG, "createInsecureRfcommSocketToServiceRecord...");
		currentConnectType = CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD;
		Method createRfcommSocketToServiceRecord = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord",   
                new Class[] { UUID.class });
		BluetoothSocket socket = (BluetoothSocket) createRfcommSocketToServiceRecord.invoke(device, uuid);  
		Log.i(TAG, "createInsecureRfcommSocketToServiceRecord:" + socket);
		return socket;
	}
	private BluetoothSocket createRfcommSocketToServiceRecordMethod(BluetoothDevice device, UUID uuid) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
		Log.i(TAG, "createRfcommSocketToServiceRecord...");
		currentConnectType = CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD;
		Method createRfcommSocketToServiceRecord = device.getClass().getMethod("createRfcommSocketToServiceRecord",   
                new Class[] { UUID.class });
		BluetoothSocket socket = (BluetoothSocket) createRfcommSocketToServiceRecord.invoke(device, uuid);  
		Log.i(TAG, "createRfcommSocketToServiceRecord:" + socket);
		return socket;
	}
	
	private BluetoothSocket createInsecureRfcommSocketMethod(BluetoothDevice device, int channel) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
		Log.i(TAG, "createInsecureRfcommSocket...");
		currentConnectType = CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET;
		Method createInsecureRfcommSocket = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
		BluetoothSocket socket = (BluetoothSocket) createInsecureRfcommSocket.invoke(device, channel);
		Log.i(TAG, "createInsecureRfcommSocketMethod:" + socket);
		return socket;
	}
	private BluetoothSocket createRfcommSocketMethod(BluetoothDevice device, int channel) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
		Log.i(TAG, "createRfcommSocket...");
		currentConnectType = CONNECT_TYPE_CREATE_RF_COMM_SOCKET;
		Method createRfcommSocket = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
		BluetoothSocket socket = (BluetoothSocket) createRfcommSocket.invoke(device, channel);
		Log.i(TAG, "createRfcommSocketMethod:" + socket);
		return socket;
	}
	
	/**
	 * Creates the socket, then connects it. A creation failure returns null without touching the
	 * adapter. Discovery is cancelled before connecting because an active scan slows or breaks
	 * RFCOMM connects.
	 */
	public BluetoothSocket createInsecureRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid){
		BluetoothSocket socket = null;
		boolean flag = false;
		try {
			socket = this.createInsecureRfcommSocketToServiceRecordMethod(device, uuid);
			flag = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
		if (flag == false) {
			return null;
		}
		this.bluetoothAdapter.cancelDiscovery();
		flag = false;
		final BluetoothSocket bluetoothSocket = socket;
		Log.i(TAG, "connect...");
		try {
			// A fixed 3000 ms pause comes before every connect, so each attempt costs at least 3 s
			// even when it succeeds.
			Sleeper.sleep(3000);
			bluetoothSocket.connect(); 
			Log.i(TAG, "connect success");
			flag = true;
			socket = bluetoothSocket;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				bluetoothSocket.close();	
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			connectErrorLog = e.getMessage();
			// "timed out" and "busy" failures set the 3000 ms delay used by later attempts in
			// connectBluetoothDevice and by any later calls.
			if (connectErrorLog.contains("timed out") || connectErrorLog.contains("busy")) {
				timeSet = 3000;
			}
		}
		if (flag == true) {
			return socket;
		} else {
			return null;
		}

	}
	
	/**
	 * Same create, cancel, wait and connect sequence as the insecure service-record variant, but
	 * this one does not record the error message or change timeSet after a failure.
	 */
	public BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid){
		BluetoothSocket socket = null;
		boolean flag = false;
		try {
			socket = createRfcommSocketToServiceRecordMethod(device, uuid);
			flag = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
		if (flag == false) {
			return null;
		}
		this.bluetoothAdapter.cancelDiscovery();
		flag = false;
		final BluetoothSocket bluetoothSocket = socket;
		try {
			Sleeper.sleep(3000);
			Log.i(TAG, "connect...");
			bluetoothSocket.connect(); 
			Log.i(TAG, "connect success");
			flag = true;
			socket = bluetoothSocket;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				bluetoothSocket.close();
				flag = false;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (flag == true) {
			return socket;
		} else {
			return null;
		}
	}
	/**
	 * Secure socket on an explicit channel through the hidden createRfcommSocket call, with the
	 * same connect and error handling as the insecure channel variant, including the timeSet
	 * update.
	 */
	public BluetoothSocket createRfcommSocket(BluetoothDevice device, int channel){
		BluetoothSocket socket = null;
		boolean flag = false;
		try {
			socket = createRfcommSocketMethod(device, channel);
			flag = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
		if (flag == false) {
			return null;
		}
		this.bluetoothAdapter.cancelDiscovery();
		flag = false;
		final BluetoothSocket bluetoothSocket = socket;
		Log.i(TAG, "connect...");
		try {
			Sleeper.sleep(3000);
			bluetoothSocket.connect(); 
			Log.i(TAG, "connect success");						
			flag = true;
			socket = bluetoothSocket;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				bluetoothSocket.close();	
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			connectErrorLog = e.getMessage();
			if (connectErrorLog.contains("timed out") || connectErrorLog.contains("busy")) {
				timeSet = 3000;
			}
		}
		if (flag == true) {
			return socket;
		} else {
			return null;
		}
	}
	/**
	 * Insecure socket on an explicit channel. connectBluetoothDevice uses it as the second
	 * attempt, with channel 6 when the channel field is outside 1 to 30.
	 */
	public BluetoothSocket createInsecureRfcommSocket(BluetoothDevice device, int channel){
		BluetoothSocket socket = null;
		boolean flag = false;
		try {
			socket = createInsecureRfcommSocketMethod(device, channel);
			flag = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
		if (flag == false) {
			return null;
		}
		this.bluetoothAdapter.cancelDiscovery();
		flag = false;
		final BluetoothSocket bluetoothSocket = socket;
		Log.i(TAG, "connect...");
		try {
			Sleeper.sleep(3000);
			bluetoothSocket.connect(); 
			Log.i(TAG, "connect success");
			flag = true;
			socket = bluetoothSocket;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				bluetoothSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			connectErrorLog = e.getMessage();
			if (connectErrorLog.contains("timed out") || connectErrorLog.contains("busy")) {
				timeSet = 3000;
			}
		}
		if (flag == true) {
			return socket;
		} else {
			return null;
		}
	}

	/**
	 * A null socket returns false and nothing is logged. A close failure is logged and also
	 * returns false.
	 */
	public boolean closeBluetoothSocket(BluetoothSocket socket){
		boolean isok = false;
		if (socket != null) {
			try {
				socket.close();
				isok = true;
			} catch (IOException e) {
				e.printStackTrace();
				Log.i(TAG, "closeBluetoothSocket:" + isok);
			}
		}
		return isok;
	}
	
	public boolean closeBluetoothServerSocket(BluetoothServerSocket mServerSocket){
		boolean isok = false;
		try {
			mServerSocket.close();
			isok = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "closeBluetoothServerSocket:" + isok);
		return isok;
	}
	
	/**
	 * Listens on a fixed RFCOMM channel through the hidden listenUsingRfcommOn call. It returns
	 * null if reflection or the listen fails.
	 */
	public BluetoothServerSocket createBluetoothServerSocket(int channel){
		BluetoothServerSocket tmp = null;   
		try {   
			Class<?>[] nCl = new Class[] {int.class};
			Method m = this.bluetoothAdapter.getClass().getMethod("listenUsingRfcommOn", nCl);
			Object[] obj = new Object[] {channel};
			tmp = (BluetoothServerSocket) m.invoke(this.bluetoothAdapter,obj);  
		} catch (Exception e) {   
			e.printStackTrace();  
		}
		return tmp;
	}
	
	/**
	 * Listens without authentication under the MY_UUID service record, so clients using
	 * connectBluetoothDevice's first attempt can reach it. It returns null on IOException.
	 */
	public BluetoothServerSocket createBluetoothServerSocket(){
		BluetoothServerSocket tmp = null;   
			try {   
				tmp = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(BLUETOOTH, MY_UUID);  
			} catch (IOException e) {   
				e.printStackTrace();  
			}   
		return tmp;
	}
	
	/**
	 * Blocks the calling thread until a client connects, and returns null if accept throws, for
	 * example when another thread closes mServerSocket.
	 */
	public BluetoothSocket listenBluetooth(BluetoothServerSocket mServerSocket){
	    BluetoothSocket socket = null;   
	    Log.i(TAG, "listenBluetooth...");
	     // accept() blocks until a connection arrives or an exception happens
         try {   
        	 socket = mServerSocket.accept();
         } catch (IOException e) {   
             e.printStackTrace();  
         }     		
         Log.i(TAG, "socket accept success");  
		return socket;
	}

	/**
	 * Writes the whole buffer and flushes it. Any IOException, including a closed socket, returns
	 * false, and the bytes are logged as hex only on success.
	 */
	public boolean sendMsg(BluetoothSocket socket, byte[] buf) {
		try {
			socket.getOutputStream().write(buf);
			socket.getOutputStream().flush();
		} catch (IOException e) {
			e.printStackTrace();
			Log.w(TAG, "sendMsg error.");	
			return false;
		}
		Log.i(TAG, "sendMsg success." + TypeTrans.byte2HexString(buf));	
		return true;
	}
	
	/**
	 * Fixed 5000 ms version of the timed readMsg below. The time limit counts from the call, not
	 * from the last byte received. buf must hold at least maxLen bytes.
	 */
	public int readMsg(BluetoothSocket socket, byte[] buf, int maxLen)
	{
		long tt=System.currentTimeMillis();
		int rcvCount = 0;
		Log.i(TAG, "socket read...");
		try {
			InputStream mmInStream=socket.getInputStream();
			while (true) {
				if(System.currentTimeMillis() - tt >= 5000 ) {  
					break;
				}
				if(rcvCount>=maxLen){
					break;
				}	
				int count = mmInStream.available();
				Log.i(TAG, "available:" + count);
				if (count == 0) {
					Sleeper.sleep((10));
					continue;
				}else {
					byte [] partBuf;
					if (count>=0&&rcvCount+count<=maxLen) { 
						partBuf = new byte[count];
					}else {
						partBuf = new byte[maxLen-rcvCount];
					}
					count = mmInStream.read(partBuf);
					if (count != 0) {
						System.arraycopy(partBuf, 0, buf, rcvCount, count);
						rcvCount = rcvCount + count;
					}
				}
			}	
		} catch (IOException e) {
			e.printStackTrace();	
			if (rcvCount == 0) {
				rcvCount = -1;
			}
		}
		Log.i(TAG, "receive length:" + rcvCount);
		Log.i(TAG, "receive:" + TypeTrans.byte2HexString(buf));
		return rcvCount;
	}
	
	/**
	 * Polls available() every 10 ms and copies whatever has arrived into buf until maxLen bytes
	 * are collected or timeout ms have passed since the call. It returns the number of bytes read.
	 * It returns -1 only if an IOException happens before any byte arrives; after a partial read
	 * it returns the partial count.
	 */
	public int readMsg(BluetoothSocket socket, byte[] buf, int maxLen, int timeout)
	{
		long tt=System.currentTimeMillis();
		int rcvCount = 0;
		Log.i(TAG, "socket read...");
		try {
			InputStream mmInStream=socket.getInputStream();
			while (true) {
				if(System.currentTimeMillis() - tt >= timeout ) {  
					break;
				}
				if(rcvCount>=maxLen){
					break;
				}	
				int count = mmInStream.available();
				Log.i(TAG, "available:" + count);
				if (count == 0) {
					Sleeper.sleep((10));
					continue;
				}else {
					byte [] partBuf;
					// Limits each chunk to the room left in buf. With maxLen 1024, 1000 bytes
					// already read and 50 available, the chunk is 24 bytes.
					if (count>=0&&rcvCount+count<=maxLen) { 
						partBuf = new byte[count];
					}else {
						partBuf = new byte[maxLen-rcvCount];
					}
					count = mmInStream.read(partBuf);
					if (count != 0) {
						System.arraycopy(partBuf, 0, buf, rcvCount, count);
						rcvCount = rcvCount + count;
					}
				}
			}	
		} catch (IOException e) {
			e.printStackTrace();	
			if (rcvCount == 0) {
				rcvCount = -1;
			}
		}
		Log.i(TAG, "receive length:" + rcvCount);
		Log.i(TAG, "receive:" + TypeTrans.byte2HexString(buf));
		return rcvCount;
	}
	
	/**
	 * Pattern 1 fills each index with i % 255, so index 255 wraps back to 0. Pattern 2 fills every
	 * byte with 0xFF. Pattern 3, and any other value, leaves the array all zero.
	 */
	private byte[] createBuf(int lenght, int value) {
		byte[] buf = new byte[lenght];
		int i;
		switch (value){
			case 1:
				for(i = 0; i < lenght; i++){
					buf[i] = (byte)(i % 0xFF);
				}
				break;
			case 2:
				for(i = 0; i < lenght; i++){
					buf[i] = (byte)0xFF;
				}
				break;
			case 3:
				for(i = 0; i < lenght; i++){
					buf[i] = 0;
				}
				break;
		}
		return buf;
	}
	
	/**
	 * A new generator is seeded from the clock on each call, so calls within the same millisecond
	 * return the same value. max must be positive, or nextInt throws.
	 */
	private int randomInt(int max) {
		Random rand = new Random(System.currentTimeMillis());
		return rand.nextInt(max);
	}
	
	private boolean cmpBuf(byte[] src, byte[] dst) {
		return Arrays.equals(src, dst);		
	}	
	
	/**
	 * Loopback check: it connects by MAC, sends the 1024-byte pattern 1 buffer and expects exactly
	 * the same 1024 bytes back within 5 s. It returns true only on an exact match, then waits 3 s
	 * after closing the socket.
	 */
	public boolean test(String mac) {
		byte [] sndBuf = createBuf(1024, 1);
		byte [] rcvBuf = new byte[1024];
		int n;
		BluetoothSocket socket = connectBluetooth(mac);
		if (socket != null) {
			if (sendMsg(socket, sndBuf) == true) {				
				n = readMsg(socket, rcvBuf, 1024);
				if (n != 1024) {
					this.closeBluetoothSocket(socket);
					return false;
				}
				if (cmpBuf(sndBuf, rcvBuf) != true) {
					this.closeBluetoothSocket(socket);
					return false;
				} else {
					Log.i(TAG, "cmpBuf success");
					this.closeBluetoothSocket(socket);
					Sleeper.sleep(3000);
					return true;
				}	    		
			}
		}
		return false;		
	}
	
	
	/**
	 * Answers a pairing request according to variant. 0 sets value as a PIN, 1 sets it as a
	 * numeric passkey, 2 and 3 confirm pairing, 6 sends out-of-band data, 4 does nothing, and
	 * other values are logged as errors. A PIN that convertPinToBytes rejects ends the call
	 * without action.
	 */
	private void test(BluetoothDevice device, int variant, String value) {
		String mac = device.getAddress();
	        if (variant == 0) {
	            Log.i(TAG, "pin code:" + value);
	            byte[] pinData = convertPinToBytes(value);
	            if (pinData == null) {
	                return;
	            }
	            try {
					this.setPin(mac, pinData);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        } else if (variant == 1) {
	            int passkey = Integer.parseInt(value);
	            try {
					this.setPasskey(mac, passkey);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        } else if (variant == 2) {
	        	try {
					this.setPairingConfirmation(mac, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        } else if( variant == 3) {
	        	try {
					this.setPairingConfirmation(mac, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        } else if (variant == 4) {
	        	
	        } else if (variant == 6) {
	        	try {
					this.setRemoteOutOfBandData(mac);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        } else {
	            Log.e(TAG, "Incorrect pairing type received");
	        }
	}
	
	/**
	 * Runs on the main thread of the registering context and is the only place that updates the
	 * adapter state, the bond-change fields, the discovery flag and the scan lists. Those fields
	 * are read by callers' threads without locking.
	 */
	private class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context thiscontext, Intent intent) {
			// This locks only on the receiver instance, so it orders broadcasts against each other
			// but not against reads from outside.
			synchronized (this) {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
			        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			        switch (state) {
			        case BluetoothAdapter.STATE_OFF:
			        	Log.i(TAG, "BluetoothAdapter.STATE_OFF");
			        	bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
			            break;
			        case BluetoothAdapter.STATE_TURNING_OFF:
			        	Log.i(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
			        	bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_OFF;
			            break;
			        case BluetoothAdapter.STATE_ON:
			        	Log.i(TAG, "BluetoothAdapter.STATE_ON");
			        	bluetoothAdapterState = BluetoothAdapter.STATE_ON;
			            break;
			        case BluetoothAdapter.STATE_TURNING_ON:
			        	Log.i(TAG, "BluetoothAdapter.STATE_TURNING_ON");
			        	bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_ON;
			            break;
			        }
				}
				// Records the bond state and device from every bond-change broadcast. This
				// overrides the cached pair that getExtBondState returns for that MAC.
				if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
					int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
					BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					extBondMac = (bondDevice != null) ? bondDevice.getAddress() : null;
					extBondState = state;
					Log.i(TAG, "BOND STATE:" + state);
				}
				// The if-else chain from here checks each action at most once. The state and bond
				// checks above are separate ifs, so they run first no matter which branch matches
				// here.
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {  
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
					addBluetoothDevice(device);		
				} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {  
					Log.i(TAG, "bluetooth scan start");
					isDiscovery = true;
				} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {  
					isDiscovery = false;
					Log.i(TAG, "bluetooth scan finished");	
				} else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
					Log.i(TAG, "receive android.bluetooth.device.action.PAIRING_REQUEST");
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
					Log.i(TAG, "type =  " + type);
				}
			}
		}
	}
	
	private void addErrorLog() {
	}

}
