package com.landicorp.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.net.PppoeManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Wi-Fi, PPPoE and the network mode switch, through the library classes. (Ethernet itself
 * can't run here: Robolectric loads the framework's own android.net.EthernetManager over the stand-in;
 * and API 35 has no ConnectivityManager.setMobileDataEnabled for Mobile to switch data with.)
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private Application app;
	private PppoeManager pppoe;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "landi");
		pppoe = new PppoeManager();
		ShadowContextImpl base = Shadow.extract(((ContextWrapper) app).getBaseContext());
		base.setSystemService("pppoe", pppoe);
	}

	@Test
	public void wifiSwitchesOnAndOff() {
		Wifi wifi = new Wifi(app);
		assertTrue(wifi.setWifiEnable(true));
		assertTrue(wifi.isWifiEnable());
		assertTrue(wifi.setWifiEnable(false));
		assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
	}

	@Test
	public void pppoeNeedsAnAccount() {
		Eth eth = new Eth(app);
		assertFalse(eth.pppoeConnect("", "secret"));
		assertFalse(pppoe.isPppoeEnabled());
		assertTrue(eth.pppoeConnect("user", "secret"));
		assertTrue(pppoe.isOnline());
		assertTrue(eth.setupPppoe("user", "secret", "127.0.0.1", "127.0.0.1", "eth0"));
		assertTrue(eth.stopPppoe());
	}

	@Test
	public void communicationTypeWifiClosesTheOthers() {
		Communication communication = new Communication(app);
		assertTrue(communication.setCommunicationType(Communication.WIFI_COM_TYPE));
		assertTrue(new Wifi(app).isWifiEnable());
		assertFalse(new Mobile(app).getMobileDataEnabled());
		assertTrue(communication.isIpAddress("127.0.0.1"));
		assertFalse(communication.isIpAddress("127.0.0.256"));
	}
}
