/*
 * Activity for driving a Bluetooth link by hand. Each list row starts a background thread that
 * connects, disconnects, sends, reads, runs a send/receive loop, or bonds with the peer in mac.
 * Results appear in the LogView through ShowLogHandler. Two socket fields are shared by those
 * threads. Connect sets both of them. Disconnect and the send/receive loop use bluetoothSocket,
 * while the single send and receive rows use socket. The Bluetooth receiver is registered in
 * onCreate and released in onDestroy, where the connected socket is also closed.
 */
package com.landicorp.bluetooth.test;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.file.FileCfg;
import com.landicorp.file.TestPreference;
import com.landicorp.testframe.LogView;
import com.landicorp.testframe.ShowLogHandler;
import com.qd.common.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothTransTest extends Activity {

	private static final String TAG = "landi_tag_andcomlib_BluetoothTransTest";
	LogView logView;
	ShowLogHandler showLogHandler;

	ListView listView;

	Bluetooth bluetooth;
	BluetoothSocket socket;
	BluetoothSocket bluetoothSocket;
	/**
	 * Peer address used by connect and bond (setting landicorp.bt.peer).
	 */
	String mac = System.getProperty("landicorp.bt.peer", "8C:DE:52:3C:6D:8B");
	String pin;
	/** 测试用参数设置 */
	TestPreference testPreference;

	int writeResultTime = 0;

	int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_trans_test);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		testPreference = new TestPreference(this);

		initView();

		setListener();
		// Created after setListener; the listener only uses bluetooth when a row is tapped, which
		// happens after onCreate returns.
		bluetooth = new Bluetooth(this);
		bluetooth.registerBluetoothReceiver();
	}

	/**
	 * 功能：初始化控件
	 */
	private void initView() {
		listView = (ListView) findViewById(R.id.listview);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(BluetoothTransTest.this,
				android.R.layout.simple_expandable_list_item_1, getData());
		listView.setAdapter(adapter);

		logView = (LogView) findViewById(R.id.log_text);
		showLogHandler = new ShowLogHandler(logView);

	}

	/**
	 * 功能：设置监听事件
	 */
	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// Positions follow the order in getData: 0 connect, 1 disconnect, 2 send, 3
				// receive, 4 send&receive, 5 bond. Each action runs on its own new thread, so
				// Bluetooth calls stay off the UI thread.
				switch (position) {
				case 0:
					new Thread() {
						public void run() {
							super.run();
							bluetoothSocket = bluetooth
									.createInsecureRfcommSocketToServiceRecord(
											mac, 3000);
							// A null result is shown as "connect false", and it also leaves socket
							// null for the send and receive rows.
							showMessage(
									"connect " + (bluetoothSocket != null),
									false);
							socket = bluetoothSocket;
						};
					}.start();

					break;
				case 1:
					new Thread() {
						public void run() {
							super.run();
							bluetooth.closeBluetoothSocket(bluetoothSocket);
						};
					}.start();
					break;
				case 2:
					new Thread() {
						public void run() {
							super.run();
							bluetooth.send(
									socket,
									FileCfg.createBuf(512, 1));
						};
					}.start();
					break;
				case 3:
					new Thread() {
						public void run() {
							super.run();
							// Reads into a 10240-byte buffer; the returned count is neither shown
							// nor kept.
							byte[] buf = new byte[1024 * 10];
							bluetooth.read(socket, buf);
						};
					}.start();
					break;
				case 4:
					new Thread() {
						public void run() {
							super.run();
							byte[] buf = new byte[512];
							byte[] writeByte = FileCfg.createBuf(512, 1);
							// 100 rounds of 512 bytes. A read is tried only after a successful
							// send, and a failed send does not end the loop.
							for (int i = 0; i < 100; i++) {
								boolean ret = bluetooth.send(bluetoothSocket,
										writeByte);
								showMessage("send data " + ret, false);
								if (ret) {
									int len = bluetooth.read(bluetoothSocket, buf);
									showMessage("receive length " + len, false);
								}
							}

						};
					}.start();
					break;
				case 5:
					new Thread() {
						public void run() {
							bluetooth.bondDevice(mac, false);
						};
					}.start();
					break;
				default:
					break;
				}

			}
		});

	}

	/**
	 * 功能：得到列表项
	 */
	private List<String> getData() {
		List<String> list = new ArrayList<String>();
		list.add("connect");
		list.add("disconnect");
		list.add("send");
		list.add("receive");
		list.add("send&receive");
		list.add("bond");
		return list;
	}

	/**
	 * bluetoothSocket is still null here if connect was never tapped or the connect attempt
	 * failed.
	 */
	@Override
	protected void onDestroy() {
		bluetooth.unregisteredBluetoothReceiver();
		bluetooth.closeBluetoothSocket(bluetoothSocket);
		super.onDestroy();
	}

	/**
	 * Called from the worker threads above; the message goes to showLogHandler instead of being
	 * written to the view directly.
	 */
	public void showMessage(String message, boolean isRestore) {
		showLogHandler.showMessage(message, isRestore);
	}
}
