/*
 * Controls screen power through one shared instance: screen-off timeout, keyguard, a full wake
 * lock and a one-shot alarm on elapsed realtime. setRTCAlarm ties them together: it registers a
 * receiver, sets the timeout, waits for the screen-off broadcast, arms the alarm, then waits for
 * screen-on before unregistering. When the alarm fires the receiver acquires the wake lock and
 * disables the keyguard, which turns the screen on. The volatile wait flags are written by the
 * receiver and polled by the setRTCAlarm thread.
 */
package com.landicorp.system;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

/**
 * 唤醒功能类，提供RTC唤醒功能,检测屏幕是否点亮，支持唤醒功能（包括解锁屏），支持设置系统屏幕休眠时间，根据参数实现单次定时器唤醒
 * 
 * @package com.landicorp.system
 * 
 */
public class Wake {
	Context context;
	BroadcastReceiver alarmReceiver = null;
	AlarmManager alarmManager;
	KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * setRTCAlarm sets both to false and the receiver sets them true on screen broadcasts;
	 * volatile makes those writes visible to the polling loop.
	 */
	volatile boolean waitScreenOn = true;
	volatile boolean waitScreenOff = true;
	PowerManager.WakeLock wakLock;
	private final static String ACTION_ALARM_SET = "com.landicorp.andcomlib.ActionAlarmSet";
	private final static String ACTION_ALARM_CANCEL = "com.landicorp.andcomlib.ActionAlarmCancel";
	private final static String NAME = "andcomlib";
	
	private final static String TAG = "landi_tag_andcomlib_wake";
	/**
	 * Not synchronized; the first Context given is kept for all later calls.
	 */
	static Wake wake;

	private Wake(Context context) {
		this.context = context;
	}

	public static Wake getInstance(Context context) {
		// The shared instance is created once, so lock and alarm state is carried across calls.
		if (wake == null) {
			wake = new Wake(context);
		}
		return wake;
	}

	/**
	 * 获取系统屏幕关闭（休眠）时间，即多久后无操作，系统关闭屏幕（休眠）
	 * 
	 * @return 屏幕关闭时间，单位：毫秒
	 */
	public int getSrcOffTimeout() {
		// The setting holds milliseconds; 0 is returned when it is missing.
		int time = 0;
		try {
			time = (Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT));
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * 设置重置系统屏幕关闭（休眠）时间，即多久后无操作，系统关闭屏幕（休眠）
	 * 
	 * @param second
	 *            屏幕关闭时间，单位：秒
	 */
	public void setSrcOffTimeout(int second) {
		Log.i(TAG, "setSrcOffTimeout:" + second);
		// Non-negative seconds become milliseconds, so 30 gives 30000; negative values pass
		// through unchanged.
		if (second >= 0) {
			second = second * 1000;
		}
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, second);
	}

	/**
	 * 解屏，包括滑动锁等
	 */
	public void disableKeyguard() {
		KeyguardManager keyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		// Only one lock is created and disabled; later calls do nothing until enableKeyguard
		// clears it.
		if (keyguardLock == null) {
			keyguardLock = keyguardManager.newKeyguardLock(NAME);
			keyguardLock.disableKeyguard();
		}
	}

	/**
	 * 锁屏，并按照设置的系统关闭（休眠）屏幕时间，系统执行休眠
	 */
	public void enableKeyguard() {
		if (keyguardLock != null) {
			// Clearing the field lets the next disableKeyguard take a new lock.
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}

	/**
	 * 检测屏幕是否亮
	 * 
	 * @return true 屏幕亮；false 屏幕灭
	 */
	public boolean isScreenOn() {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/**
	 * @param second 设置定时唤醒，参数单位s
	 */
	public void setAlarmTime(int second) {
		Log.i(TAG, "setAlarmTime:" + second);
		// A value of 10 arms the alarm 10000 ms after the current elapsed realtime;
		// ELAPSED_REALTIME_WAKEUP wakes the device when it fires.
		if (second >= 0) {
			second = second * 1000;
		}
		if (alarmManager != null) {
			cancelAlarm();

		}
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION_ALARM_SET);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
				.elapsedRealtime() + second, pendingIntent);
	}

	/**
	 * 取消唤醒广播
	 */
	public void cancelAlarm() {
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// An equal intent with request code 0 matches the PendingIntent from setAlarmTime, so this
		// cancels it; the null field marks that no alarm is pending.
		Intent intent = new Intent(ACTION_ALARM_SET);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		alarmManager.cancel(pendingIntent);
		alarmManager = null;
	}

	private void registerAlarm() {
		// Registers once; the alarm action wakes and unlocks the screen, screen broadcasts release
		// the waits in setRTCAlarm, and the cancel action is only logged.
		if (alarmReceiver == null) {
			Log.i(TAG, "registerAlarm...");
			alarmReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Log.i(TAG, "getAction:" + action);
					if (action.equals(ACTION_ALARM_SET)) {
						acquireWakeLock();
						disableKeyguard();
					} else if (action.equals(ACTION_ALARM_CANCEL)) {
						Log.i(TAG, "cancel alarm");
					} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
						waitScreenOn = true;
					} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
						waitScreenOff = true;
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_ALARM_SET);
			filter.addAction(ACTION_ALARM_CANCEL);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			// From API 33 the receiver is registered with the not-exported flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(alarmReceiver, filter,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(alarmReceiver, filter);
			}
		}
	}

	private void unRegisterAlarm() {
		if (alarmReceiver != null) {
			Log.i(TAG, "unregisteredReceiverAlarm...");
			context.unregisterReceiver(alarmReceiver);
			alarmReceiver = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void goSleep(long timems) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		pm.goToSleep(SystemClock.uptimeMillis());
	}

	/**
	 * 实现单次定时器唤醒
	 * 
	 * @param delayTime
	 *            设置屏幕关闭时间，单位秒
	 * @param offTime  设置下次唤醒时间，单位秒
	 */
	public void setRTCAlarm(int delayTime, int offTime) {
		Log.i(TAG, "setRTCAlarm(" + delayTime + "," + offTime + ")...");
		// Reset before registering, so only broadcasts after this call end the waits.
		waitScreenOff = false;
		waitScreenOn = false;
		registerAlarm();
		setSrcOffTimeout(delayTime);
		// A wake lock from an earlier alarm would keep the screen on, so it is released after
		// delayTime seconds to let the timeout act.
		if (wakLock != null) {
			Sleeper.sleep(delayTime * 1000);
			releaseWakeLock();
		}
		// Blocks the caller, polling every 500 ms; the receiver runs on the main thread, so
		// calling this there would keep the flags from changing.
		while (!waitScreenOff)
			Sleeper.sleep(500);
		// Armed only after the screen goes off, so setRTCAlarm(30, 60) turns the screen off after
		// 30 idle seconds and wakes it about 60 seconds later.
		setAlarmTime(offTime);
		while (!waitScreenOn)
			Sleeper.sleep(500);
		// The wake lock and disabled keyguard stay in effect after this; releaseWakeLock and
		// enableKeyguard undo them.
		unRegisterAlarm();
	}

	/**
	 * 申请唤醒，屏幕会一直处于亮屏状态
	 */
	public void acquireWakeLock() {
		Log.i(TAG, "acquireWakeLock");
		if (wakLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and with no timeout the
			// lock is held until releaseWakeLock.
			wakLock = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.FULL_WAKE_LOCK, NAME);
			wakLock.acquire();
		}
	}

	/**
	 * 释放唤醒
	 */
	public void releaseWakeLock() {
		if (wakLock != null) {
			// The field is cleared only when the lock is held, so a lock that is not held stays
			// assigned and acquireWakeLock will not replace it.
			if (wakLock.isHeld()) {
				Log.i(TAG, " release WakeLock,enable sleep");
				wakLock.release();
				wakLock = null;
			}
		}
	}
}
