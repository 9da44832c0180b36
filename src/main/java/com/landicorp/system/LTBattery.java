/*
 * Tracks the battery percentage and voltage from ACTION_BATTERY_CHANGED broadcasts. Both values
 * stay -1 until register() is called. After unregister() the last values remain but are no longer
 * updated.
 */
package com.landicorp.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * 电池信息：监听电量变化广播，记录电量百分比与电压
 */
public class LTBattery {
	private Context context;
	private int percent = -1;
	private int voltage = -1;
	private boolean registered = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update(intent);
		}
	};

	public LTBattery(Context context) {
		this.context = context;
	}

	/**
	 * Computes percent as level * 100 / scale. For example, level 37 with scale 50 gives 74. A
	 * missing level leaves percent unchanged, and a missing voltage extra keeps the previous
	 * voltage.
	 */
	private void update(Intent intent) {
		if (intent == null) {
			return;
		}
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if (level >= 0 && scale > 0) {
			percent = level * 100 / scale;
		}
		voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
	}

	/**
	 * 注册电量广播；粘性广播的当前值立即生效
	 */
	public void register() {
		// The guard keeps the receiver from being registered twice.
		if (registered) {
			return;
		}
		// registerReceiver returns the current sticky intent, or null, so the values are filled in
		// at once instead of waiting for the next change. update ignores a null intent.
		update(context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		registered = true;
	}

	public void unregister() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}

	/**
	 * @return 电量百分比，未知时为 -1
	 */
	public int getBatteryPercent() {
		return percent;
	}

	/**
	 * @return 电压（毫伏），未知时为 -1
	 */
	public int getBatteryV() {
		return voltage;
	}
}
