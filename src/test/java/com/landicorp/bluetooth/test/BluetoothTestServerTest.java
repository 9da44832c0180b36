/*
 * Checks that BluetoothTestServer, running on its own thread inside a BluetoothActivity, echoes
 * what a connecting client sends and then ends once the exit flag is set and the client's stream
 * closes. The test plays the client through Robolectric's server socket shadow, which hands over a
 * socket connected to the peer address, and writes and reads through that socket's shadow streams.
 * No custom shadows are configured here, so the stock Bluetooth shadows apply.
 */
package com.landicorp.bluetooth.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.view.ViewGroup;

import com.landicorp.andcomlib.BluetoothActivity;
import com.landicorp.bluetooth.BtPeer;
import com.landicorp.testframe.LogView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;

/** BluetoothTestServer as the echo server on BluetoothActivity, a client connecting to it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTestServerTest {

	@Test
	public void testServerEchoesAndLetsTheClientGo() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		// writeLog is emptied here, yet the final assert still expects one line on the activity's
		// log view.
		final BluetoothTestServer server = new BluetoothTestServer(activity) {
			@Override
			public void writeLog(String log) {
			}
		};
		server.setExitTestFlag(false);
		Thread serverThread = new Thread(server::serverBluetooth);
		serverThread.start();
		// server.server is set by serverBluetooth on the other thread; the loop waits up to 500 ×
		// 10 ms = 5 s for it before deviceConnected needs it.
		for (int i = 0; i < 500 && server.server == null; i++) {
			Thread.sleep(10);
		}
		// deviceConnected gives the server's pending accept a socket to the peer and returns that
		// socket, which the test then drives from the opposite end.
		BluetoothSocket link = shadowOf(server.server)
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BtPeer.PEER));
		// Seen from the server, the feeder is what it reads and the sink is what it writes, so for
		// the client the two directions swap.
		OutputStream toServer = shadowOf(link).getInputStreamFeeder();
		InputStream fromServer = shadowOf(link).getOutputStreamSink();
		toServer.write(new byte[] {1, 2, 3});
		toServer.flush();
		byte[] back = new byte[3];
		int n = 0;
		// A single read may return fewer bytes than asked for, so the loop adds up the counts
		// until all three echoed bytes are in back.
		while (n < 3) {
			n += fromServer.read(back, n, 3 - n);
		}
		assertArrayEquals(new byte[] {1, 2, 3}, back);
		// The flag must be set before the stream closes; the join then checks that the server
		// thread ends within 5 s.
		server.setExitTestFlag(true);
		toServer.close();
		serverThread.join(5000);
		assertFalse(serverThread.isAlive());
		LogView log = (LogView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(BluetoothScreensTest.waitFor(log, "\u6709\u8bbe\u5907\u63a5\u5165"));
	}

}
