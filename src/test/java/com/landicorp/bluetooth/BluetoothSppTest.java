/*
 * Drives the library's SPP client end to end against the simulated echo peer from BtPeer. It
 * switches the adapter on, bonds, connects, sends and reads back, then calls the one-call test
 * helpers of Bluetooth and BluetoothRelease. The three shadows in the Config annotation replace
 * the adapter, device and socket. Broadcasts follow each switch or bond, and a connection succeeds
 * only to the address held in the landicorp.bt.peer property. setUp sets that property and mounts
 * external storage before every test, and tearDown clears it so other test classes see no peer.
 */
package com.landicorp.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** SPP through Bluetooth and BluetoothRelease against the echo peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BtPeer.SystemAdapter.class, BtPeer.SystemDevice.class, BtPeer.EchoSocket.class})
public class BluetoothSppTest {
	private Application app;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("landicorp.bt.peer", BtPeer.PEER);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		System.clearProperty("landicorp.bt.peer");
	}

	@Test
	public void enableBondAndEchoTest() throws Exception {
		final Bluetooth bluetooth = new Bluetooth(app);
		bluetooth.registerBluetoothReceiver();
		// bluetoothEnable and bondDevice run through onWorker so that the state and bond
		// broadcasts the shadows send are delivered by the idled main looper while the call is
		// still in progress.
		assertTrue(BtPeer.onWorker(() -> bluetooth.bluetoothEnable(true, true)));
		assertEquals(BluetoothAdapter.STATE_ON, bluetooth.getBluetoothAdapterState());
		assertTrue(BtPeer.onWorker(() -> bluetooth.bondDevice(BtPeer.PEER, true)));
		assertTrue(bluetooth.isBond(BtPeer.PEER));

		BluetoothSocket socket = bluetooth.connectBluetooth(BtPeer.PEER);
		assertNotNull(socket);
		assertEquals(Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD,
				bluetooth.getCurrentConnectType());
		byte[] data = "landi spp".getBytes();
		assertTrue(bluetooth.send(socket, data));
		byte[] back = new byte[data.length];
		// The echo thread writes back the same 9 bytes that were sent, so read, given a 3000
		// timeout, must return exactly data.length and fill back with the original bytes.
		assertEquals(data.length, bluetooth.read(socket, back, data.length, 3000));
		assertArrayEquals(data, back);
		assertTrue(bluetooth.closeBluetoothSocket(socket));
		assertTrue(bluetooth.test(BtPeer.PEER, data));
	}

	@Test
	public void noPeerAtTheAddress() throws Exception {
		Bluetooth bluetooth = new Bluetooth(app);
		BluetoothAdapter.getDefaultAdapter().enable();
		// This address differs from PEER, so EchoSocket.connect throws and SystemDevice.createBond
		// returns false without broadcasting; both helpers must report failure rather than let the
		// exception out.
		assertFalse(bluetooth.test("00:11:22:33:44:66", new byte[] {1}));
		assertFalse(bluetooth.bondDevice("00:11:22:33:44:66", false));
	}

	@Test
	public void releaseEchoTest() {
		// Enabling through the shadow also queues the TURNING_ON and ON broadcasts; nothing here
		// registers a receiver or idles the looper for them.
		BluetoothAdapter.getDefaultAdapter().enable();
		BluetoothRelease release = new BluetoothRelease(app);
		assertTrue(release.test(BtPeer.PEER));
	}
}
