/*
 * Activity base for a test case. onCreate shows a LogView, calls init() on the main thread, then
 * starts a thread that runs test(), reads result(), writes it with OutputRet.writeOutputResult and
 * logs whether that succeeded. onDestroy calls destory() but does not stop that thread.
 * showMessage can be called from any thread because ShowLogHandler posts to the main looper.
 */
package com.landicorp.testframe;

import android.app.Activity;
import android.os.Bundle;

import com.landicorp.poslog.OutputRet;

import java.util.LinkedHashMap;

/**
 * 测试用例界面的基类：界面为一个 LogView；创建时执行 init()，然后在工作线程中执行 test()，
 * 结束后把 result() 写入用例结果文件；销毁时执行 destory()。
 */
public abstract class LandiTestView extends Activity {
	private LogView logView;
	private ShowLogHandler showLogHandler;
	private Thread testThread;

	public abstract void init();

	public abstract void test();

	public abstract void destory();

	public abstract LinkedHashMap<String, LinkedHashMap<String, String>> result();

	public abstract String getCaseName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logView = new LogView(this);
		setContentView(logView);
		setTitle(getCaseName());
		showLogHandler = new ShowLogHandler(logView);
		// init() runs before the thread starts, so test() sees its setup.
		init();
		testThread = new Thread() {
			@Override
			public void run() {
				showMessage(getCaseName() + " start", true);
				test();
				// result() is read only after test() returns, on the test thread.
				boolean ret = OutputRet.writeOutputResult(getCaseName(), result(), true);
				showMessage(getCaseName() + " end, result saved:" + ret, true);
			}
		};
		testThread.start();
	}

	@Override
	protected void onDestroy() {
		// The test thread may still be running here. getTestThread lets a subclass check that.
		destory();
		super.onDestroy();
	}

	/**
	 * @return 测试线程，测试结束前为存活状态
	 */
	public Thread getTestThread() {
		return testThread;
	}

	/**
	 * 显示一条日志
	 * @param message 日志内容
	 * @param isRestore 是否写入测试日志文件
	 */
	public void showMessage(String message, boolean isRestore) {
		showLogHandler.showMessage(message, isRestore);
	}
}
