/*
 * BlePeer is a Robolectric shadow of BluetoothGatt. On its first discovery for the peer address it
 * builds the serial service once and registers it. Every callback is delivered through later, on a
 * new thread after 20 ms, so callers must wait for callbacks rather than expect them inside the
 * call. The read characteristic and the notifying flag are kept per shadowed gatt. writeDescriptor
 * sets the flag, and writeCharacteristic consults it before echoing.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * The BLE peripheral of these tests, at the address in landicorp.bt.peer: it offers the serial
 * service (a write characteristic and a notifying read one), and once notifications are on it
 * notifies back every value written to it. Its answers come from another thread, as the stack's do.
 */
@Implements(BluetoothGatt.class)
public class BlePeer extends ShadowBluetoothGatt {
	static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
	static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	static final UUID READ = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor, which turns
	 * notifications on and off.
	 */
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	@RealObject
	BluetoothGatt real;
	/**
	 * Stays null until discovery runs for the peer address. It marks both that the service has
	 * been built and that this gatt is the peer.
	 */
	private BluetoothGattCharacteristic read;
	/**
	 * Written on a later thread and read on another, hence volatile.
	 */
	private volatile boolean notifying;

	private static void later(Runnable r) {
		new Thread(() -> {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupted wait drops the callback.
				return;
			}
			r.run();
		}).start();
	}

	@Override
	@Implementation
	protected boolean discoverServices() {
		// The service is built once, and only when the address equals the landicorp.bt.peer
		// property.
		if (read == null && real.getDevice().getAddress().equals(System.getProperty("landicorp.bt.peer"))) {
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
			read = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ);
			read.addDescriptor(new BluetoothGattDescriptor(CCCD,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(write);
			service.addCharacteristic(read);
			addDiscoverableService(service);
			// Lets setCharacteristicNotification succeed on the read characteristic.
			allowCharacteristicNotification(read);
		}
		if (read == null) {
			// nothing to offer: the stack still reports a (empty) discovery
			later(() -> getGattCallback().onServicesDiscovered(real, BluetoothGatt.GATT_SUCCESS));
		} else {
			// The shadow's own discoverServices reports the registered service.
			later(() -> super.discoverServices());
		}
		return true;
	}

	@Override
	@Implementation
	protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
		// Notifying is on only for the exact enable value on the CCCD. Any other descriptor write,
		// a disable included, turns it off.
		final boolean on = CCCD.equals(descriptor.getUuid())
				&& Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
		later(() -> {
			notifying = on;
			getGattCallback().onDescriptorWrite(real, descriptor, BluetoothGatt.GATT_SUCCESS);
		});
		return true;
	}

	@Override
	@Implementation
	protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
		if (!WRITE.equals(characteristic.getUuid())) {
			// Other characteristics are refused at once, with no callback.
			return false;
		}
		// The value is copied now, so later changes by the caller do not alter what is echoed.
		final byte[] value = characteristic.getValue().clone();
		later(() -> {
			getGattCallback().onCharacteristicWrite(real, characteristic, BluetoothGatt.GATT_SUCCESS);
			// The write is always acknowledged, but it is echoed only while notifying is on.
			if (notifying) {
				read.setValue(value);
				getGattCallback().onCharacteristicChanged(real, read);
			}
		});
		return true;
	}
}
