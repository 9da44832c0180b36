/*
 * Sends SMS through the shadowed SmsManager and MMS to a local MmscServer. Before each test the
 * server is started and the landicorp.mms.proxy property is set to its loopback address and port.
 * The LegacyMmsRouting shadow answers the network-feature calls that MMS sending makes. The
 * subscriber ID chosen through imsi decides whether sendMMS reaches the server.
 */
package com.landicorp.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;

/** SMS through the SMS manager, and MMS to the MMS centre stand-in through its proxy setting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsTest.LegacyMmsRouting.class)
public class MmsTest {

	/** The mobile network as the platforms MMS was written for give it: the MMS APN is already up. */
	@Implements(ConnectivityManager.class)
	public static class LegacyMmsRouting extends ShadowConnectivityManager {
		@Implementation
		protected int startUsingNetworkFeature(int networkType, String feature) {
			// "enableMMS" gets 0 and every other feature gets 3.
			return "enableMMS".equals(feature) ? 0 : 3;
		}

		@Implementation
		protected int stopUsingNetworkFeature(int networkType, String feature) {
			// Every stop request gets 1, whatever the network type or feature.
			return 1;
		}
	}

	private Application app;
	private MmscServer mmsc;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		mmsc = new MmscServer();
		// start returns the server's port, which is joined with the loopback address into
		// host:port.
		System.setProperty("landicorp.mms.proxy", "127.0.0.1:" + mmsc.start());
	}

	@After
	public void tearDown() {
		mmsc.stop();
		System.clearProperty("landicorp.mms.proxy");
	}

	private void imsi(String imsi) {
		// Sets the subscriber ID the telephony shadow reports to MMS.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
	}

	@Test
	public void smsGoesToTheSmsManager() {
		new MMS(app).sendSMS("10086", "ye");
		assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("ye", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void mmsReachesTheCentreOfTheSimsOperator() throws Exception {
		File part = new File(app.getFilesDir(), "note.txt");
		FileOutputStream out = new FileOutputStream(part);
		out.write("mms body".getBytes());
		out.close();
		imsi("460001234567890");
		assertTrue(new MMS(app).sendMMS("13800138000", part.getPath(), "hello"));
		MmscServer.Message sent = mmsc.getMessages().get(0);
		assertEquals("13800138000", sent.to);
		// The trailing slash of the received URL is removed before comparing it with
		// MMS.mmscUrl_cm.
		assertEquals(MMS.mmscUrl_cm, sent.url.replaceAll("/$", ""));
		assertEquals(1, sent.parts);

		imsi("310260000000000");
		// With this subscriber ID sendMMS returns false, and the next line shows that nothing more
		// reached the server.
		assertFalse(new MMS(app).sendMMS("13800138000", part.getPath(), "hello"));
		assertEquals(1, mmsc.getMessages().size());
	}
}
