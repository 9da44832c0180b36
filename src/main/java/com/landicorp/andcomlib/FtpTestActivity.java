/*
 * Test screen for uploading a local path to an FTP server and for connecting to a fixed WiFi
 * network. In onCreate it locks the screen to portrait and, if the SD card is mounted, creates a
 * log file and a result file named after the device model. The start button reads the connection
 * fields, filling in defaults where they are empty, and saves the IP and file path to preferences.
 * A worker thread then builds a FileLoad and uploads. The WiFi button enables WiFi if needed and
 * connects to the target SSID. writeLog feeds the on-screen log through MyHandler and, when asked,
 * also appends to the SD log file.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.communication.Wifi;
import com.landicorp.file.FileCfg;
import com.landicorp.file.TestPreference;
import com.landicorp.fileload.FileLoad;
import com.landicorp.fileload.FtpParam;
import com.landicorp.fileload.FtpUtils;
import com.landicorp.poslog.LoggerConfig;
import com.landicorp.sdcard.SDCard;
import com.landicorp.system.ProductInfo;
import com.landicorp.system.SystemLib;

public class FtpTestActivity extends Activity {

	private static final String TAG = "landi_tag_andcomlib_ftpTestActivity";

	public static final String RESULT_SPLIT = " ^!^ ";

	private static final int MENU_CONFIG = 0;
	EditText et_show;

	Button btn_start;

	Button btn_wifi_connect;

	EditText et_ip;

	EditText et_port;

	EditText et_user;

	EditText et_password;

	EditText et_file;

	/**
	 * averTime1 and the counters below hold the running totals for ftpTest's averages. initCount
	 * sets them all back to zero.
	 */
	long averTime1;

	/**
	 * Counts messages handled by MyHandler. It drives the clearing of et_show on every 100th
	 * message.
	 */
	int writeLogTime = 0;

	// Ftp文件上传
	FtpUtils ftpUtils;
	FileLoad fileLoad;
	int port;
	String ip, user, password, file;

	int errorTime = 0;

	long sumUploadTime = 0;

	long sumTime = 0;

	int excTime = 0;

	Thread thread;

	/**
	 * Read only once in onCreate, so a card mounted later is not picked up by writeLog.
	 */
	boolean isSDCardMount;

	// 文件操作相关
	FileCfg fileCfg;
	SDCard sdCard;

	// 界面消息显示
	Handler myHandler;

	TestPreference testPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftp_layout);
		// 锁定屏幕为竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ftpUtils = new FtpUtils(true);
		testPreference = new TestPreference(this);
		Looper looper = Looper.myLooper();
		// The looper from onCreate's thread is the main looper, so MyHandler updates et_show on
		// the UI thread even when worker threads call writeLog.
		myHandler = new MyHandler(looper);
		fileCfg = new FileCfg();
		sdCard = new SDCard();
		isSDCardMount = sdCard.isSDCardMount();

		// These writeLog calls come before initView but still work. Their messages stay queued
		// until onCreate returns, and by then et_show is assigned. myHandler, fileCfg and sdCard
		// must already exist, which is why they are created above.
		if (isSDCardMount) {
			writeLog(
					"创建日志文件:"
							+ fileCfg
									.mkFile(sdCard.getSDCardPath()
											+ "case_"
											+ ProductInfo.getModel()
											+ "_ftp_test_log.txt"), true);
			writeLog(
					"创建结果文件:"
							+ fileCfg
									.mkFile(sdCard.getSDCardPath()
											+ "case_"
											+ ProductInfo.getModel()
											+ "_ftp_test_result_log.txt"), true);
		} else {
			writeLog("SD卡求挂载，请放入SD卡", true);
		}
		initView();
		setListener();

	}

	private void initView() {
		et_show = (EditText) findViewById(R.id.et_ftp_show);
		btn_start = (Button) findViewById(R.id.btn_ftp_start);

		btn_wifi_connect = (Button) findViewById(R.id.btn_ftp_wifi_connect);

		et_ip = (EditText) findViewById(R.id.edt_ftp_ip);
		et_port = (EditText) findViewById(R.id.edt_ftp_port);
		et_user = (EditText) findViewById(R.id.edt_ftp_user);
		et_password = (EditText) findViewById(R.id.edt_ftp_password);
		et_file = (EditText) findViewById(R.id.edt_ftp_file);

		ip = testPreference.getString("FTP_IP", "");
		file = testPreference.getString("FTP_FILE", sdCard.getSDCardPath()
				+ "FTP_TEST");
		// Only non-empty stored values replace the layout's own text. The file default is the SD
		// path plus "FTP_TEST".
		if (!ip.equals("")) {
			et_ip.setText(ip);
		}
		if (!file.equals("")) {
			et_file.setText(file);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
		} else {
		}

		// 检测实体键盘的状态：推出或者合上
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CONFIG, 0, "通讯配制").setIcon(android.R.drawable.ic_menu_edit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CONFIG) {
			// Opens the system wireless settings screen so the user can configure the network.
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initCount() {
		averTime1 = 0;
		errorTime = 0;
		sumUploadTime = 0;
		sumTime = 0;
		excTime = 0;
	}

	/**
	 * Each empty field falls back to a default. A non-numeric port makes parseInt throw to the
	 * caller after ip is already reassigned, so the preferences below are not saved. A numeric
	 * port outside the TCP range, such as 70000, parses without error.
	 */
	private void getConfig() {
		ip = TextUtils.isEmpty(et_ip.getText()) ? "203.0.113.10" : et_ip
				.getText().toString();
		port = TextUtils.isEmpty(et_port.getText()) ? 21 : Integer
				.parseInt(et_port.getText().toString());
		user = TextUtils.isEmpty(et_user.getText()) ? "readCharacteristicNotification"
				: et_user.getText().toString();
		password = TextUtils.isEmpty(et_password.getText()) ? "FTP_PASSWORD_PLACEHOLDER"
				: et_password.getText().toString();
		file = TextUtils.isEmpty(et_file.getText()) ? sdCard.getSDCardPath()
				+ ProductInfo.getModel() : et_file.getText().toString();

		// 保存本次使用的参数
		testPreference.putString("FTP_IP", ip);
		testPreference.putString("FTP_FILE", file);
	}

	private void setListener() {

		// 单次执行
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					getConfig();
				} catch (NumberFormatException e) {
					writeLog("端口错误：" + et_port.getText(), false);
					return;
				}
				// The upload runs off the UI thread because Android rejects network I/O on the
				// main thread. Each click replaces fileLoad with a new instance.
				new Thread() {
					@Override
					public void run() {
						super.run();

						fileLoad = new FileLoad(new FtpParam(ip, port, user,
								password));

						// The return code is written only to logcat, not to the on-screen log.
						int iret = fileLoad.uploadPath(
								file, "/task/0000000/"
										+ ProductInfo.getModel(), 5000);

						Log.i(TAG, "########iRet = " + iret
								+ "###########################");
					}
				}.start();
			}
		});

		// 链接WiFi
		btn_wifi_connect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						Wifi wifi = new Wifi(FtpTestActivity.this);
						boolean bool = wifi.isWifiEnable();

						// bool becomes the result of the enable attempt. If enabling fails,
						// nothing more is done.
						if (!bool) {
							bool = wifi.setWifiEnable(true);
							writeLog("打开WIFI：" + bool, false);
						}

						/* 打开WIFI状态 */
						if (bool) {
							writeLog("玩命连接WIFI中...", false);
							// Whether the device is connected decides whether a new connection is
							// made. Because || short-circuits, getConnectSSID is asked only when a
							// connection exists.
							bool = wifi.isWifiConnected(FtpTestActivity.this);

							/* 如果未连接或不是目标WIFI */
							if (!bool || !wifi.getConnectSSID().equals("TCS11")) {
								// A new connection is made when not connected or when connected to
								// a different SSID. judgeWifiState is checked only after wifiConnect
								// reports success.
								if (wifi.wifiConnect("TCS11", "", 0)) {
									bool = wifi
											.judgeWifiState(NetworkInfo.State.CONNECTED);
									writeLog("连接WIFI：" + bool, false);
								}
							}
						}
					}
				}.start();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Killing the process on destroy also ends any upload or WiFi thread that is still
		// running.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Times one upload. A non-zero result counts as an error; a success adds its upload time and
	 * wall time to the sums. Both averages divide by excTime minus errorTime and are 0 when that
	 * difference is 0. For example, excTime 4, errorTime 1 and sumUploadTime 9000 give averTime1
	 * 3000.
	 */
	private void ftpTest() {

		writeLog("开始时间：" + SystemLib.getCurrentTime(), true);

		long startTime = System.currentTimeMillis();

		int iRet = fileLoad.uploadPath(file, "/readCharacteristicNotification/"
				+ ProductInfo.getModel(), 10000);

		long endTime = System.currentTimeMillis();

		writeLog("结束时间：" + SystemLib.getCurrentTime(), true);

		if (iRet != 0) {
			errorTime++;
		} else {
			sumUploadTime += fileLoad.getUploadTime_Path();// 打开并连接+上传
			sumTime += (endTime - startTime);
		}

		writeLog("上传结果：" + iRet + " ; 上传时间：" + fileLoad.getUploadTime_Path()
				+ " ;操作时间：" + (endTime - startTime), true);

		// Integer division truncates, so a sum of 10000 over 3 successes gives 3333.
		averTime1 = (excTime - errorTime) == 0 ? 0l : (sumUploadTime / (excTime - errorTime));

		long averTime2 = (excTime - errorTime) == 0 ? 0l : (sumTime / (excTime - errorTime));

		// Dividing by the float 1000 keeps the fraction. averTime1 3000 gives a divisor of 3.0, so
		// speed is 192057 / 3.0 = 64019.0.
		float speed = averTime1 == 0l ? 0f : (192057f / (averTime1 / (float) (1000)));

		writeLog("上传错误总次数：" + errorTime + " ; 平均上传时间：" + averTime1
				+ " ;平均操作时间：" + averTime2 + ";速率：" + speed + " kb/s", true);
	}

	/**
	 * 把日志写到文本框，必要时写入日志文件
	 * @param info
	 * @param isWriteFile
	 */
	public void writeLog(String info, boolean isWriteFile) {
		Message message = new Message();
		// MyHandler acts only on messages whose what is 1.
		message.what = 1;
		Bundle bundle = new Bundle();

		bundle.putString(TAG, info);
		bundle.putBoolean("isWriteFile", isWriteFile);
		// The file append runs synchronously on the caller's thread before the message is posted.
		// It happens only when the flag is set and the card was mounted at onCreate.
		if (isWriteFile && isSDCardMount) {
			fileCfg.writeFile(sdCard.getSDCardPath() + "case_"
					+ ProductInfo.getModel() + "_ftp_test_log.txt", info
					+ "\r\n", true);
		}
		message.setData(bundle);
		myHandler.sendMessage(message);
	}

	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {

				writeLogTime++;

				// The 100th message clears the box and then appends itself, so et_show never holds
				// more than 100 lines.
				if (writeLogTime % 100 == 0) {
					writeLogTime = 0;
					et_show.setText("");
				}
				super.handleMessage(msg);
				String info = msg.getData().getString(TAG) + "\r\n";
				Log.i(TAG, info); // 打log

				et_show.append(info);
				et_show.invalidate();
			}

		};
	}

}
