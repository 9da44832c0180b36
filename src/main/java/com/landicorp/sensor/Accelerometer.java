/*
 * Keeps the latest accelerometer reading for the X, Y and Z axes. registerAccelerometer gets the
 * sensor service and subscribes this object at game rate. The system then calls onSensorChanged,
 * which stores the three values the getters return, until unregisterAccelerometer removes the
 * listener.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.landicorp.poslog.Log;

/**
 * 加速度
 */
public class Accelerometer implements SensorEventListener {

    private final static String TAG = "landi_tag_andcomlib_" + "Accelerometer";

    Context context;

    private SensorManager mSensorMgr = null;

    Sensor mSensor = null;

    /**
     * Readings are 0 until the first event and keep their last values after unregistering.
     */
    float accelerometerValueX;
    float accelerometerValueY;
    float accelerometerValueZ;

    public Accelerometer(Context context) {
        super();
        this.context = context;
    }

    /**
     * 注册加速度监听。 注意：成功后需要调用 unregisterAccelerometer 退出监听。
     */
    public void registerAccelerometer() {

        // mSensorMgr is cleared by unregisterAccelerometer, so a later call registers again; while
        // registered, later calls do nothing.
        if (mSensorMgr == null) {
            mSensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // SENSOR_DELAY_GAME asks for a faster update rate than SENSOR_DELAY_NORMAL.
            mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * 程序退出或者不用调用 不用的时候调用
     */
    public void unregisterAccelerometer() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this);
            mSensorMgr = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 不需要管
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events update the fields; any other sensor type is ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // DATA_X, DATA_Y and DATA_Z are indices 0, 1 and 2 of the event values.
            accelerometerValueX = event.values[SensorManager.DATA_X];
            accelerometerValueY = event.values[SensorManager.DATA_Y];
            accelerometerValueZ = event.values[SensorManager.DATA_Z];

            Log.i(TAG, "X:" + accelerometerValueX + " ; Y:" + accelerometerValueY + " ; Z:" + accelerometerValueZ);
        }

    }

    /**
     * Returns the last stored value, or 0 if no event has arrived yet.
     */
    public float getAccelerometerValueX() {
        return accelerometerValueX;
    }

    public float getAccelerometerValueY() {
        return accelerometerValueY;
    }

    public float getAccelerometerValueZ() {
        return accelerometerValueZ;
    }

}
