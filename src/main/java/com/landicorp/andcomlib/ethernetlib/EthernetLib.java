/*
 * Wraps the platform's Ethernet and PPPoE managers, looked up by service name on every call, and
 * uses ConnectivityManager for link state. Enable methods toggle a manager only when its current
 * state differs from the request. They then poll every 100 ms, for up to TIMEOUT, until the target
 * state appears, and the judge methods poll connectivity state the same way. Connect methods first
 * write settings or an account and then enable the interface without waiting. All polling methods
 * block the calling thread.
 */
package com.landicorp.andcomlib.ethernetlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.EthernetManager;
import android.net.NetworkInfo;
import android.net.PppoeManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class EthernetLib {
	private static final String VERSION = "1.1.2.20140414";
	private static final String TAG = "landi_tag_andcomlib_EthernetLib";
	Context context;
	
	/**
	 * Network type handed to ConnectivityManager.getNetworkInfo when reading Ethernet link state.
	 */
	private static final int ETH_STATE_VALUE = Build.VERSION.SDK.equals("10") ? 9 : 9;
	/**
	 * Network type for PPPoE link state: 10 when Build.VERSION.SDK equals the string "10",
	 * otherwise 15. The SDK value is compared as text, not as a number.
	 */
	private static final int PPPOE_STATE_VALUE = Build.VERSION.SDK.equals("10") ? 10 : 15;

	/**
	 * These values are compared against EthernetManager.getEthernetState() in setEthEnable.
	 */
	public static final int ETHERNET_STATE_DISABLING = 0;
	public static final int ETHERNET_STATE_DISABLED = 1;
	public static final int ETHERNET_STATE_ENABLING = 2;
	public static final int ETHERNET_STATE_ENABLED = 3;
	public static final int ETHERNET_STATE_UNKNOWN = 4;

	/**
	 * Upper bound for every polling loop: 2 × 60 × 1000 = 120000 ms, so with a 100 ms sleep a loop
	 * checks about 1200 times before giving up.
	 */
	private static final int TIMEOUT = 2 * 60 * 1000; // ms

	public static String getVersion() {
		return VERSION;
	}

	public EthernetLib(Context context) {
		this.context = context;
		Log.i(TAG, "eth lib version:" + VERSION);
	}

	/**
	 * The manager is fetched again on each call rather than cached, and the cast expects the
	 * platform to expose it under the service name "ethernet".
	 */
	private EthernetManager getEthernetManager() {
		return (EthernetManager) context.getSystemService("ethernet");
	}

	private PppoeManager getPppoeManager() {
		return (PppoeManager) context.getSystemService("pppoe");
	}

	public boolean isEthEnable() {
		EthernetManager ethManager = getEthernetManager();
		return ethManager.isEthernetEnabled();
	}

	/**
	 * Switches Ethernet on or off and waits up to {@link #TIMEOUT} ms for the
	 * requested state to be reached.
	 */
	public boolean setEthEnable(boolean enable) {
		EthernetManager ethManager = getEthernetManager();
		boolean ret = true;
		// setEthernetEnabled is called only when the current state is the opposite of the request.
		// If the state already matches, ret stays true and the loop below just confirms it.
		if (ethManager.isEthernetEnabled() == !enable) {
			ret = ethManager.setEthernetEnabled(enable);
		}
		// The loop never changes ret, so a timeout before the target state is reached still
		// returns true; the result reflects only the toggle call.
		if (ret) {
			long start = System.currentTimeMillis();
			while (System.currentTimeMillis() - start < TIMEOUT) {
				int status = ethManager.getEthernetState();
				if (enable) {
					if (status == ETHERNET_STATE_ENABLED)
						break;
					sleep(100);
				} else {
					if (status == ETHERNET_STATE_DISABLED)
						break;
					sleep(100);
				}
			}
		}
		Log.i(TAG, "set eth " + (enable ? "Enable:" : "Disable:") + ret);
		return ret;
	}

	public int getEthernetState() {
		int state = getEthernetManager().getEthernetState();
		Log.i(TAG, "getEthernetState = " + state);

		return state;
	}

	/**
	 * Returns true as soon as getEthConnectState equals connState, and false once more than
	 * TIMEOUT ms have passed; each check also logs the state it read.
	 */
	public boolean judgeEthConnectState(NetworkInfo.State connState) {
		long startTime = System.currentTimeMillis();
		boolean result = false;
		while((System.currentTimeMillis() - startTime) <= TIMEOUT) {
			if (getEthConnectState() == connState) {
				result = true;
				break;
			} 
			sleep(100);
		}
		if (!result)
			Log.w(TAG, "judgeEthConnectState timeout");
		return result;
	}
	
	public boolean isPppoeEnabled() {
		PppoeManager pppoeManager = getPppoeManager();
		return pppoeManager.isPppoeEnabled();
	}

	/**
	 * Follows the same toggle-then-poll flow as setEthEnable, applied to the PPPoE manager and its
	 * numeric states.
	 */
	public boolean setPppoeEnable_system(boolean enable) {
		PppoeManager pppoeManager = getPppoeManager();
		boolean ret = true;
		if (pppoeManager.isPppoeEnabled() == !enable) {
			ret = pppoeManager.setPppoeEnabled(enable);
		}
		if (ret) {
			long start = System.currentTimeMillis();
			while (System.currentTimeMillis() - start < TIMEOUT) {
				int status = pppoeManager.getPppoeState();
				if (enable) {
					if (status == 3) // enabled
						break;
					sleep(100);
				} else {
					if (status == 1) // disabled
						break;
					sleep(100);
				}
			}
		}
		Log.i(TAG, "set pppoe " + (enable ? "Enable:" : "Disable:") + ret);
		return ret;
	}

	/**
	 * An interrupt is printed and swallowed. Because Thread.sleep clears the interrupt flag when
	 * it throws, the calling loop keeps polling until its timeout.
	 */
	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public NetworkInfo.State getEthConnectState() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ETH_STATE_VALUE); // ethernet
		NetworkInfo.State state = ni.getState();
		Log.i(TAG, "getEthConnectState:" + state + " ; " + "ordinal:"
				+ state.ordinal());
		return state;
	}

	/**
	 * Writes every static addressing value into system settings before enabling Ethernet, so they
	 * are in place when the interface comes up. The result is that of setEthernetEnabled alone,
	 * with no wait for a connection.
	 */
	public boolean ethStaticIpConnect(String ipaddr, String netmask,
			String gateWay, String dns1, String dns2) {
		boolean ret = false;
		EthernetManager ethManager = getEthernetManager();
		Settings.System.putInt(context.getContentResolver(),
				"ethernet_use_static_ip", 1);
		Settings.System.putString(context.getContentResolver(),
				"ethernet_static_ip", ipaddr);
		Settings.System.putString(context.getContentResolver(),
				"ethernet_static_netmask", netmask);
		Settings.System.putString(context.getContentResolver(),
				"ethernet_static_gateway", gateWay);
		Settings.System.putString(context.getContentResolver(),
				"ethernet_static_dns1", dns1);
		Settings.System.putString(context.getContentResolver(),
				"ethernet_static_dns2", dns2);
		ret = ethManager.setEthernetEnabled(true);
		Log.i(TAG, "ethStaticIpConnect(): " + ret);
		return ret;
	}

	/**
	 * Sets the static-IP switch to 0 so the interface uses DHCP, then enables it. Pair this with
	 * judgeEthConnectState to wait for the link to come up.
	 */
	public boolean ethDhcpConnect() {
		boolean ret = false;
		EthernetManager ethManager = getEthernetManager();
		Settings.System.putInt(context.getContentResolver(),
				"ethernet_use_static_ip", 0);
		ret = ethManager.setEthernetEnabled(true);
		Log.i(TAG, "ethDhcpConnect(): " + ret);
		return ret;
	}

	/**
	 * A link is disconnected only when it is CONNECTED; in any other state nothing is done and
	 * true is returned.
	 */
	public boolean disconnectEth() {
		EthernetManager ethManager = getEthernetManager();
		boolean ret = true;
		if (getEthConnectState() == NetworkInfo.State.CONNECTED) {
			ret = ethManager.disconnect();
		}
		Log.i(TAG, "disconnectEth = " + ret);

		return ret;
	}

	/**
	 * PPPoE is enabled only after the account has been stored. If setPppoeAccount fails, false is
	 * returned and the interface is left unchanged.
	 */
	public boolean pppoeConnect(String pppoeName, String pppoePassword) {
		boolean ret = false;
		PppoeManager pppoeManager = getPppoeManager();
		ret = pppoeManager.setPppoeAccount(pppoeName, pppoePassword);
		if (ret) {
			ret = pppoeManager.setPppoeEnabled(true);
		} else {
			Log.i(TAG, "setPppoeAccount(pppoeName, pppoePassword) err");
		}
		Log.i(TAG, "pppoeConnect(): " + ret);

		return ret;
	}

	public NetworkInfo.State getPppoeConnectState() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(PPPOE_STATE_VALUE); // pppoe
		NetworkInfo.State state = ni.getState();

		return state;
	}
	
	/**
	 * Polls the same way as judgeEthConnectState, but for the PPPoE network type and without
	 * logging on timeout.
	 */
	public boolean judgePppoeConnectState(NetworkInfo.State connState) {
		long startTime = System.currentTimeMillis();
		boolean result = false;
		while((System.currentTimeMillis() - startTime) <= TIMEOUT) {
			if (getPppoeConnectState() == connState) {
				result = true;
				break;
			} 
			sleep(100);
		}
		return result;
	}

	/**
	 * As in disconnectEth, only a CONNECTED PPPoE link is disconnected; otherwise true is
	 * returned.
	 */
	public boolean disconnectPppoe() {
		PppoeManager localPppoeManager = getPppoeManager();
		boolean ret = true;
		if (getPppoeConnectState() == NetworkInfo.State.CONNECTED) {
			ret = localPppoeManager.disconnect();
		}
		Log.i(TAG, "disconnectPppoe = " + ret);

		return ret;
	}

	/**
	 * The remaining methods forward straight to the Ethernet or PPPoE manager and return its
	 * result unchanged.
	 */
	public int getEthernetIfaceState() {
		return getEthernetManager().getEthernetIfaceState();
	}

	public int getEthernetCarrierState() {
		return getEthernetManager().getEthernetCarrierState();
	}

	public String getEthernetIfaceName() {
		return getEthernetManager().getEthernetIfaceName();
	}

	public String getEthernetHwaddr(String ifname) {
		return getEthernetManager().getEthernetHwaddr(ifname);
	}

	public DhcpInfo getDhcpInfo() {
		return getEthernetManager().getDhcpInfo();
	}

	public boolean setupPppoe(String uid, String pwd, String dns1, String dns2,
			String num) {
		return getPppoeManager().setupPppoe(uid, pwd, dns1, dns2, num);
	}

	public boolean startPppoe() {
		return getPppoeManager().startPppoe();
	}

	public boolean stopPppoe() {
		return getPppoeManager().stopPppoe();
	}

	public String getPppoePhyIface() {
		return getPppoeManager().getPppoePhyIface();
	}
}
