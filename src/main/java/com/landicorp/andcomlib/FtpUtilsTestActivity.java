/*
 * Manual test screen that lists operation names and, on each tap, runs the matching FtpUtils call
 * on a new thread. The choice is made by list position. Positions 0 to 4 map to connect, login,
 * file listing, directory creation and logout. Results go to logcat only. On destroy, ftpLogOut
 * runs on its own thread. writeStatus posts text to MyHandler, which appends it to the result box
 * and clears the box every 100 messages.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.fileload.FtpUtils;
import com.landicorp.poslog.Log;
import com.landicorp.poslog.TestLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : ftp功能测试
 */
public class FtpUtilsTestActivity extends Activity {

	private static final String TAG = "landi_tag_andcomlib_BluetoothLeActivity";

	private static final int REQUEST_TIME = 1;

	int writeResultTime = 0;

	EditText et_testResult;

	ListView listView;

    Handler myHandler;

	String mac = "00:00:5E:00:53:01";

   /**
    * A single FtpUtils instance is shared by every tap thread and by onDestroy. This code does not
    * serialize the calls, so quick taps can run operations on it at the same time.
    */
   FtpUtils ftpUtils = new FtpUtils(true);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothle_layout);
		initView();
		setListener();
		Looper looper = Looper.myLooper();
		// Bound to onCreate's thread, which is the main looper. writeStatus needs this line to
		// have run, because myHandler is null before it.
		myHandler = new MyHandler(looper);

	}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_test_list_show_castList);
		// The order of getData's items fixes the positions that the switch in setListener relies
		// on.
		listView.setAdapter((new ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, getData())));

		et_testResult = (EditText) findViewById(R.id.et_test_list_show_showResult);
	}
	
	

	private void setListener() {
		// 列表项的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

				new Thread() {

					@Override
					public void run() {
						super.run();
						// Only positions 0 to 4 have cases. A tap on a later item, such as
						// "disconnect" at position 7, starts a thread that does nothing.
						switch (position) {
						case 0:
							// Host and port come from system properties with built-in defaults,
							// and 3000 is passed as the timeout.
							Log.i(TAG, "__ftpConnect:" + ftpUtils.__ftpConnect(System.getProperty("landicorp.ftp.host", "192.168.1.100"), Integer.getInteger("landicorp.ftp.port", 8989), 3000));
							break;
						case 1:
							Log.i(TAG, "__ftpConnect:" + ftpUtils.__ftpLogin("test", "test"));
							break;
						case 2:
							ftpUtils.getFtpFiles( "/app");
							break;
						case 3:
						    ftpUtils.mkDirAndChangeWorkDir("/test/adb/debug/dddd/asd/vb/");
							break;
						case 4:
                            try {
                                // A failed logout is only printed as a stack trace, not reported
                                // to the screen.
                                ftpUtils.logout();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;

						}

					}

				}.start();
			}
		});
	}
	
	private List<String> getData() {
		// "connect" appears at positions 0, 6 and 12, but only position 0 has a case.
		List<String> data = new ArrayList<String>();

		data.add("connect");
		data.add("login");
		data.add("fileList");
		data.add("mkDir");
		data.add("logout");

		data.add("connectGatt");
		data.add("connect");
		data.add("disconnect");
		data.add("closeGatt");
		data.add("disCoverService");
		data.add("getServices");
		data.add("write");
		data.add("connect");
		data.add("disconnect");


		return data;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The logout goes to a new thread because of network I/O, and onDestroy does not wait for
		// it to finish.
		new Thread() {
			@Override
			public void run() {
				// logout only sends QUIT; ftpLogOut also closes the socket
				ftpUtils.ftpLogOut();
			}
		}.start();

	}

	/**
	 * 把状态信息写到文本框，必要时写入测试日志
	 * @param info
	 * @param isWriteFile
	 */
	public void writeStatus(String info, boolean isWriteFile) {

		if (isWriteFile) {
			// Only status marked for the file goes to TestLogger. Every status also goes to the
			// log and to the screen.
			TestLogger.testLog(TAG, info);
		}
		Log.i(TAG, info);
		Message message = new Message();
		message.what = 1;
		Bundle bundle = new Bundle();

		bundle.putString(TAG, info);
		bundle.putBoolean("isWriteFile", isWriteFile);
		message.setData(bundle);
        myHandler.sendMessage(message);
	}

	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			writeResultTime++;

			// This follows the same cycle as FtpTestActivity: the 100th message clears the box
			// before appending, so it holds at most 100 lines.
			if (writeResultTime % 100 == 0) {
				writeResultTime = 0;
				et_testResult.setText("");
			}
			super.handleMessage(msg);
			String info = msg.getData().getString(TAG) + "\r\n";
			et_testResult.append(info);
			et_testResult.invalidate();
		};
	}

}
