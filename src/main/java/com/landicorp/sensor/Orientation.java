/*
 * Keeps the latest reading of the orientation sensor type. registerOrientation gets the sensor
 * service and subscribes this object at game rate. onSensorChanged stores each reading for the
 * getters until unregisterOrientation removes the listener.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.landicorp.poslog.Log;

/**
 * 方向
 */
public class Orientation implements SensorEventListener {

	private final static String TAG = "landi_tag_andcomlib_" + "Orientation";

	Context context;

	private SensorManager mSensorMgr = null;

	Sensor mSensor = null;

	/**
	 * For this sensor type the three values are azimuth, pitch and roll in degrees, stored as X, Y
	 * and Z; all are 0 until the first event.
	 */
	float orientationValueX;
	float orientationValueY;
	float orientationValueZ;

	public Orientation(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 注册方向监听。 注意：成功后需要调用unregisterOrientation 退出监听。
	 */
	public void registerOrientation() {

		// mSensorMgr is cleared by unregisterOrientation, so later calls do nothing until
		// unregisterOrientation.
		if (mSensorMgr == null) {
			mSensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

			mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);

			// SENSOR_DELAY_GAME asks for a faster update rate than SENSOR_DELAY_NORMAL.
			mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * 程序退出或者不用调用 不用的时候调用
	 */
	public void unregisterOrientation() {
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this);
			// Clearing the manager lets a later registerOrientation subscribe again.
			mSensorMgr = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accleorationRate) {
		// 不需要管
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only orientation events update the fields; any other type is ignored.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// DATA_X, DATA_Y and DATA_Z are indices 0, 1 and 2 of the event values.
			orientationValueX = event.values[SensorManager.DATA_X];
			orientationValueY = event.values[SensorManager.DATA_Y];
			orientationValueZ = event.values[SensorManager.DATA_Z];

			Log.i(TAG, "X:" + orientationValueX + " ; Y:" + orientationValueY + " ; Z:" + orientationValueZ);
		}

	}

	public float getOrientationValueX() {
		return orientationValueX;
	}

	public float getOrientationValueY() {
		return orientationValueY;
	}

	public float getOrientationValueZ() {
		return orientationValueZ;
	}

}
