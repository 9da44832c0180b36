/*
 * Keeps the latest proximity reading. registerProximity gets the sensor service and subscribes
 * this object at game rate, logging the step. onSensorChanged stores each distance for
 * getProximityValue until unregisterProximity removes the listener.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.landicorp.poslog.Log;

/**
 * 距离
 */
public class Proximity implements SensorEventListener {
	
	private final static String TAG = "landi_tag_andcomlib_" + "Proximity";
	
	Context context;

	private SensorManager mSensorMgr = null;
	Sensor mSensor = null;

	/**
	 * Distance in centimetres from the last event, 0 until one arrives; many sensors report only a
	 * near and a far value.
	 */
	float proximityValue;
	float proximityMaxValue;
	
	public Proximity(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 注册距离监听。 注意：成功后需要调用 unregisterProximity 退出监听。
	 */
	public void registerProximity() {

		// mSensorMgr is cleared by unregisterProximity, so while registered, later calls do nothing.
		if (mSensorMgr == null) {
			Log.i(TAG, "registerProximity...");
			mSensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			// SENSOR_DELAY_GAME asks for a faster update rate than SENSOR_DELAY_NORMAL.
			mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * 程序退出或者不用调用 不用的时候调用
	 */
	public void unregisterProximity() {
		if (mSensorMgr != null) {
			Log.i(TAG, "unregisterProximity...");
			mSensorMgr.unregisterListener(this);
			mSensorMgr = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Only proximity events update the value; any other type is ignored.
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			proximityValue = event.values[0];
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int acc) {
		// Accuracy changes are only logged and do not affect the stored value.
		Log.i(TAG, "onAccuracyChanged... acc:"+acc);
	}
	
	public float getProximityValue() {
		return proximityValue;
	}
}
