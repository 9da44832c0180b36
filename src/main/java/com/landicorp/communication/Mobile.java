/*
 * Wraps the telephony and connectivity system services for one context: it switches airplane mode
 * and mobile data, polls until the requested state shows up, and maps signal readings to a level
 * from 0 to 4. Once registerPhoneStateListener has run, the inner listener writes the service
 * state into the instance field state and the dBm reading into the static signalStrength. The wait
 * checks and getSignalLev only read those two fields, so they see -1 or 0 until the first callback
 * arrives. Every wait loop is bounded by TIMEOUT and sleeps between checks, so callers run them on
 * a worker thread.
 */
package com.landicorp.communication;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.landicorp.aidl_do.ServiceConfig;
import com.landicorp.config.AndComLib;
import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.system.ProductInfo;

import java.lang.reflect.Method;
import java.util.List;

public class Mobile
{
	private final static String TAG = "landi_tag_andcomlib_Mobile";
	
	/**
	 * Upper bound in milliseconds for every polling loop below; 120000 ms is two minutes.
	 */
	private static final int TIMEOUT = 120000; // 120s

	/**
	 * Holds the last ServiceState.getState() value from the listener, -1 until the first callback,
	 * so the SIM and airplane checks below wait for a report.
	 */
	public volatile int state = -1;

	/**
	 * Used for every system service lookup and settings read or write, and as the sender of the
	 * airplane-mode broadcasts.
	 */
	Context context;

	/**
	 * Fetched once in the constructor and reused by every telephony query and by listener
	 * registration.
	 */
	TelephonyManager telephonyManager;

	// 信号强度 此签名值代表GSM、CDMA、EVDO三网中可用者中的一个
	public static int signalStrength;

	// 设定 service State值
	private void setServiceState(int state)
	{
		this.state = state;
	}

	// 返回 service State值
	public int getServiceState()
	{
		return state;
	}

	// 获取信号强度
	public int getSignalStrength()
	{
		return signalStrength;
	}

	/**
	 * Stays null until registerPhoneStateListener runs; the null check there keeps one listener
	 * per instance.
	 */
	MyPhoneStateListener stateListener = null;

	// 状态监听
	class MyPhoneStateListener extends PhoneStateListener
	{
		// 获得信号强度值
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStr)
		{
			super.onSignalStrengthsChanged(signalStr);

			// The raw reading is turned into dBm according to the network type at callback time,
			// so a change of radio technology changes which field is read.
			signalStrength = getSignalStrength(signalStr);
		}

		// 获取服务状态的改变
		@Override
		public void onServiceStateChanged(ServiceState serviceState)
		{
			// Only the state code is kept: 0 (STATE_IN_SERVICE) is what isSimRegisterSuc waits for
			// and STATE_POWER_OFF is what judgeAirPhoneEnableSuc waits for.
			final int state = serviceState.getState();
			setServiceState(state);

			Log.i(TAG, "currentServerState:" + getServiceState());
		}

		// 数据连接状态变化时不做处理
		@Override public void onDataConnectionStateChanged(int state) {

		}
	}

	/**
	 * Field initializers run before this body, including versionLev, which is parsed from the
	 * product SDK string; a non-numeric string makes construction throw NumberFormatException.
	 */
	public Mobile(Context context)
	{
		this.context = context;
		telephonyManager = getTelephonyManager();
	}

	/**
	 * 获取手机精简接口.
	 *
	 * @return the telephonyManager
	 */
	private TelephonyManager getTelephonyManager()
	{
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); // 取得相关系统服务
	}

	// 使用不同安卓版本的不同设置方式。
	int versionLev = Integer.parseInt(com.landicorp.system.ProductInfo.getSDKVersion());

	/**
	 * Takes one of three routes. Below API 17 (JELLY_BEAN_MR1) it writes Settings.System itself.
	 * From 17 on it writes Settings.Global when the app has system permission, and otherwise hands
	 * the request to the bound service over AIDL. The method returns once the setting is written
	 * or handed off; judgeAirPhoneEnableSuc then waits for the radio to report power-off.
	 */
	public void setAirPhone(boolean can)
	{
		Log.i(TAG, "versionLev = " + versionLev);
		if (versionLev < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			setAirPhone_Low_V17(can);
		}
		else
		{
			Log.i(TAG, "isSystemPermission:" + AndComLib.isSystemPermission());
			if (AndComLib.isSystemPermission())
			{
				setAirPhone_Up_V17(can);
			}
			else
			{
				ServiceConfig.getServiceDo().setAirPhone_aidl(can);
			}

		}

	}

	/**
	 * Reads from the same table the matching setter writes to. Below API 17 the stored string must
	 * be exactly "1" to count as on. From 17 on, a missing value defaults to 0 (off).
	 */
	public boolean isAirplaneModeOn()
	{
		boolean state = false;
		if (versionLev < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			state = Settings.System.getString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON).equals("1");
		}
		else
		{
			state = (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
		}

		return state;
	}

	// 安卓17之上的设置方式：
	private void setAirPhone_Up_V17(boolean can)
	{
		// 确定需要设置的状态与当前状态不同时执行设置
		boolean isAirOn = isAirplaneModeOn();
		
		// The setting is written and the broadcast sent only when the wanted value differs from
		// the current one, so nothing is broadcast for a no-op.
		if (isAirOn != can)
		{
			Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, can ? 1 : 0);
			// The "state" extra carries the new value to receivers of the airplane-mode action.
			Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
			intent.putExtra("state", can);
			context.sendBroadcast(intent);
		}

	}

	// 安卓17之下的设置方式：
	private void setAirPhone_Low_V17(boolean can)
	{
		// Comparison is by string, so the stored value matches only if it is exactly "1" (can
		// true) or "0" (can false).
		String valueStr = Integer.toString((can ? 1 : 0));

		ContentResolver resolver = context.getContentResolver();
		String aireStr = Settings.System.getString(resolver, Settings.Global.AIRPLANE_MODE_ON);
		Log.i(TAG, "aire value:" + aireStr);
		boolean isAirOn = aireStr.equals(valueStr);
		if (!isAirOn)
		{
			Log.i(TAG, "setAirPhone " + can);
			Settings.System.putString(resolver, Settings.Global.AIRPLANE_MODE_ON, valueStr);
			Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
			intent.putExtra("state", can);
			context.sendBroadcast(intent);
		}
		else
		{
			Log.i(TAG, "the air state is " + can + ".");
		}
	}

	/**
	 * 设置数据网络开关
	 * 
	 * @param enable
	 */
	public boolean setMobileDataEnabled(boolean enable)
	{
		boolean result = false;
		// A change is requested only when the current state is the opposite of the request. The
		// loop then polls every 500 ms until getMobileDataEnabled matches, giving true at the
		// first match (also when it already matched on entry) and false after TIMEOUT.
		if (getMobileDataEnabled() == !enable)
		{
			setMobileEnable(enable);
		}

		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < TIMEOUT)
		{
			if (enable == getMobileDataEnabled())
			{
				result = true;
				break;
			}
			Sleeper.sleep(500);
		}

		Log.i(TAG, "set mobile " + (enable ? "Enable:" : "Disable:") + result);
		return result;
	}

	/**
	 * 得到数据网络状态
	 * 
	 * @return 得到数据网络状态
	 */
	public boolean getMobileDataEnabled()
	{
		// Starts as false, so any reflection failure (method absent, no access, invocation error)
		// is printed and reported as data off.
		Boolean isOpen = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Class cmClass = cm.getClass();
		// Null argument arrays make getMethod and invoke treat this as a call with no parameters.
		Class[] argClasses = null;
		Object[] argObject = null;
		try
		{
			Method method = cmClass.getMethod("getMobileDataEnabled", argClasses);

			isOpen = (Boolean) method.invoke(cm, argObject);
		}
		catch (Exception e)
		{
			e.printStackTrace();

		}

		return isOpen;
	}

	/**
	 * 设置数据网络开关
	 * 
	 * @param bL
	 */
	private void setMobileEnable(boolean bL)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Class cmClass = cm.getClass();
		Class[] argClasses = new Class[]
		{ boolean.class };

		try
		{
			Log.i(TAG, "set mobile " + (bL ? "Enable" : "Disable"));
			// The hidden setMobileDataEnabled(boolean) is called by reflection, and failures are
			// printed and swallowed, so callers learn the outcome only by polling, as
			// setMobileDataEnabled does.
			Method method = cmClass.getMethod("setMobileDataEnabled", argClasses);
			method.invoke(cm, bL);
		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
	}

	/**
	 * 获取数据网络状态
	 * 
	 * @return TelephonyManager.DATA_CONNECTED 数据接入 TelephonyManager.
	 *         DATA_CONNECTING 线路连接 TelephonyManager.DATA_DISCONNECTED 数据断开 <br>
	 *         TelephonyManager.DATA_SUSPENDED 数据连接被暂停
	 */
	public int getMobileDataState()
	{
		int data = telephonyManager.getDataState();
		Log.i(TAG, "getMobileDataState = " + data);

		return data;
	}

	/**
	 * 判断当前的状态
	 * 
	 * @param mDataState
	 *            期待的数据连接状态
	 * @return 是否成功
	 */
	public boolean judgeGetDataState(int mDataState)
	{
		boolean bl = false;

		long startTime = System.currentTimeMillis();
		// Polls every 100 ms until the data state equals the expected TelephonyManager constant or
		// TIMEOUT passes; each poll also writes a log line.
		while (System.currentTimeMillis() - startTime <= TIMEOUT)
		{
			int nowState = getMobileDataState();
			if (nowState == mDataState)
			{
				bl = true;
				break;
			}
			Sleeper.sleep(100);
		}
		return bl;
	}

	public boolean judgeAirPhoneEnableSuc()
	{
		boolean bl = false;
		long startTime = System.currentTimeMillis();

		// The main thread is recognised by its name. There the method logs and returns false at
		// once, because the loop could block for two minutes.
		if (Thread.currentThread().getName().equals("main"))
		{
			Log.i(TAG, "can not excuse this cmd in main thread,you need to new a children thread");
		}
		else
		{
			while (System.currentTimeMillis() - startTime <= TIMEOUT)
			{
				// state is written on the listener's thread and is volatile, so each pass sees the
				// latest value. If the listener was never registered, it stays -1 and the loop
				// runs to the timeout.
				if (state == ServiceState.STATE_POWER_OFF)
				{
					bl = true;
					break;
				}

				Sleeper.sleep(100);
			}

			Log.i(TAG, "飞行模式打开：" + bl);
		}
		return bl;

	}

	/**
	 * 判断SIM卡是否注册成功
	 * 
	 * @return
	 */
	public boolean isSimRegisterSuc()
	{
		boolean bl = false;
		long startTime = System.currentTimeMillis();

		// Same thread rule and wait as judgeAirPhoneEnableSuc, but this waits for state 0
		// (STATE_IN_SERVICE). The result is logged on both paths, including the main-thread
		// refusal.
		if (Thread.currentThread().getName().equals("main"))
		{
			Log.i(TAG, "can not excuse this cmd in main thread,you need to new a children thread");
		}
		else
		{
			while (System.currentTimeMillis() - startTime <= TIMEOUT)
			{

				if (state == 0)
				{
					bl = true;
					break;
				}

				Sleeper.sleep(100);
			}
		}

		Log.i(TAG, "SIM注册：" + bl);
		return bl;
	}

	/**
	 * 得到数据网络连接或者断开的时间.
	 * 
	 * @param mDataState
	 *            设置连接状态/断开状态
	 * @return 时间
	 */
	public long getConnectOrDisConnectTime(int mDataState)
	{
		long time = 0;
		long startTime = System.currentTimeMillis();

		// Returns the milliseconds until the data state first equals mDataState, or 0 after
		// TIMEOUT. A match on the very first check also gives about 0, since little time has
		// passed.
		while (true)
		{
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > TIMEOUT)
			{
				time = 0;
				break;
			}

			if (getMobileDataState() == mDataState)
			{
				time = elapsed;
				break;
			}
			Sleeper.sleep(100);
		}

		return time;
	}

	/**
	 * 网络制式
	 */
	public enum SimType
	{
		/**
		 * GSM_OR_WCDMA groups the GSM-family and UMTS/HSPA types. Any type not listed in
		 * getSimType, LTE among them, becomes UNKNOWN.
		 */
		GSM_OR_WCDMA, CDMA, EVDO, UNKNOWN
	}

	/**
	 * 获取网络的制式
	 * 
	 * @return 制式
	 */
	public SimType getSimType()
	{
		SimType st;

		// The network type is read fresh on each call, so the category follows the current radio
		// technology.
		final int simType = telephonyManager.getNetworkType();
		Log.i(TAG, "getNetworkType :" + simType);
		switch (simType)
		{
		case TelephonyManager.NETWORK_TYPE_1xRTT:// 7
		case TelephonyManager.NETWORK_TYPE_CDMA:// 4
			st = SimType.CDMA;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
		case TelephonyManager.NETWORK_TYPE_EVDO_A:// 6
		case TelephonyManager.NETWORK_TYPE_EVDO_B:// 12
			st = SimType.EVDO;
			break;

		case TelephonyManager.NETWORK_TYPE_GPRS:// 1
		case TelephonyManager.NETWORK_TYPE_EDGE:// 2
		case TelephonyManager.NETWORK_TYPE_UMTS:// 3
		case TelephonyManager.NETWORK_TYPE_HSDPA:// 8
		case TelephonyManager.NETWORK_TYPE_HSUPA:// 9
		case TelephonyManager.NETWORK_TYPE_HSPA:// 10
		case TelephonyManager.NETWORK_TYPE_HSPAP:// 15
			st = SimType.GSM_OR_WCDMA;
			break;
		default:
			st = SimType.UNKNOWN;
			break;
		}
		Log.i(TAG, "SimType:" + st);

		return st;
	}

	/**
	 * Combines the last dBm stored by the listener with the current network type; UNKNOWN leaves
	 * level 0. Example: GSM at -87 dBm gives asu (-87+113)/2 = 13, which is level 4.
	 */
	public int getSignalLev()
	{
		int signalStrength = getSignalStrength();
		SimType st = getSimType();

		Log.i(TAG, "SimType = " + st + " ;signalStrength = " + signalStrength);
		int iconLevel = 0;
		if (st == SimType.GSM_OR_WCDMA)
		{
			iconLevel = getGprsSignalLev(signalStrength);
		}
		else if (st == SimType.CDMA)
		{
			iconLevel = getCdmaSingleLev(signalStrength);
		}
		else if (st == SimType.EVDO)
		{
			iconLevel = getEvdoSingleLev(signalStrength);
		}
		Log.i(TAG, "iconLevel = " + iconLevel);

		return iconLevel;
	}

	/**
	 * 得到信号强度（dBm）
	 * 
	 * @param signalStrength
	 * @return
	 */
	private int getSignalStrength(SignalStrength signalStrength)
	{
		int strength = 0;
		SimType st = getSimType();
		// Which field is read depends on getSimType, not only on the reading. GSM/WCDMA and EVDO
		// convert a GSM reading from asu. Otherwise GSM/WCDMA and CDMA use the CDMA dBm and EVDO
		// uses the EVDO dBm. UNKNOWN returns 0.
		if (st == SimType.GSM_OR_WCDMA)
		{
			int dbm;
			if (signalStrength.isGsm())
			{
				// If this SignalStrength object measures GSM signal strength,
				// return a signal level as defined by
				// asu
				dbm = getGprsSignalDbm(signalStrength.getGsmSignalStrength());
			}
			else
			{
				// If this SignalStrength object measures CDMA signal strength,
				// return dbm
				dbm = signalStrength.getCdmaDbm();
			}
			Log.i(TAG, "dbm = " + dbm);

			strength = dbm;
		}
		else if (st == SimType.CDMA)
		{
			strength = signalStrength.getCdmaDbm();
		}
		else if (st == SimType.EVDO)
		{
			// EVDO的2G信号不代表EVDO制式的CDMA信号。
			if (signalStrength.isGsm())
			{// 这种情况为2G网络信号
				int temp = signalStrength.getGsmSignalStrength();
				strength = getGprsSignalDbm(temp);
				Log.i(TAG, "EVDO 2G aus：" + temp);

			}
			else
			{// 这种为3G网络信号
				strength = signalStrength.getEvdoDbm();
				Log.i(TAG, "EVDO 3G strength:" + strength);

			}
		}

		Log.i(TAG, "getSignalStrength = " + strength);

		return strength;
	}

	/**
	 * 由asu换算得到Gprs信号强度(dBm)
	 * 
	 * @param asu
	 * @return
	 */
	private int getGprsSignalDbm(int asu)
	{
		int DBM = 0;
		// A linear mapping: asu 0 gives -113 dBm and asu 31 gives -51. The GSM "unknown" asu 99
		// becomes 85, which getGprsSignalLev maps back to asu 99 and level 0.
		DBM = asu * 2 - 113;
		return DBM;
	}

	/**
	 * 得到EVDO信号强度
	 * 
	 * @param dbm
	 * @return
	 */
	private int getEvdoSingleLev(int dbm)
	{
		int iconLevel;
		// Thresholds run from strongest down, and each band includes its lower edge: -75 gives 3,
		// -76 gives 2, and anything below -105 gives 0.
		if (dbm >= -65)
			iconLevel = 4;
		else if (dbm >= -75)
			iconLevel = 3;
		else if (dbm >= -90)
			iconLevel = 2;
		else if (dbm >= -105)
			iconLevel = 1;
		else
			iconLevel = 0;
		return iconLevel;
	}

	/**
	 * 得到gprs信号强度
	 * 
	 * @param dbm
	 * @return
	 */
	private int getGprsSignalLev(int dbm)
	{
		int iconLevel;
		// Reverses the asu-to-dBm mapping with integer division, which truncates toward zero. For
		// example, -100 dBm gives 13/2 = 6, which is level 2.
		int asu = (dbm + 113) / 2;
		if (asu <= 2 || asu == 99)
		{
			iconLevel = 0;
		}
		else if (asu >= 12)
		{
			iconLevel = 4;
		}
		else if (asu >= 8)
		{
			iconLevel = 3;
		}
		else if (asu >= 5)
		{
			iconLevel = 2;
		}
		else
		{
			iconLevel = 1;
		}
		return iconLevel;
	}

	/**
	 * 得到Cdma信号强度
	 * 
	 * @param dbm
	 * @return
	 */
	private int getCdmaSingleLev(int dbm)
	{
		int iconLevel;
		// Same banding as EVDO with CDMA thresholds: -85 gives 3, -100 gives 1, -101 gives 0.
		if (dbm >= -75)
			iconLevel = 4;
		else if (dbm >= -85)
			iconLevel = 3;
		else if (dbm >= -95)
			iconLevel = 2;
		else if (dbm >= -100)
			iconLevel = 1;
		else
			iconLevel = 0;
		return iconLevel;
	}

	/**
	 * 注册服务状态和信号强度的监听
	 */
	public void registerPhoneStateListener()
	{
		Log.i(TAG, "registerServiceState");

		telephonyManager.getPhoneType();

		if (stateListener == null)
		{
			stateListener = new MyPhoneStateListener();

			// A single listener receives both service-state and signal-strength callbacks, which
			// fill state and signalStrength for the wait checks and getSignalLev.
			telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			
		}
	}

	/**
	 * 得到手机的号码
	 * 
	 * @return
	 */
	public String getLine1Number()
	{
		return telephonyManager.getLine1Number();
	}

	/**
	 * 得到手机的串号
	 * 
	 * @return
	 */
	public String getDeviceId()
	{
		return telephonyManager.getDeviceId();
	}

	/**
	 * 得到SIM卡地区的ISO标准
	 * 
	 * @return
	 */
	public String getSimCountryIso()
	{
		return telephonyManager.getSimCountryIso();
	}

	/**
	 * 获取sim卡的串号
	 * 
	 * @return
	 */
	public String getSimSerialNumber()
	{
		return telephonyManager.getSimSerialNumber();
	}

	/**
	 * 获取SIM卡状态
	 * 
	 * @return
	 */
	public int getSimState()
	{
		return telephonyManager.getSimState();
	}

	/**
	 * 得到软件版本号
	 * 
	 * @return
	 */
	public String getDeviceSoftwareVersion()
	{
		return telephonyManager.getDeviceSoftwareVersion();
	}

	/**
	 * 网络制式
	 * 
	 * @return
	 */
	public int getNetworkType()
	{
		return telephonyManager.getNetworkType();
	}

	/**
	 * 得到网络运营商代码
	 * 
	 * @return
	 */
	public String getNetworkOperator()
	{
		return telephonyManager.getNetworkOperator();
	}

	/**
	 * 得到网络运营商名称
	 * 
	 * @return
	 */
	public String getNetworkOperatorName()
	{
		final String networkOperatorName = telephonyManager.getNetworkOperatorName();
		Log.i(TAG, "networkType:" + networkOperatorName);
		return networkOperatorName;
	}

	/**
	 * 获取当前电话类型
	 * 
	 * @return
	 */
	public int getPhoneType()
	{
		return telephonyManager.getPhoneType();
	}

	public void test()
	{
		CellLocation cellLocation = telephonyManager.getCellLocation(); // 获取当前基站位置
		if (cellLocation instanceof GsmCellLocation)
		{
			GsmCellLocation gsmcellLocation = (GsmCellLocation) cellLocation;
			gsmcellLocation.getLac();// 取出位置区码
			gsmcellLocation.getCid();// 取出小区号
		}
	}

	/**
	 * Returns -1 whenever the cell location is not a GsmCellLocation, such as on a CDMA network or
	 * when it is null.
	 */
	public int getLac()
	{
		CellLocation cellLocation = telephonyManager.getCellLocation(); // 获取当前基站位置
		if (cellLocation instanceof GsmCellLocation)
		{
			GsmCellLocation gsmcellLocation = (GsmCellLocation) cellLocation;
			int lac = gsmcellLocation.getLac();// 取出位置区码
			Log.i(TAG, "lac:" + lac);
			Log.i(TAG, "小区信号:" + gsmcellLocation.toString());

			return lac;
		}
		return -1;
	}

	/**
	 * Same rule as getLac: -1 unless the cell location is a GsmCellLocation.
	 */
	public int getCid()
	{
		CellLocation cellLocation = telephonyManager.getCellLocation(); // 获取当前基站位置
		if (cellLocation instanceof GsmCellLocation)
		{
			GsmCellLocation gsmcellLocation = (GsmCellLocation) cellLocation;
			int cid = gsmcellLocation.getCid();// 取出小区号
			Log.i(TAG, "cid:" + cid);

			return cid;
		}
		return -1;
	}

	public List<NeighboringCellInfo> getNeighboringCellInfo()
	{
		Log.i(TAG, "getNeighboringCellInfo");
		List<NeighboringCellInfo> allCellInfo = telephonyManager.getNeighboringCellInfo();
		
		StringBuffer sb = new StringBuffer("总数 : " + allCellInfo.size() + "\n");    
		
		for (NeighboringCellInfo cellInfo : allCellInfo)
		{    
		   sb.append(" LAC : " + cellInfo.getLac());       
		   sb.append(" CID : " + cellInfo.getCid());    
		   // Neighbour RSSI is converted with the same asu-to-dBm formula as getGprsSignalDbm,
		   // only for the log text; the list is returned as received.
		   sb.append(" BSSS : " + (-113 + 2 * cellInfo.getRssi()) + "\n");  
		}   
		
		Log.i(TAG, " 获取邻区基站信息:" + sb.toString());
		
		return allCellInfo;
	}

}
