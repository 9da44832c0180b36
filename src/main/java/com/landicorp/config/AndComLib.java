/*
 * Holds one shared instance with three logcat recorders, one for each log buffer: main, radio and
 * events. It also forwards service binding and connection checks to ServiceConfig through static
 * methods. startLogcat picks a recorder by buffer name, and stopLogcat stops each recorder whose
 * level matches its buffer. The log path is read and set only on the main recorder.
 */
package com.landicorp.config;

import android.content.Context;

import com.landicorp.aidl_do.ServiceConfig;
import com.landicorp.poslog.Log;
import com.landicorp.poslog.LogcatDebug;

public class AndComLib {
	private static AndComLib instance;
	
	LogcatDebug logcatMain;
	
	LogcatDebug logcatRadio;
	
	LogcatDebug logcatEvent;
	
	private static boolean systemPermission = false;
	
	private static final String TAG = "landi_tag_andcomlib_andcomlib";
	
	private static final String VERSION = "V1.1.09.20150330";

	private AndComLib() {
		Log.i(TAG, "AndComLib Version:" + VERSION);
		logcatMain = new LogcatDebug();
		logcatRadio = new LogcatDebug();
		logcatEvent = new LogcatDebug();
	}
	
	/**
	 * The instance is created on the first call, and later calls return the same object, so every
	 * caller shares the three recorders.
	 */
	public static AndComLib getInstance() {
		if (instance == null) {
			instance = new AndComLib();
		}
		return instance;
	}

	public static boolean isSystemPermission() {
		return systemPermission;
	}

	public static void setSystemPermission(boolean systemPermission) {
		AndComLib.systemPermission = systemPermission;
	}

	public static void bindService(Context context) {
		ServiceConfig.bindService(context);
	}
	
	public static void unBindService() {
		ServiceConfig.unBindService();
	}
	
	public static boolean isServerConnect() {
		return ServiceConfig.isServerConnect();
	}
	
	public void startLogcat() {
		startLogcat("main");
	}
	
	/**
	 * Any name other than events or radio falls to the main recorder, including main itself, so a
	 * misspelled name still starts main logging.
	 */
	public void startLogcat(String logcatLev) {
		if (logcatLev.equals("events")) {
			logcatEvent.setLogcatLev("events");
			logcatEvent.startLogcat();
		} else if (logcatLev.equals("radio")) {
			logcatRadio.setLogcatLev("radio");
			logcatRadio.startLogcat();
		} else {
			logcatMain.setLogcatLev("main");
			logcatMain.startLogcat();
		}
	}
	
	/**
	 * Each recorder is stopped only if its level equals its own buffer name. startLogcat sets that
	 * level before it starts the recorder.
	 */
	public void stopLogcat() {
		if (logcatMain.getLogcatLev().equals("main")) {
			logcatMain.stopLogcat();
		}
		if (logcatEvent.getLogcatLev().equals("events")) {
			logcatEvent.stopLogcat();
		}
		if (logcatRadio.getLogcatLev().equals("radio")) {
			logcatRadio.stopLogcat();
		}
	}
	
	public String getLogcatPath() {
		return logcatMain.getLogcatPath();
	}
	
	/**
	 * Only the main recorder receives this path, and getLogcatPath reads it back from the same
	 * recorder.
	 */
	public void setLogcatPath(String path) {
		logcatMain.setLogcatPath(path);
	}
	
	public static String getVersion() {
		return VERSION;
	}
	
}
