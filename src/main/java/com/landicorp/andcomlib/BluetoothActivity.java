/*
 * Uses one LogView as the whole screen and routes log lines to it through a ShowLogHandler built
 * around that view.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;

import com.landicorp.testframe.LogView;
import com.landicorp.testframe.ShowLogHandler;

/**
 * 蓝牙测试界面：界面为一个 LogView，BluetoothTestServer 通过 writeLog 显示侦听与收发过程
 */
public class BluetoothActivity extends Activity {
	private ShowLogHandler showLogHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogView logView = new LogView(this);
		setContentView(logView);
		// The handler exists only after onCreate, so calling writeLog earlier would dereference
		// null.
		showLogHandler = new ShowLogHandler(logView);
	}

	/**
	 * 显示一条日志（可在工作线程中调用）
	 */
	public void writeLog(String log) {
		showLogHandler.showMessage(log, false);
	}
}
