/*
 * These tests link BluetoothLe and BluetoothLeBase to the BlePeer shadow. setUp names BtPeer.PEER
 * as the peer address, turns on the BLE feature and enables the adapter. Each test connects, sets
 * up notifications, writes a frame and waits up to five seconds for the peer to echo it back
 * through the class's receive callback. Another address connects but offers no service.
 */
package com.landicorp.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** BLE link, notifications and writes through BluetoothLe and BluetoothLeBase against the peripheral. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BlePeer.class})
public class BluetoothLeTest {
	private Application app;
	// Notified values arrive on BlePeer's threads. The test polls them from here.
	private final BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(4);

	@Before
	public void setUp() {
		// BlePeer builds its service only for the address in this property, which is cleared after
		// each test.
		System.setProperty("landicorp.bt.peer", BtPeer.PEER);
		app = RuntimeEnvironment.getApplication();
		// Robolectric reports BLE as absent unless this feature is declared.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
		BluetoothAdapter.getDefaultAdapter().enable();
	}

	@After
	public void tearDown() {
		System.clearProperty("landicorp.bt.peer");
	}

	@Test
	public void bluetoothLeWritesAndGetsTheNotification() throws Exception {
		BluetoothLe ble = new BluetoothLe(app) {
			@Override
			public void onReceive(byte[] data) {
				// Each notified frame is queued for the test to poll.
				received.add(data);
			}
		};
		assertTrue(ble.isBluetoothEnable());
		assertTrue(ble.connectDevices(BtPeer.PEER, false, true));
		assertTrue(ble.enableReadWrite());
		byte[] data = "ble frame".getBytes();
		assertTrue(ble.write(data, true));
		// poll returns null after five seconds, which then fails the array comparison.
		assertArrayEquals(data, received.poll(5, TimeUnit.SECONDS));
		ble.disConnectDevice(false);
	}

	@Test
	public void bluetoothLeFindsNoServiceOnAnotherDevice() {
		BluetoothLe ble = new BluetoothLe(app) {
			@Override
			public void onReceive(byte[] data) {
			}
		};
		assertTrue(ble.connectDevices("00:11:22:33:44:66", false, true));
		// BlePeer reports an empty discovery for any other address, so read and write cannot be
		// enabled.
		assertFalse(ble.enableReadWrite());
	}

	@Test
	public void bluetoothLeBaseWritesAndGetsTheNotification() throws Exception {
		// The abstract callbacks that these tests do not use are left empty.
		BluetoothLeBase ble = new BluetoothLeBase(app) {
			@Override
			public void discoveryOneDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				received.add(characteristic.getValue());
			}

			@Override
			public void bluetoothTurningOff() {
			}

			@Override
			public void bluetoothTurnOn() {
			}

			@Override
			public void bluetoothTurningOn() {
			}

			@Override
			public void bluetoothTurnOff() {
			}
		};
		BluetoothGatt gatt = ble.connectDevices(BtPeer.PEER, false);
		assertNotNull(gatt);
		assertTrue(ble.discoverServices(gatt));
		assertTrue(ble.readCharacteristicNotification(gatt));
		// BlePeer sets notifying only in writeDescriptor's callback, 20 ms later, and echoes only
		// while it is set. The pause gives that callback time to run before the write.
		Thread.sleep(100);
		byte[] data = {0x02, 0x10, 0x03};
		assertTrue(ble.writeCharacteristic(gatt, data, true));
		assertArrayEquals(data, received.poll(5, TimeUnit.SECONDS));
	}
}
