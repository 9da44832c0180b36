/*
 * Keeps every registered activity in one static stack so the app can close them all at once.
 * Activities join through addActivity and leave through removeActivity. finishAllActivity finishes
 * each one still running and empties the stack, and AppExit can also end the process.
 */
package com.qd.common.baseapp;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Activity栈管理，用于退出应用
 */
public class AppManager {

	private static final Stack<Activity> activityStack = new Stack<>();
	private static AppManager instance;

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public void finishAllActivity() {
		// Iterates over a copy so that removeActivity calls made while activities finish cannot
		// disturb the loop.
		for (Activity activity : new ArrayList<>(activityStack)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

	/**
	 * 退出应用
	 *
	 * @param isBackground true 只关闭页面，false 同时结束进程
	 */
	public void AppExit(Context context, boolean isBackground) {
		finishAllActivity();
		if (!isBackground) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
