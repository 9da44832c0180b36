/*
 * Runs a file write test on a background thread for a repetition count typed by the user, and
 * shows log text in a status box. A click parses the count into the shared field time, then starts
 * a FileTest thread that passes it to FileCfg.writeTest. writeLog can be called from any thread:
 * it wraps the text in a Message, and the handler appends it to et_fileTestState on the thread
 * that built the activity.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;

public class FileActivity extends Activity {

	private static final String TAG = "landi_tag_andcomlib_FileActivity";

	Button btn_fileTest;

	EditText et_fileTestState;

	EditText et_fileTestTime;

	/**
	 * Written by the click listener before FileTest.start(), so the new thread sees the value.
	 * Thread.start gives that ordering.
	 */
	int time;

	FileCfg fileCfg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_layout);
		// Created before setListen so that no click can reach a FileTest whose fileCfg is still
		// null.
		fileCfg = new FileCfg();
		initView();
		setListen();

	}

	/** 
	 * 设置界面效果 
	 */
	private void initView() {

		btn_fileTest = (Button) findViewById(R.id.btn_fileTest);

		et_fileTestState = (EditText) findViewById(R.id.et_fileTestState);
		et_fileTestTime = (EditText) findViewById(R.id.et_fileTestTime);
	}

	/** 
	 * 按琨响应事件
	 */
	private void setListen() {

		//文件测试
		btn_fileTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Empty text goes to the else toast. Text that is not an int, such as "12a" or a
				// value beyond the int range, raises NumberFormatException and returns before any
				// thread starts. A negative number such as "-3" parses and is passed on unchanged.
				if (!et_fileTestTime.getText().toString().equals("")) {
					try {
						time = Integer.parseInt(et_fileTestTime.getText()
								.toString());
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "请输入正确的执行次数",
								Toast.LENGTH_LONG).show();
						return;
					}
					// Each click starts a new thread, so repeated clicks run tests at the same
					// time that share fileCfg and time.
					FileTest test = new FileTest();
					test.start();
				} else {
					Toast.makeText(getApplicationContext(), "请输入正确的执行次数",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	class FileTest extends Thread {

		@Override
		public void run() {
			super.run();

			fileCfg.writeTest(time);
		}

	}

	/**
	 * 把日志写到文本框
	 * @param info
	 */

	public void writeLog(String info) {
		Message message = new Message();
		Bundle bundle = new Bundle();

		bundle.putString(TAG, info);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String log = msg.getData().getString(TAG) + "\r\n";
			// Moves the cursor to the end so that the appended text follows any earlier log.
			et_fileTestState.setSelection(et_fileTestState.length()); // 将光标定位到结尾
			Log.i(TAG, log);
			et_fileTestState.append(log);
			et_fileTestState.invalidate();
		}
	};
}
