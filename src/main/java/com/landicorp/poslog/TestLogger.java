/*
 * Appends timestamped test log lines to one file per day in a device-specific directory on
 * external storage. The directory is computed once at class load from the brand and model. Every
 * testLog call rebuilds the date-based file name, calls mkFile on it and appends a line, so
 * entries move to a new file when the date changes.
 */
package com.landicorp.poslog;

import android.os.Build;

import com.landicorp.file.FileCfg;
import com.landicorp.sdcard.SDCard;
import com.landicorp.system.SystemLib;

import java.io.File;

public class TestLogger {

	private final static String TAG = "landi_tag_andcomlib_TestLogger";

	/**
	 * 测试日志文件路径
	 */
	static String LOG_FILE_PATH = getDefaultPath();

	// 日志文件名 LOG_FILE_PATH/日期_log.txt
	static String LOG_FILE_NAME;

	static FileCfg fileCfg = new FileCfg();

	static String getDefaultPath() {

		String BRAND = Build.BRAND;
		String MODEL = Build.MODEL;

		// A slash in brand or model would add a directory level, so it becomes an underscore.
		if (BRAND.contains("/")) {
			Log.i(TAG, "--->brand contain '/'");
			BRAND = BRAND.replace("/", "_");
		}

		if (MODEL.contains("/")) {
			Log.i(TAG, "--->model contain '/'");
			MODEL = MODEL.replace("/", "_");
		}

		// When external storage is not mounted getSDCardPath returns null, and the concatenation
		// yields a path beginning with "null".
		return pathNameReplace(new SDCard().getSDCardPath() + "TestLog_" + BRAND + "_" + MODEL);
	}

	private static boolean createLogFile() {
		// 文件名只取日期，同一天的日志写入同一个文件
		LOG_FILE_NAME = LOG_FILE_PATH + File.separator + SystemLib.getCurrentDate() + "_log.txt";
		return fileCfg.mkFile(LOG_FILE_NAME);
	}

	/**
	 * 写用例日志到text文档
	 *
	 * @param strType
	 *            用例名 如 電池
	 * @param logInfo
	 *            日志内容
	 * @return true:写完成功
	 */
	public synchronized static boolean testLog(String strType, String logInfo) {
		Log.i(strType, logInfo);
		return writeLogToFile(strType, logInfo);
	}

	private static synchronized boolean writeLogToFile(String strType, String logInfo) {
		boolean ret = true;
		if (createLogFile()) {
			// Line format is "[<time>]<type>:<info>\r\n".
			String writeStr = "[" + SystemLib.getCurrentTime() + "]" + strType + ":" + logInfo + "\r\n";
			ret = fileCfg.writeFile(LOG_FILE_NAME, writeStr, true);
		} else {
			Log.i(TAG, "createLogFile error.fileName:" + LOG_FILE_NAME);
			ret = false;
		}
		return ret;
	}

	private static String pathNameReplace(String path) {
		// String.replace swaps every space at once, so this loop runs at most twice.
		while (true) {
			Log.i(TAG, "----->pathNameReplace:" + path);
			if (path.contains(" ")) {
				path = path.replace(" ", "_");
			} else {
				return path;
			}
		}
	}
}
