/*
 * Keeps the latest magnetic field reading for the X, Y and Z axes. registerMagnetic gets the
 * sensor service and subscribes this object at game rate. onSensorChanged stores each reading for
 * the getters until unregisterMagnetic removes the listener.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.landicorp.poslog.Log;

/**
 * 地磁
 */
public class Magnetic implements SensorEventListener {

	private final static String TAG = "landi_tag_andcomlib_" + "Magnetic";

	Context context;

	private SensorManager mSensorMgr = null;

	Sensor mSensor = null;

	/**
	 * Field strength per axis in microtesla, 0 until the first event arrives.
	 */
	float magneticValueX;
	float magneticValueY;
	float magneticValueZ;

	public Magnetic(Context context) {
		super();
		this.context = context;
	}

	/**
	 * 注册地磁监听。 注意：成功后需要调用 unregisterMagnetic 退出监听。
	 */
	public void registerMagnetic() {

		// mSensorMgr is cleared by unregisterMagnetic, so a later call registers again; while
		// registered, later calls do nothing.
		if (mSensorMgr == null) {
			mSensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

			mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

			// SENSOR_DELAY_GAME asks for a faster update rate than SENSOR_DELAY_NORMAL.
			mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * 程序退出或者不用调用 不用的时候调用
	 */
	public void unregisterMagnetic() {
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this);
			mSensorMgr = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accleorationRate) {
		// 不需要管
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only magnetic field events update the fields; any other type is ignored.
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// DATA_X, DATA_Y and DATA_Z are indices 0, 1 and 2 of the event values.
			magneticValueX = event.values[SensorManager.DATA_X];
			magneticValueY = event.values[SensorManager.DATA_Y];
			magneticValueZ = event.values[SensorManager.DATA_Z];

			Log.i(TAG, "X:" + magneticValueX + " ; Y:" + magneticValueY + " ; Z:" + magneticValueZ);
		}

	}

	/**
	 * Returns the last stored value, which is kept after unregistering.
	 */
	public float getMagneticValueX() {
		return magneticValueX;
	}

	public float getMagneticValueY() {
		return magneticValueY;
	}

	public float getMagneticValueZ() {
		return magneticValueZ;
	}

}
