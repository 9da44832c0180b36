/*
 * Manual test screen that drives the low-level FtpUtils steps one button at a time: connect,
 * disconnect, login, logout and upload each run on a new background thread against one shared
 * helper. Nothing here enforces an order between the steps. Each thread reports its result through
 * writeLog, which hands the text to a Handler that appends it to the on-screen log on the main
 * thread.
 */
package com.landicorp.fileload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.poslog.Log;
import com.landicorp.system.ProductInfo;
import com.qd.common.R;

public class FtpSimpleTestActivity extends Activity {

	private static final String TAG = "landi_tag_test_andcomlib_FtpSimpleTestActivity";

	Button btn_connect;
	Button btn_disconnect;
	Button btn_login;
	Button btn_logout;
	Button btn_upload;
	Button btn_download;

	EditText et_show;

	/**
	 * Host and port come from JVM system properties when they are set, otherwise from the built-in
	 * defaults.
	 */
	private String ip = System.getProperty("landicorp.ftp.host", "172.21.88.19");
	private int port = Integer.getInteger("landicorp.ftp.port", 8989);
	private String user = "readCharacteristicNotification";
	private String password = "readCharacteristicNotification";

	/**
	 * Local source file for the upload test, at the root of external storage.
	 */
	private String fileName = android.os.Environment.getExternalStorageDirectory() + "/tt.exe";

	FtpUtils ftpUtils;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_ftp_simple_test_activity);
		
		// The helper is created before the listeners are attached, so every button thread uses
		// this same instance.
		ftpUtils = new FtpUtils(true);
		initView();
		setListener();
	}

	private void initView() {
		btn_connect = (Button) findViewById(R.id.btn_connect);
		btn_disconnect = (Button) findViewById(R.id.btn_disconnect);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		btn_download = (Button) findViewById(R.id.btn_download);

		et_show = (EditText) findViewById(R.id.et_show);
	}

	private void setListener() {

		btn_connect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The network call runs off the main thread, because Android rejects network
				// access on it.
				new Thread() {
					public void run() {
						super.run();
						int ret = ftpUtils.__ftpConnect(ip, port, 10000);
						writeLog("connect:" + ret);
					}
				}.start();
			}
		});

		btn_disconnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new Thread() {
					public void run() {
						super.run();
						boolean ret = ftpUtils.__ftpDisconnect();
						writeLog("disconnect:" + ret);
					}
				}.start();
			}
		});

		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new Thread() {
					public void run() {
						super.run();
						boolean ret = ftpUtils.__ftpLogin(user, password);
						writeLog("Login:" + ret);
					}
				}.start();
			}
		});

		btn_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new Thread() {
					public void run() {
						super.run();
						boolean ret = ftpUtils.__ftpLogOut();
						writeLog("Logout:" + ret);
					}
				}.start();
			}
		});

		btn_upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						super.run();
						// The remote path puts the file in a folder named after the device model.
						int ret = ftpUtils.upLoadFile(fileName, "/" + ProductInfo.getModel() + "/readCharacteristicNotification.exe");
						writeLog("upload:" + ret);
					}
				}.start();
			}
		});

	}

	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * binds to the main looper and handleMessage may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Reads back the text that writeLog stored under TAG and adds a line break.
			String text = msg.getData().getString(TAG) + "\r\n";
			// Keeps the caret at the end of the log before the new line is appended.
			et_show.setSelection(et_show.length());
			Log.i(TAG, text);
			et_show.append(text);
			et_show.invalidate();
		};
	};

	public void writeLog(String text) {
		// Callable from any thread: the text travels in a Bundle keyed by TAG and reaches the view
		// only when the handler runs.
		android.os.Message msg = new android.os.Message();
		Bundle bundle = new Bundle();
		bundle.putString(TAG, text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
