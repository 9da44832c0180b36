/*
 * A test service that logs each lifecycle callback and shows it as a Toast. Every onStartCommand
 * spawns a thread that logs a counter once a second until onDestroy sets isExit. It also sends a
 * broadcast with action "debug".
 */
package com.landicorp.server.test;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.landicorp.poslog.Log;

public class MyTestServer extends Service {
	private static final String TAG = "landi_tag_andcomlib_MyTestServer";
	/**
	 * Shared by every worker thread; each onStartCommand resets it to false, so earlier threads
	 * keep running as well.
	 */
	volatile boolean isExit = false;


	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");
		// Returning null means clients cannot bind to this service.
		return null;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		Toast.makeText(this, "onCreate", Toast.LENGTH_SHORT).show();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
		Toast.makeText(this, "onStartCommand", Toast.LENGTH_SHORT).show();
		new Thread(){
			public void run() {
				super.run();
				isExit  = false;
				int i = 0;
				while (!isExit) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.i(TAG, "########" + (++i) + "#########");
				}
			};
		}.start();
		/*
		 * 发送广播
		 */
		Intent sendIntnet = new Intent("debug");
		sendBroadcast(sendIntnet);
		 // START_STICKY asks the system to recreate the service after it is killed.
		 return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		isExit = true;
		Toast.makeText(this, "onDestroy", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.v(TAG, "onStart");
		Toast.makeText(this, "onStart", Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

}
