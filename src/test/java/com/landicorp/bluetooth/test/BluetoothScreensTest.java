/*
 * Runs the Bluetooth test screens and drivers under Robolectric against the simulated peer from
 * BtPeer. Each test starts an activity or driver and triggers its work. It then polls the screen's
 * LogView, or the collected messages, for text the code writes on success, idling the main looper
 * so posts from worker threads get shown. setUp mounts storage, names the peer in
 * landicorp.bt.peer and switches the adapter on before each test; tearDown clears the property.
 */
package com.landicorp.bluetooth.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.landicorp.andcomlib.BluetoothActivity;
import com.landicorp.bluetooth.BtPeer;
import com.landicorp.testframe.LogView;
import com.qd.common.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The Bluetooth test screens and test drivers against the echo peer, or as the echo server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BtPeer.SystemAdapter.class, BtPeer.SystemDevice.class, BtPeer.EchoSocket.class})
public class BluetoothScreensTest {

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("landicorp.bt.peer", BtPeer.PEER);
		// Switched on through SystemAdapter, which also queues the state broadcasts; each screen
		// is built only after this.
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	@After
	public void tearDown() {
		System.clearProperty("landicorp.bt.peer");
	}

	/** idles the main looper until the text shows up or 10 s pass */
	static boolean waitFor(LogView log, String text) throws InterruptedException {
		// The limit counts loops, so the time each idle takes comes on top of the sleeps, and text
		// that is already present returns on the first pass.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (log.getText().toString().contains(text)) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	@Test
	public void transTestConnectsAndEchoes() throws Exception {
		ActivityController<BluetoothTransTest> screen = Robolectric.buildActivity(BluetoothTransTest.class).setup();
		BluetoothTransTest activity = screen.get();
		ListView list = activity.findViewById(R.id.listview);
		LogView log = activity.findViewById(R.id.log_text);
		// Each row's outcome is judged by the log text that follows: row 0 must log a successful
		// connect, and row 4 must log 512 received bytes.
		shadowOf(list).performItemClick(0);
		assertTrue(waitFor(log, "connect true"));
		shadowOf(list).performItemClick(4);
		assertTrue(waitFor(log, "receive length 512"));
		// No round logged so far may have failed its send.
		assertFalse(log.getText().toString().contains("send data false"));
		// the rows' worker threads (100 rounds) go on posting to the main looper: end them here
		for (Thread row : Thread.getAllStackTraces().keySet()) {
			// Nested and anonymous classes of BluetoothTransTest have binary names starting with
			// the outer name followed by $, so only the screen's own threads are joined; each gets
			// up to 30 s.
			if (row.getClass().getName().startsWith(BluetoothTransTest.class.getName() + "$")) {
				row.join(30000);
				assertFalse(row.isAlive());
			}
		}
		// This idle delivers what the finished threads posted, so the receiver count taken next is
		// stable.
		shadowOf(Looper.getMainLooper()).idle();
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		screen.destroy();
		// Destroying the screen must unregister exactly one receiver and leave the screen's socket
		// disconnected.
		assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		assertFalse(activity.bluetoothSocket.isConnected());
	}

	@Test
	public void powerTestRoundTrips() throws Exception {
		final List<String> messages = new ArrayList<String>();
		// Every message is recorded in order, so the asserts can check both membership and the
		// last one.
		final BluetoothPowrTest test = new BluetoothPowrTest(RuntimeEnvironment.getApplication()) {
			@Override
			public void showMessage(String message, boolean isRestore) {
				messages.add(message);
				if (message.startsWith("\u6570\u636e\u6bd4\u8f83")) {
					throw new IllegalStateException("one round done");
				}
			}
		};
		test.register();
		// initTest runs off the main thread while the main looper is idled, so broadcasts sent
		// during it reach the receiver that register installed.
		BtPeer.onWorker(() -> {
			test.initTest(BtPeer.PEER);
			return null;
		});
		assertTrue(messages.contains("\u73af\u5883\u51c6\u5907\u6210\u529f"));
		try {
			test.test();
		} catch (IllegalStateException roundDone) {
			// showMessage above ends the endless loop after its first comparison
		}
		assertTrue(messages.contains("\u63a5\u6536\u6570\u636e\u6210\u529f"));
		// The last recorded message is the one whose prefix threw, and it must be the success form
		// of that prefix.
		assertTrue(messages.get(messages.size() - 1).startsWith("\u6570\u636e\u6bd4\u8f83\u6210\u529f"));
		// Pairs with register above, so the driver's receiver does not outlive the test.
		test.unreigster();
	}

	@Test
	public void signalTestRunsItsCase() throws Exception {
		ActivityController<BtSignalTest> screen = Robolectric.buildActivity(BtSignalTest.class).setup();
		BtSignalTest activity = screen.get();
		LogView log = (LogView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The screen runs its case on its own thread; the join allows up to 60 s, and the next
		// assert fails the test if it is still running.
		activity.getTestThread().join(60000);
		assertFalse(activity.getTestThread().isAlive());
		// The log view is the first child of the content view, and the marker line shows the case
		// reached its end.
		assertTrue(waitFor(log, "#######excuseTime155#########"));
		screen.destroy();
	}
}
