/*
 * Runs the BluetoothNative and BluetoothEmv drivers against the echo peer provided by the BtPeer
 * shadows. The peer's address is set in the landicorp.bt.peer property and the adapter is enabled.
 * Each test opens the device and sends a frame, then receives it back unchanged. The EMV test also
 * checks that a closed device and an unknown address both give -1.
 */
package com.landicorp.test.mpaylib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.bluetooth.BtPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The MPOS Bluetooth drivers: blocking send/receive over SPP to the echo peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BtPeer.SystemAdapter.class, BtPeer.SystemDevice.class, BtPeer.EchoSocket.class})
public class MpayLibTest {

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("landicorp.bt.peer", BtPeer.PEER);
		// The drivers cannot connect until the adapter is enabled.
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	@After
	public void tearDown() {
		System.clearProperty("landicorp.bt.peer");
	}

	@Test
	public void nativeDriverPairsOpensAndExchanges() throws Exception {
		final BluetoothNative driver = BluetoothNative.getInstance(RuntimeEnvironment.getApplication(), 1);
		// The result comes back boxed and is cast to int for the comparison with 0.
		assertEquals(0, (int) BtPeer.onWorker(() -> driver.openDeviceWithSetPin(BtPeer.PEER, "1234")));
		assertTrue(driver.isBond(BtPeer.PEER));
		// After connecting, the driver reports which RFCOMM connect method succeeded, and the
		// insecure service-record method is expected.
		assertEquals(Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD.ordinal(),
				driver.getRfCommMethodNum());
		byte[] cmd = {0x02, 0x00, 0x05, (byte) 0xD1, 0x01, 0x03};
		assertEquals(0, driver.send(cmd, 2000));
		assertEquals(0, driver.receive(2000));
		// The echo peer returns exactly the bytes it was sent.
		assertArrayEquals(cmd, driver.getReceive());
		driver.closeDevice();
	}

	@Test
	public void emvDriverExchangesAndReportsAClosedDevice() {
		BluetoothEmv driver = BluetoothEmv.getInstance(RuntimeEnvironment.getApplication(), 0);
		assertEquals(0, driver.openDevice(BtPeer.PEER));
		byte[] cmd = {0x02, 0x00, 0x02, 0x03};
		assertEquals(0, driver.send(cmd, 2000));
		assertEquals(0, driver.receive(2000));
		assertArrayEquals(cmd, driver.getReceive());
		driver.closeDevice();
		// After closeDevice, send gives -1.
		assertEquals(-1, driver.send(cmd, 2000));
		// An address other than the peer's gives -1.
		assertEquals(-1, driver.openDevice("00:11:22:33:44:66"));
	}
}
