/*
 * Tracks whether a headset is plugged in by listening for the headset-plug broadcast from
 * construction until unRegisterHeadsetPlug. The receiver sets detect when the state extra is 1,
 * and a missing extra reads as 0 (unplugged). detect is volatile, so a value the receiver writes
 * is seen by isDetect on any thread.
 */
package com.landicorp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.poslog.Log;

/**
 * 耳机插拔检测：监听 ACTION_HEADSET_PLUG 广播
 */
public class HeadsetPlug {
	private static final String TAG = "landi_tag_andcomlib_HeadsetPlug";
	private Context context;
	private volatile boolean detect = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			detect = intent.getIntExtra("state", 0) == 1;
			Log.i(TAG, "headset state:" + detect);
		}
	};

	public HeadsetPlug(Context context) {
		this.context = context;
		context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	/**
	 * @return 耳机是否插入
	 */
	public boolean isDetect() {
		return detect;
	}

	public void unRegisterHeadsetPlug() {
		context.unregisterReceiver(receiver);
	}
}
