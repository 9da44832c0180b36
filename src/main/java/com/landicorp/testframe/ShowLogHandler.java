/*
 * Handler bound to the main looper. showMessage logs on the caller's thread, to the TestLogger
 * file when restore is true and otherwise with Log.i, then posts the text. handleMessage appends
 * the text to the LogView on the main thread.
 */
package com.landicorp.testframe;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.poslog.Log;
import com.landicorp.poslog.TestLogger;

/**
 * 把日志从任意线程送到主线程的 LogView 显示，需要时同时写入测试日志文件
 */
public class ShowLogHandler extends Handler {
	private static final String TAG = "landi_tag_andcomlib_ShowLog";
	private LogView logView;

	public ShowLogHandler(LogView logView) {
		super(Looper.getMainLooper());
		this.logView = logView;
	}

	/**
	 * @param message 日志内容
	 * @param restore 是否写入测试日志文件
	 */
	public void showMessage(String message, boolean restore) {
		if (restore) {
			TestLogger.testLog(TAG, message);
		} else {
			Log.i(TAG, message);
		}
		// The text travels as the message obj. handleMessage ignores the what value.
		obtainMessage(0, message).sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		// With no view, the message is dropped.
		if (logView != null) {
			logView.addLog((String) msg.obj);
		}
	}
}
