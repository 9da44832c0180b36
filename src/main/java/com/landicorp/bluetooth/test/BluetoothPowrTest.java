/*
 * Runs a looping Bluetooth echo stress test against one peer address and reports counters and
 * battery readings through the subclass's showMessage. initTest must run first. It enables the
 * adapter and bonds if needed, then opens the socket that test and recoveryConnect share. Each
 * test round sends a 20-byte buffer, reads 20 bytes back with a 5000 ms timeout and compares them.
 * On any failure it closes and reopens the socket, then prints the counters and waits 3000 ms. The
 * counters are shared fields and are reset only by initCount at the start of test.
 */
package com.landicorp.bluetooth.test;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.file.FileCfg;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.system.LTBattery;
import com.landicorp.system.SystemLib;

public abstract class BluetoothPowrTest {
	Context context;
	String mac;
	Bluetooth bluetooth;
	BluetoothSocket socket;
	LTBattery battery;
	/**
	 * Counters updated by test and recoveryConnect and summed by showResult. A send failure skips
	 * the read, so it adds to neither the receive totals nor the compare totals.
	 */
	int sendSuccess = 0;
	int sendError = 0;
	int receiveSuccess = 0;
	int receiveError = 0;
	int reConnect = 0;
	int cmpSuccess = 0;
	int cmpError = 0;
	long costTime = 0;

	public BluetoothPowrTest(Context context) {
		this.context = context;
		bluetooth = new Bluetooth(context);
		battery = new LTBattery(context);
	}

	private void initCount() {
		sendSuccess = 0;
		sendError = 0;
		receiveSuccess = 0;
		receiveError = 0;
		reConnect = 0;
		cmpSuccess = 0;
		cmpError = 0;
		costTime = 0;
	}

	/**
	 * Pairs with unreigster, which releases the same two receivers in reverse order.
	 */
	public void register() {
		battery.register();
		bluetooth.registerBluetoothReceiver();
	}

	public void unreigster() {
		bluetooth.unregisteredBluetoothReceiver();
		battery.unregister();
	}

	/**
	 * Returns early without opening a socket or showing any message when enabling or bonding
	 * fails. In that case socket keeps its previous value, which is null on the first call.
	 * battery.register is called here as well as in register.
	 */
	public void initTest(String mac) {
		this.mac = mac;
		battery.register();
		boolean ret = true;
		if (!bluetooth.isBluetoothEnable()) {
			ret = bluetooth.bluetoothEnable(true, true);
		}
		if (!ret) {
			return;
		}
		if (!bluetooth.isBond(mac)) {
			ret = bluetooth.bondDevice(mac, true);
		}
		if (!ret) {
			return;
		}

		// A null socket does not stop the method; the failure only shows up as the message chosen
		// below.
		socket = bluetooth.connectBluetooth(mac);
		if (socket != null) {
			showMessage("\u73af\u5883\u51c6\u5907\u6210\u529f", true);
		} else {
			showMessage("\u73af\u5883\u51c6\u5907\u5931\u8d25", true);
		}
		showMessage("\u5f53\u524d\u7535\u91cf\uff1a" + battery.getBatteryPercent()
				+ " % ;\u7535\u538b:" + battery.getBatteryV(), true);
	}

	
	public void testCase2() {
		showMessage("\u6d4b\u8bd5\u5f00\u59cb", true);

		long lastTime = System.currentTimeMillis();
		// 每5分钟输出一次统计结果
		while (true) {
			// Only reports counters, once every 300000 ms (5 minutes). Nothing in this loop sends
			// data or changes the counters, and the loop has no exit.
			if (System.currentTimeMillis() - lastTime >= 5 * 60 * 1000) {
				lastTime = System.currentTimeMillis();
				showResult(true);
			}
		}
	}

	
	public void test() {
		// Both buffers are 20 bytes, and the expected echo length checked below is that same 20.
		byte[] writestr = FileCfg.createBuf(20, 1);
		byte[] buf = new byte[20];
		int len = 0;

		initCount();
		int index = 0;
		showMessage("\u6d4b\u8bd5\u5f00\u59cb\u65f6\u95f4:" + SystemLib.getCurrentTime(), true);
		while (true) {
			index++;
			showMessage("\u4ea4\u6613\u6b21\u6570\uff1a" + index, true);
			showMessage("\u53d1\u9001\u6570\u636e\u4e2d...", true);
			if (bluetooth.send(socket, writestr)) {
				sendSuccess++;
				// Any length other than 20, whether a short read or a timeout result, counts as a
				// receive error and forces a reconnect.
				len = bluetooth.read(socket, buf, 20, 5000);
				if (len == 20) {
					showMessage("\u63a5\u6536\u6570\u636e\u6210\u529f", true);
					receiveSuccess++;
					// A compare failure also reconnects, so reConnect counts all three failure
					// kinds: send, receive and compare.
					if (FileCfg.cmpBuf(writestr, buf)) {
						cmpSuccess++;
						showMessage("\u6570\u636e\u6bd4\u8f83\u6210\u529f\uff0c3\u79d2\u540e\u8fdb\u884c\u4e0b\u4e00\u6b21\u6d4b\u8bd5", true);
					} else {
						cmpError++;
						showMessage("\u6570\u636e\u6bd4\u8f83\u51fa\u9519", true);
						recoveryConnect();
					}

				} else {
					receiveError++;
					showMessage("\u63a5\u6536\u6570\u636e\u5f02\u5e38\u3002", true);
					recoveryConnect();
				}
			} else {
				showMessage("\u53d1\u9001\u5931\u8d25", true);
				sendError++;
				recoveryConnect();
			}

			// Counters are printed after every round, whether it succeeded or not.
			showResult(true);

			Sleeper.sleep(3000);
		}

	}

	/**
	 * The restore flag is passed to every line except the battery line, which always uses true.
	 */
	private void showResult(boolean restore) {
		showMessage("\u53d1\u9001\u603b\u6b21\u6570\uff1a" + (sendSuccess + sendError), restore);
		showMessage("\u53d1\u9001\u5931\u8d25\u6b21\u6570\uff1a" + sendError, restore);

		showMessage(
				"\u63a5\u6536\u603b\u6b21\u6570\uff1a" + (receiveError + receiveSuccess),
				restore);
		showMessage("\u63a5\u6536\u5931\u8d25\u6b21\u6570\uff1a" + receiveError, restore);

		showMessage("\u6570\u636e\u6bd4\u8f83\u603b\u6b21\u6570\uff1a" + (cmpSuccess + cmpError), restore);
		showMessage("\u6570\u636e\u6bd4\u8f83\u5931\u8d25\u6b21\u6570\uff1a" + cmpError, restore);

		showMessage("\u91cd\u65b0\u8fde\u63a5\u6b21\u6570\u6b21\u6570\uff1a" + reConnect, restore);

		showMessage("\u5f53\u524d\u65f6\u95f4\uff1a" + SystemLib.getCurrentTime(), restore);

		showMessage("\u5f53\u524d\u7535\u91cf\uff1a" + battery.getBatteryPercent()
				+ " % ;\u7535\u538b:" + battery.getBatteryV(), true);

	}

	/**
	 * Any existing socket is closed first. A new connection to mac is always
	 * opened, followed by a 3000 ms pause. The return value is ignored by the callers here.
	 */
	private boolean recoveryConnect() {
		// reConnect counts attempts, not successful reconnections.
		reConnect++;
		showMessage("\u5931\u8d25\uff0c\u65ad\u5f00\u91cd\u65b0\u8fde\u63a5", true);
		if (socket != null) {
			bluetooth.closeBluetoothSocket(socket);
			// This extra 3000 ms pause happens only when there was a socket to close.
			Sleeper.sleep(3000);
		}
		socket = bluetooth.connectBluetooth(mac);
		Sleeper.sleep(3000);
		if (socket == null) {
			return false;
		} else {
			return true;
		}
	}

	public abstract void showMessage(String message, boolean isRestore);
}
