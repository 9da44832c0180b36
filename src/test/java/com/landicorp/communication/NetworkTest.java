/*
 * Checks Wifi, Eth, the PPPoE calls, and Communication's mode switch and IPv4 check under
 * Robolectric. setUp sets Build.BRAND. It also registers a PppoeManager and an EthernetManager as
 * the "pppoe" and "ethernet" system services on the application's base context, so the library
 * receives exactly these objects from getSystemService. The pppoe field keeps that same manager so
 * a test can inspect the state the library leaves in it.
 */
package com.landicorp.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.NetworkInfo;
import android.net.PppoeManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.landicorp.andcomlib.ethernetlib.EthernetLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Wi-Fi, Ethernet, PPPoE and the network mode switch, through the library classes. (The build's copy
 * of android-all lacks the framework's android.net.EthernetManager, so the stand-in loads; API 35 has
 * no ConnectivityManager.setMobileDataEnabled for Mobile to switch data with.)
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private Application app;
	private PppoeManager pppoe;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Build.BRAND is final, so it is set by reflection, and the library code under test sees
		// this value for the rest of the test.
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "landi");
		pppoe = new PppoeManager();
		ShadowContextImpl base = Shadow.extract(((ContextWrapper) app).getBaseContext());
		// These are registered on the base context, so any getSystemService call through the
		// application returns these instances.
		base.setSystemService("pppoe", pppoe);
		base.setSystemService("ethernet", new EthernetManager(app));
	}

	@Test
	public void wifiSwitchesOnAndOff() {
		Wifi wifi = new Wifi(app);
		assertTrue(wifi.setWifiEnable(true));
		assertTrue(wifi.isWifiEnable());
		assertTrue(wifi.setWifiEnable(false));
		// Disabling is read back through getWifiState, which checks the exact state constant
		// rather than just a boolean.
		assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
	}

	@Test
	public void ethernetStaticIpDhcpAndEthMode() {
		Eth eth = new Eth(app);
		EthernetLib lib = new EthernetLib(app); // its setEthEnable waits for ENABLED, Eth's returns at once while switching
		assertTrue(eth.setEthEnable(true));
		assertEquals(Eth.ETHERNET_STATE_ENABLED, eth.getEthernetState());
		assertTrue(eth.ethStaticIpConnect("10.1.2.3", "255.255.255.0", "10.1.2.1", "10.1.2.1", "10.1.2.2"));
		// lib.setEthEnable runs after each connect call, so the DHCP readings below are taken once
		// the interface is ENABLED again; formatIpAddress turns DhcpInfo's int fields back into
		// dotted text.
		assertTrue(lib.setEthEnable(true));
		assertEquals("10.1.2.3", Formatter.formatIpAddress(eth.getDhcpInfo().ipAddress));
		assertEquals("10.1.2.1", Formatter.formatIpAddress(eth.getDhcpInfo().gateway));
		assertTrue(eth.ethDhcpConnect());
		assertTrue(lib.setEthEnable(true));
		// After switching to DHCP, the address read back is the loopback one.
		assertEquals("127.0.0.1", Formatter.formatIpAddress(eth.getDhcpInfo().ipAddress));
		ShadowConnectivityManager cm = Shadow.extract(app.getSystemService(ConnectivityManager.class));
		// The shadow's TYPE_ETHERNET entry is set to CONNECTED first, so judgeEthConnectState has
		// a connected state to compare with.
		cm.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(eth.judgeEthConnectState(NetworkInfo.State.CONNECTED));
		assertTrue(eth.disconnectEth());
		// After disconnectEth there is no DHCP info, so getDhcpInfo returns null.
		assertNull(eth.getDhcpInfo());
		assertTrue(eth.setEthEnable(false));
		assertEquals(Eth.ETHERNET_STATE_DISABLED, eth.getEthernetState());
		// Choosing Ethernet as the communication type turns the interface that was just disabled
		// back on.
		assertTrue(new Communication(app).setCommunicationType(Communication.ETH_COM_TYPE));
		assertEquals(Eth.ETHERNET_STATE_ENABLED, eth.getEthernetState());
	}

	@Test
	public void pppoeNeedsAnAccount() {
		Eth eth = new Eth(app);
		// An empty account must be refused, and PPPoE must stay disabled on the registered
		// manager.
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
		// Choosing Wi-Fi turns Wi-Fi on and leaves mobile data off.
		assertTrue(communication.setCommunicationType(Communication.WIFI_COM_TYPE));
		assertTrue(new Wifi(app).isWifiEnable());
		assertFalse(new Mobile(app).getMobileDataEnabled());
		assertTrue(communication.isIpAddress("127.0.0.1"));
		// Each part must lie in 0 to 255, so 256 is refused.
		assertFalse(communication.isIpAddress("127.0.0.256"));
	}

	@Test
	public void ipAddressWithATrailingDotIsNotIpv4() {
		Communication communication = new Communication(app);
		assertTrue(communication.isIpAddress("10.1.2.3"));
		// The same four parts followed by a trailing dot must also be refused.
		assertFalse(communication.isIpAddress("10.1.2.3."));
	}
}
