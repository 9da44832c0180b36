package com.landicorp.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

import java.util.List;

public class Wifi
{ 
	/**
	 * Static flag shared by every instance; setWifiBlockJudgeExit stops a running judgeWifiState
	 * in any instance.
	 */
	private static volatile boolean isContinue=false;

	/**
	 * judge Time Out,if connect fail
	 */
	private final static int TIMEOUT = 120 * 1000;
	Context context;
	WifiManager wifiManager;
	private List<ScanResult> wifiList;
	private List<WifiConfiguration> wifiConfigurationList;
	private static final String TAG = "landi_tag_andcomlib_Wifi";
	
	/**
	 * 取消判断Wifi连接过程
	 *
	 */
	public static void setWifiBlockJudgeExit()
	{
		isContinue=false;
	}

	public Wifi(Context context)
	{		
		this.context=context;
		wifiManager=GetWifiManager();
	}

	/**
	 * get wifi server
	 * 
	 * @return wifi server
	 */
	private WifiManager GetWifiManager()
	{
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Gets the Wi-Fi state. WIFI_STATE_DISABLED:wifi is off
	 * WIFI_STATE_DISABLING:wifi is exiting
	 * WIFI_STATE_ENABLED:wifi is turned on
	 * WIFI_STATE_ENABLING:wifi is opening WIFI_STATE_UNKNOWN:unknown
	 * 
	 * @return
	 */
	public int getWifiState()
	{
		int status = wifiManager.getWifiState();
		Log.i(TAG, "getWifiState : " + status);
		return status;
	}

	/**
	 * judge wifi is connected
	 * 
	 * @param context
	 * @return
	 */
	public boolean isWifiConnected(Context context)
	{
		// This reports whether the Wi-Fi network is available, not whether it is connected; a null
		// context gives false.
		if (context != null)
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null)
			{
				return mWiFiNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * get wifi connected state
	 * 
	 * @return
	 */
	public NetworkInfo.State getWifiConnectState()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		Log.i(TAG, "getWifiConnectState : " + state);
		return state;
	}

	/**
	 * get connected wifi SSID
	 * 
	 * @return SSID
	 */
	public String getConnectSSID()
	{
		return wifiManager.getConnectionInfo().getSSID();
	}

	/**
	 * judge Wifi State whether match hopeState
	 * 
	 * @param hopeState
	 *            (State.CONNECTED,State.CONNECTING,State.DISCONNECTED,)
	 * @return
	 */
	public boolean judgeWifiState(NetworkInfo.State hopeState)
	{
		long time = System.currentTimeMillis();

		// Set to true on entry, so a cancel issued before this call has no effect.
		isContinue=true;
		Log.i(TAG, "judge wifi state " + hopeState);
		// Polls every 100 ms for up to 120 s, about 1200 checks; returns false on timeout or
		// cancel.
		while (System.currentTimeMillis() - time <= TIMEOUT&&isContinue)
		{
			if (getWifiConnectState() == hopeState)
				return true;
			Sleeper.sleep(100);
		}
		return false;
	}

	/**
	 * turn wifi on or off
	 * 
	 * @param enabled
	 *            true:on ,false:off
	 * @return result
	 */
	public boolean setWifiEnable(boolean enabled)
	{
		boolean result = true;
		// setWifiEnabled is called only when the current state differs; otherwise the loop below
		// just waits for the settled state.
		if (wifiManager.isWifiEnabled() == !enabled)
		{
			result = wifiManager.setWifiEnabled(enabled);
		}
		if (result)
		{
			long time = System.currentTimeMillis();
			while (true)
			{
				// Polls every 500 ms; a state that stays ENABLING or DISABLING past 120 s yields
				// false.
				if (System.currentTimeMillis() - time >= TIMEOUT)
				{
					result = false;
					break;
				}
				int state = wifiManager.getWifiState();
				if (enabled)
				{
					if (state == WifiManager.WIFI_STATE_ENABLED)
					{
						break;
					} else
					{
						Sleeper.sleep(500);
						continue;
					}
				} else
				{
					if (state == WifiManager.WIFI_STATE_DISABLED)
					{
						break;
					} else
					{
						Sleeper.sleep(500);
						continue;
					}
				}
			}
		}
		Log.i(TAG, "set wifi " + (enabled ? "Enable:" : "Disable:") + result);
		return result;
	}

	/**
	 * judge wifi is enable
	 * 
	 * @return
	 */
	public boolean isWifiEnable()
	{
		return wifiManager.isWifiEnabled();
	}

	private boolean addNetwork(WifiConfiguration netConfig)
	{
		boolean bln = false;
		if (netConfig != null)
		{
			int netId = wifiManager.addNetwork(netConfig);
			Log.i(TAG, "addNetwork return netId = " + netId);
			// enableNetwork with true also disables the other configured networks; the id is
			// stored back before updateNetwork and saveConfiguration persist it.
			bln = wifiManager.enableNetwork(netId, true);
			netConfig.networkId = netId;
			wifiManager.updateNetwork(netConfig);
			Log.i(TAG, "enableNetwork = " + bln);
			wifiManager.saveConfiguration();
		}
		return bln;
	}

	public boolean wifiConnect(ScanResult scanResult,String password){
		// The security type comes from the scan capabilities, so a result with an empty password
		// connects as open.
		return wifiConnect(scanResult.SSID, password, getSecurity(scanResult));
	}

	/**
	 * connect wifi
	 * 
	 * @param SSID
	 *            name
	 * @param password
	 * @param security
	 *            1:wep ; 2:wpapsk
	 * @return
	 */

	public boolean wifiConnect(String SSID, String password, int security){
		Log.i(TAG, "wifiConnect SSID:" + SSID + "; security:" + security);
		// A current connection is dropped first and must reach DISCONNECTED within the timeout; if
		// disconnect itself returns false, the method carries on.
		if (getWifiConnectState() == NetworkInfo.State.CONNECTED)
		{// if out connect a wifi, release wifi firstly
			if (wifiManager.disconnect())
			{
				if (!judgeWifiState(NetworkInfo.State.DISCONNECTED))
				{// wait disconnect over
					return false;
				}
			}
		}
		// Old entries for this SSID are removed so the new credentials do not sit beside stale
		// ones; any removal failure aborts the connect.
		if (!removeCurrentWifiCfg(SSID))
			return false;// remove current wifi configuration firstly,if an
							// error happen,return false

		WifiConfiguration netConfig = null;
		// An empty password always gives an open network, whatever security says.
		if (password.equals(""))
		{
			netConfig = setNoPasswordConfig(SSID);// no password
		} else
		{
			// Any other security value, such as 3 for EAP, leaves netConfig null, and addNetwork
			// then returns false.
			switch (security)
			{
			case 1:
				netConfig = setWepConfig(SSID, password);// Wep password
				break;
			case 2:
				netConfig = setWapPskConfig(SSID, password);// WapPs password
				break;
			}
		}		
		
		return addNetwork(netConfig);
	}

	// Wep password
	private WifiConfiguration setWepConfig(String SSID, String password)
	{
		WifiConfiguration netConfig = new WifiConfiguration();
		// The SSID is wrapped in double quotes because removeCurrentWifiCfg matches stored
		// configurations against the same quoted form, so both places must quote alike.
		netConfig.SSID = "\"" + SSID + "\"";
		netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		// Only key slot 0 is filled; both open and shared authentication are allowed so either
		// mode can join.
		netConfig.wepKeys[0] = "\"" + password + "\"";
		return netConfig;
	}

	// WapPs password
	private WifiConfiguration setWapPskConfig(String SSID, String password)
	{
		WifiConfiguration netConfig = new WifiConfiguration();
		netConfig.SSID = "\"" + SSID + "\"";
		// The quoted key is passed as a text passphrase rather than a hex key.
		netConfig.preSharedKey = "\"" + password + "\"";
		netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		return netConfig;
	}

	// no password
	private WifiConfiguration setNoPasswordConfig(String SSID)
	{
		WifiConfiguration netConfig = new WifiConfiguration();
		netConfig.SSID = "\"" + SSID + "\"";
		netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return netConfig;
	}

	/**
	 * remove wifi network
	 * 
	 * @param netId
	 *            network id
	 * @return
	 */
	public boolean removeNetwork(int netId)
	{
		Log.i(TAG, "removeNetwork " + netId);
		boolean result = wifiManager.removeNetwork(netId);
		// The removal is saved so it persists beyond the current session.
		wifiManager.saveConfiguration();
		return result;
	}

	/**
	 * remove current wifi configuration
	 * 
	 * @return true:success, false:faile
	 */
	public boolean removeCurrentNetwork()
	{
		boolean result = removeNetwork(getCurrentWifiNetID());
		Log.i(TAG, "removeCurrentNetwork " + result);
		return result;
	}

	/**
	 * disconnect wifi
	 * 
	 * @return
	 */
	public boolean disconnectWifi(int netId)
	{
		Log.i(TAG, "disableNetwork :" + wifiManager.disableNetwork(netId));
		boolean result = wifiManager.disconnect();
		Log.i(TAG, "disconnectWifi:" + result);
		return result;
	}

	/**
	 * get wifi network ID
	 * 
	 * @return
	 */
	public int getCurrentWifiNetID()
	{
		return wifiManager.getConnectionInfo().getNetworkId();
	}

	/**
	 * disconnect current wifi
	 * 
	 * @return
	 */
	public boolean disconnectCurrentWifi()
	{
		if (getWifiConnectState() == NetworkInfo.State.CONNECTED)
			return disconnectWifi(getCurrentWifiNetID());
		else
			return true;
	}

	/*
	 * scan wifi
	 */
	public boolean scanWifi()
	{
		boolean bln = wifiManager.startScan();
		// startScan only requests a scan; both lists hold whatever the manager has at this moment.
		wifiList = wifiManager.getScanResults();
		wifiConfigurationList = wifiManager.getConfiguredNetworks();
		return bln;
	}

	/*
	 * get scan result
	 */
	public List<ScanResult> getWifiList()
	{
		return wifiList;
	}

	/*
	 * get configuration list
	 */
	public List<WifiConfiguration> getWifiConfigurationList()
	{
		return wifiConfigurationList;
	}

	/**
	 * ScanResult whether need password
	 * 
	 * @param scanResult
	 * @return 1:wep ; 2:wpapsk ; 3:eap ; default is no password
	 */
	public int getSecurity(ScanResult scanResult)
	{
		int Security;
		// WEP is tested before PSK and EAP; for example "[WPA2-PSK-CCMP][ESS]" gives 2.
		if (scanResult.capabilities.contains("WEP"))
			Security = 1;
		else if (scanResult.capabilities.contains("PSK"))
			Security = 2;
		else if (scanResult.capabilities.contains("EAP"))
			Security = 3;
		else
			// no password
			Security = 0;
		Log.i(TAG, "ScanResult SSID " + scanResult.SSID + "security " + Security);
		return Security;
	}

	/**
	 * get signal power(dbm)
	 * 
	 * @return
	 */
	public int getSignalPower()
	{
		return wifiManager.getConnectionInfo().getRssi();
	}

	/**
	 * get signal level(0~4)
	 * 
	 * @return
	 */
	public int getSignalLev()
	{
		// Five levels map the RSSI to 0 through 4.
		int lev = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
		Log.i(TAG, "Lev = " + lev);
		return lev;
	}

	/**
	 * remove configurations with the given SSID
	 * 
	 * @param SSID
	 *            Wifi name
	 * @return true : success, false: error !
	 */
	public boolean removeCurrentWifiCfg(String SSID)
	{
		// configured wifi networks at time
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		boolean result = true;
		if (existingConfigs == null)
			return result;
		String currentSSID = "\"" + SSID + "\"";
		for (WifiConfiguration existingConfig : existingConfigs)
		{
			// Stops at the first failed removal; entries removed before it stay removed.
			if (existingConfig.SSID.equals(currentSSID))
			{
				result = removeNetwork(existingConfig.networkId);
				if (result == false)
					break;
			}
		}
		return result;
	}

	// remove all configured networks
	public boolean removeAllWifiCfg()
	{
		boolean result = true;
		// configured wifi networks at time
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		if (existingConfigs == null)
			return result;
		for (WifiConfiguration existingConfig : existingConfigs)
		{
			// Stops at the first failed removal, leaving the remaining networks configured.
			result = removeNetwork(existingConfig.networkId);
			if (result == false)
				break;
		}
		return result;
	}

	/**
	 * get connection info that contains NetworkID and SSID ,default-gateway etc
	 * 
	 * @return WifiInfo
	 */
	public WifiInfo getWifiInfo()
	{
		return wifiManager.getConnectionInfo();
	}

	/**
	 * Logs the id and SSID of every configured network.
	 */
	public void test()
	{
		List<WifiConfiguration> all = wifiManager.getConfiguredNetworks();
		for (int i = 0; i < all.size(); i++)
		{
			Log.i(TAG, "netId:" + all.get(i).networkId);
			Log.i(TAG, all.get(i).SSID);
		}

	}

}
