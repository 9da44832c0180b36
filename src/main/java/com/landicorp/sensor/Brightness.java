/*
 * Reads and changes screen brightness and reads the ambient light sensor. Some brightness methods
 * act on the system settings for mode and level, which needs permission to write settings;
 * setBrightness acts only on the current window. The light sensor part follows the same register,
 * read latest value, unregister cycle as the other sensor helpers.
 */
package com.landicorp.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.landicorp.poslog.Log;

/**
 * 亮度
 */
public class Brightness implements SensorEventListener {

	private final String TAG = "landi_tag_andcomlib_" + "Brightness";

	Context context;

	public Brightness(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 是否为自动亮度调节
	 * 
	 * @return true:是自动，false 不是自动
	 */
	public boolean isAutoBrightness() {
		// A missing mode setting leaves this false, so it is reported as manual.
		boolean automicBrightness = false;
		try {
			automicBrightness = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "isAutoBrightness:" + automicBrightness);

		return automicBrightness;

	}

	/**
	 * 获取当前系统亮度，读取失败时返回 -1
	 * 
	 * @return 亮度 [0-255]
	 */
	public int getScreenBrightness() {
		int nowBrightnessValue = -1;

		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		Log.i(TAG, "getScreenBrightness:" + nowBrightnessValue);

		return nowBrightnessValue;

	}

	/**
	 * 将当前窗口亮度调成指定亮度，退出窗口后会恢复之前的亮度
	 * 
	 * @param light
	 *            [0-255]
	 */
	public void setBrightness(int light) {
		WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
		// Maps 0–255 onto the window's 0.0–1.0 scale: 128 gives about 0.502 and 255 gives 1.0; a
		// context that is not an Activity makes the cast throw ClassCastException.
		lp.screenBrightness = light * (1f / 255f);
		((Activity) context).getWindow().setAttributes(lp);
	}

	/**
	 * 是否设自动亮度调节
	 * 
	 * @param autoBrightness true:自动, false:手动
	 */
	public void setAutoBrightness(boolean autoBrightness) {

		// The setting is written only when the requested mode differs from the current one.
		if (isAutoBrightness() != autoBrightness) {
			if (autoBrightness) {
				Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			} else {
				Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
		}
	}

	/**
	 * 设置系统亮度
	 * 
	 * @param light
	 *            [0-255]
	 */
	public void saveBrightness(int light) {
		Uri uri = android.provider.Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		// The level is stored in the system setting without range checking; the caller keeps it
		// within 0–255.
		android.provider.Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, light);
		// Notifying the brightness URI tells observers of that setting that it changed.
		context.getContentResolver().notifyChange(uri, null);

	}

	// 光度监听
	SensorManager sensorManager;

	/**
	 * Holds whatever getDefaultSensor returned, which is null on a device without a light sensor.
	 */
	Sensor lightSensor;

	/**
	 * Last ambient light level, 0 until the first light event arrives.
	 */
	private float lightSensorValue = 0;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// 不管
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			// values[0] of a light event is the ambient level in lux.
			lightSensorValue = event.values[0];
			Log.i(TAG, "lightSensorValue:" + lightSensorValue);
		}

	}

	public float getLightSensorValue() {
		return lightSensorValue;
	}

	/**
	 * 注册光度监听。 注意：成功后需要调用 unregisterLightSensor 退出监听。
	 */
	public void registerLightSensor() {

		// sensorManager is cleared by unregisterLightSensor, so a later call registers again; while
		// registered, later calls do nothing.
		if (sensorManager == null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

			lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

			// Registration uses the normal rate, slower than the game rate used by the other
			// sensor helpers.
			sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

	}

	/**
	 * 程序退出或者不用调用 不用的时候调用
	 */
	public void unregisterLightSensor() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

}
