/*
 * Simulates the Bluetooth system for Robolectric tests with three shadows (adapter, device and
 * socket) and two helpers for broadcasting and for running blocking calls. SystemAdapter and
 * SystemDevice change the shadowed state first and then broadcast the matching state or bond
 * change, so a receiver reacting to the broadcast reads the new state. EchoSocket lets connect
 * succeed only for the address in the landicorp.bt.peer system property. It then starts a daemon
 * thread that copies every byte the app writes back into what the app reads. Tests must set that
 * property before connecting and clear it afterwards.
 */
package com.landicorp.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The Bluetooth side of these tests: the system broadcasts that follow an adapter switch or a bond,
 * and an SPP echo peer answering at the address in the setting landicorp.bt.peer.
 */
public class BtPeer {
	/**
	 * The tests put this address into landicorp.bt.peer, and createBond bonds only this address.
	 */
	public static final String PEER = "00:11:22:33:44:55";

	/**
	 * The broadcast goes out through the application context, and its receivers run only when the
	 * main looper processes its queue, which is why onWorker and the tests idle that looper.
	 */
	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/** Runs a blocking call on a worker while the main looper delivers broadcasts. */
	public static <T> T onWorker(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		// The call runs on a new thread while this thread idles the main looper every 5 ms, so
		// broadcasts queued by the shadows reach the receivers the call depends on. task.get then
		// returns the call's value or rethrows its failure wrapped in ExecutionException.
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task.get();
	}

	@Implements(BluetoothAdapter.class)
	public static class SystemAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			// super.enable updates the shadow's state before either broadcast, so a receiver
			// checking the adapter at STATE_ON finds it on; the two broadcasts follow the system's
			// order, TURNING_ON then ON.
			super.enable();
			broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
			broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
			return true;
		}

		@Implementation
		protected boolean disable() {
			super.disable();
			// Only STATE_OFF is broadcast, with no TURNING_OFF step before it.
			broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
			return true;
		}
	}

	@Implements(BluetoothDevice.class)
	public static class SystemDevice extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice real;

		/**
		 * Sets the shadow's bond state before broadcasting it together with the device, so
		 * getBondState already matches when receivers run. It always returns true so it can end an
		 * && chain.
		 */
		private boolean bond(int state) {
			setBondState(state);
			broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, real)
					.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
			return true;
		}

		@Implementation
		protected boolean createBond() {
			// Any other address returns false with no broadcast, because && skips bond when the
			// address check fails.
			return PEER.equals(real.getAddress()) && bond(BluetoothDevice.BOND_BONDED);
		}

		@Implementation
		protected boolean removeBond() {
			// Unlike createBond, removal succeeds for every address and always broadcasts
			// BOND_NONE.
			return bond(BluetoothDevice.BOND_NONE);
		}
	}

	/** Connects only to the peer in the setting; that peer echoes every byte. */
	@Implements(BluetoothSocket.class)
	public static class EchoSocket extends ShadowBluetoothSocket {
		@RealObject
		BluetoothSocket real;

		@Implementation
		protected void connect() throws IOException {
			// A socket with no remote device, or with any other address, fails the way a dropped
			// real link would. With the property cleared, getProperty returns null, equals is
			// false, and every connect throws.
			if (real.getRemoteDevice() == null
					|| !real.getRemoteDevice().getAddress().equals(System.getProperty("landicorp.bt.peer"))) {
				throw new IOException("read failed, socket might closed or timeout");
			}
			super.connect();
			// The sink yields the bytes the app writes and the feeder supplies the bytes the app
			// reads; the echo thread joins the two.
			final InputStream fromApp = getOutputStreamSink();
			final OutputStream toApp = getInputStreamFeeder();
			Thread echo = new Thread() {
				@Override
				public void run() {
					byte[] buf = new byte[4096];
					try {
						int n;
						// read returns -1 at end of stream and never 0 for a 4096-byte buffer, so
						// the loop ends when the app's side closes; flush hands each chunk to the
						// app at once.
						while ((n = fromApp.read(buf)) > 0) {
							toApp.write(buf, 0, n);
							toApp.flush();
						}
					} catch (IOException e) {
						// link closed
					}
				}
			};
			// Daemon, so a link that is never closed cannot keep the JVM alive after the tests.
			echo.setDaemon(true);
			echo.start();
		}
	}
}
