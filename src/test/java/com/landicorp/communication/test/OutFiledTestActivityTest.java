/*
 * Runs OutFiledTestActivity's field test end to end against a loopback echo server and simulated
 * telephony, then checks the counts in its result table. The test prepares the modem shadow and
 * starts a daemon echo thread that also counts finished connections. It publishes the server's
 * host and port in landicorp.tcp.host and landicorp.tcp.port before building the activity that
 * reads them. Every fifth finished connection makes a separate thread switch data off and back on
 * after 2.5 s. tearDown clears both properties and closes the server, which ends the echo thread.
 */
package com.landicorp.communication.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The field test's five passes: mobile data up, five TCP rounds to the echo server named by
 * landicorp.tcp.host/port, data down. On API 35 an app can't switch mobile data, so here the
 * network itself drops the data link after each pass's fifth round and brings it back 2.5 s later.
 */
@RunWith(RobolectricTestRunner.class)
public class OutFiledTestActivityTest {
	private ServerSocket server;

	@After
	public void tearDown() throws Exception {
		System.clearProperty("landicorp.tcp.host");
		System.clearProperty("landicorp.tcp.port");
		server.close();
	}

	@Test
	public void fivePassesOfFiveRounds() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		final ShadowTelephonyManager modem = shadowOf(tm);
		// Maps the default data subscription to this same manager, so a lookup by subscription id
		// sees the values set below.
		modem.setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		modem.setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(9360, 4025);
		modem.setCellLocation(cell);
		modem.setDataEnabled(true);
		modem.setDataState(TelephonyManager.DATA_CONNECTED);

		// The server is bound to loopback on a free port with a backlog of 50, so connections made
		// before accept runs still wait their turn.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicInteger rounds = new AtomicInteger();
		Thread echo = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					int b;
					// Each byte is written back as soon as it arrives, and -1 from the closing
					// client ends the connection.
					while ((b = in.read()) >= 0) {
						out.write(b);
					}
				} catch (Exception closed) {
					// Closing the server in tearDown makes accept throw with isClosed true, which
					// ends the thread; any other failure counts as a finished connection and the
					// loop goes on.
					if (server.isClosed()) {
						return;
					}
				}
				// rounds counts finished connections, so connections 5, 10, 15, 20 and 25 each
				// trigger one drop, five drops in all.
				if (rounds.incrementAndGet() % 5 == 0) {
					new Thread(() -> {
						// The enabled flag and the data state change together, so either reading
						// reports the drop.
						modem.setDataEnabled(false);
						modem.setDataState(TelephonyManager.DATA_DISCONNECTED);
						try {
							// An interrupt during the 2.5 s wait returns without restoring data,
							// leaving it off.
							Thread.sleep(2500);
						} catch (InterruptedException e) {
							return;
						}
						modem.setDataEnabled(true);
						modem.setDataState(TelephonyManager.DATA_CONNECTED);
					}).start();
				}
			}
		});
		echo.setDaemon(true);
		echo.start();
		System.setProperty("landicorp.tcp.host", "127.0.0.1");
		System.setProperty("landicorp.tcp.port", String.valueOf(server.getLocalPort()));

		OutFiledTestActivity activity = Robolectric.buildActivity(OutFiledTestActivity.class).setup().get();
		// The activity runs its passes on its own thread, and up to 60 s are allowed for all five.
		activity.getTestThread().join(60000);
		LinkedHashMap<String, String> result = activity.result().get("Result");
		// The expected counts follow from the passes: 5 for the rows counted once per pass, 25
		// connections at five per pass, and 125 sends and receives at five per connection.
		assertEquals("5/5", result.get("呼叫"));
		assertEquals("25/25", result.get("TCP连接"));
		assertEquals("125/125", result.get("发送"));
		assertEquals("125/125", result.get("接收"));
		assertEquals("5/5", result.get("挂断"));
	}
}
