/*
 * A self-contained SurfaceView shows live sensor readings and a ball that the accelerometer moves
 * around the screen. The Android sensor callback writes the readings and the ball position into
 * fields. A separate render thread, started from surfaceCreated, repeatedly redraws from those
 * fields. The drawing has a compass disc with two needles, the ball, and a text readout. When the
 * surface is destroyed, the loop flag is cleared and the listener is unregistered, which ends the
 * drawing thread and the updates.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SensorTest extends SurfaceView implements
		android.view.SurfaceHolder.Callback, Runnable, SensorEventListener {

	/**
	 * Bounds of the drawing area; left and top stay at zero, so the view is always drawn from its
	 * own origin.
	 */
	final int pointViewLeft = 0;
	final int pointViewTop = 0;
	int pointViewRight = 0;
	int pointViewBottom = 0;
	/**
	 * Ball radius in pixels, derived from the view width.
	 */
	int circle = 0;
	/**
	 * Compass radius, one third of the shorter side of the view.
	 */
	int compassR = 0;

	Paint accelerometerPaint = null;
	Paint magneticPaint = null;
	Paint orientationPaint = null;
	Paint bgCompassPaint = null;
	Paint mBgPaint = null;
	SurfaceHolder mSurfaceHolder = null;
	Canvas mCanvas = null;
	/**
	 * Written by the UI thread in start/stop and read by the render loop, so it is volatile to
	 * make stop() visible to the loop.
	 */
	volatile boolean mIsRunning = false;
	/**
	 * Minimum frame period in milliseconds for the render loop.
	 */
	public static final int TIME_IN_FRAME = 50;
	SensorManager mSensorMgr = null;
	Sensor sensorAccelerometer = null;
	Sensor sensorOrientation = null;
	Sensor sensorMagnetic = null;
	Sensor sensorLight = null;
	Sensor sensorProximity = null;

	float mPosX = 0;
	float mPosY = 0;

	float accelerometerValueX = 0;
	float accelerometerValueY = 0;
	float accelerometerValueZ = 0;

	float orientationValueX = 0;
	float orientationValueY = 0;
	float orientationValueZ = 0;

	float magneticValueX = 0;
	float magneticValueY = 0;
	float magneticValueZ = 0;

	float brightnessValue = 0;
	float proximityValue = 0;

	public SensorTest(Context context, int pointViewRight, int pointViewBottom) {
		super(context);

		this.pointViewRight = pointViewRight;
		this.pointViewBottom = pointViewBottom;
		// For a 480x800 view: circle = 480/30 = 16, compassR = 480/3 = 160, and the ball starts at
		// (240, 400); the divisions are integer divisions before conversion to float.
		circle = pointViewRight / 30;
		if (pointViewRight > pointViewBottom)
			compassR = pointViewBottom / 3;
		else
			compassR = pointViewRight / 3;
		mPosX = pointViewRight / 2;
		mPosY = pointViewBottom / 2;

		setFocusable(true);
		setFocusableInTouchMode(true);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);

		accelerometerPaint = new Paint();
		accelerometerPaint.setColor(Color.BLUE);
		mBgPaint = new Paint();
		mBgPaint.setColor(Color.YELLOW);
		bgCompassPaint = new Paint();
		bgCompassPaint.setColor(Color.GRAY);
		orientationPaint = new Paint();
		orientationPaint.setColor(Color.GREEN);
		magneticPaint = new Paint();
		magneticPaint.setColor(Color.RED);
		mSensorMgr = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Expects mCanvas to hold a locked canvas; callers lock it before this call and post it after.
	 */
	private void Draw() {
		// 刷新绘图区背景
		mCanvas.drawRect(pointViewLeft, pointViewTop, pointViewRight,
				pointViewBottom, mBgPaint);
		// The compass touches the top and right edges, centred at (right - compassR, compassR).
		mCanvas.drawCircle(pointViewRight - compassR, compassR, compassR,
				bgCompassPaint);
		mCanvas.save();
		// Canvas rotations are clockwise-positive, so the green needle turns against the
		// orientation heading; each needle runs from the centre to y = 0, which is exactly one
		// radius long.
		mCanvas.rotate(-orientationValueX,pointViewRight - compassR, compassR);
		mCanvas.drawLine(pointViewRight - compassR, compassR, pointViewRight
				- compassR, 0, orientationPaint);
		// This rotation adds to the previous one, so the red needle ends at 180 - orientationX -
		// magneticX degrees in total; the restore below undoes both rotations before the ball and
		// text are drawn.
		mCanvas.rotate(180.0f - magneticValueX,pointViewRight - compassR, compassR);
		mCanvas.drawLine(pointViewRight - compassR, compassR, pointViewRight
				- compassR, 0, magneticPaint);
		mCanvas.restore();
		mCanvas.drawCircle(mPosX, mPosY, circle, accelerometerPaint);
		mCanvas.drawText("AccelerometerX:" + accelerometerValueX, 0, 20,
				accelerometerPaint);
		mCanvas.drawText("AccelerometerY:" + accelerometerValueY, 0, 40,
				accelerometerPaint);
		mCanvas.drawText("AccelerometerZ:" + accelerometerValueZ, 0, 60,
				accelerometerPaint);
		mCanvas.drawText("OrientationX:" + orientationValueX, 0, 80,
				orientationPaint);
		mCanvas.drawText("OrientationY:" + orientationValueY, 0, 100,
				orientationPaint);
		mCanvas.drawText("OrientationZ:" + orientationValueZ, 0, 120,
				orientationPaint);
		mCanvas.drawText("MagneticX:" + magneticValueX, 0, 140, magneticPaint);
		mCanvas.drawText("MagneticY:" + magneticValueY, 0, 160, magneticPaint);
		mCanvas.drawText("MagneticZ:" + magneticValueZ, 0, 180, magneticPaint);
		mCanvas.drawText("Proximity:" + proximityValue, 0, 200,
				accelerometerPaint);
		mCanvas.drawText("Light::" + brightnessValue, 0, 220, orientationPaint);
	}

	/**
	 * Each event carries one sensor type; the matching branch copies its values into the fields
	 * that Draw reads.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValueX = event.values[0];
			accelerometerValueY = event.values[1];
			accelerometerValueZ = event.values[2];

			// 产生位移
			mPosX = mPosX - (accelerometerValueX * 2);
			// X is subtracted and Y is added at 2 px per unit of acceleration per event, so a tilt
			// makes the ball roll downhill on screen.
			mPosY = mPosY + (accelerometerValueY * 2);

			// The clamp keeps the ball's centre at least one radius inside every edge; with circle
			// = 16, mPosX = 20 and accelerometerX = 5, the position becomes 10 and is clamped to
			// 16.
			if (mPosX < circle)
				mPosX = circle;
			else if (mPosX > pointViewRight - circle) {
				mPosX = pointViewRight - circle;
			}

			if (mPosY < circle)
				mPosY = circle;
			else if (mPosY > pointViewBottom - circle) {
				mPosY = pointViewBottom - circle;
			}
		}
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			orientationValueX = event.values[0];
			orientationValueY = event.values[1];
			orientationValueZ = event.values[2];
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValueX = event.values[0];
			magneticValueY = event.values[1];
			magneticValueZ = event.values[2];
		}
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			proximityValue = event.values[0];
		}
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			brightnessValue = event.values[0];
		}
	}

	public void run() {
		while (mIsRunning) {
			long startTime = System.currentTimeMillis();
			// Locks on the holder so that the canvas lock, draw and post happen as one step; a
			// null canvas means no surface is available yet, and that frame is skipped.
			synchronized (mSurfaceHolder) {
				mCanvas = mSurfaceHolder.lockCanvas();
				if (mCanvas != null) {
					Draw();
					mSurfaceHolder.unlockCanvasAndPost(mCanvas);
				}
			}

			// busy-wait until the frame time has elapsed
			int periodTime = (int) (System.currentTimeMillis() - startTime);
			// Frames are therefore at least 51 ms apart, because the wait exits only when more
			// than TIME_IN_FRAME has elapsed.
			while (periodTime <= TIME_IN_FRAME) {
				periodTime = (int) (System.currentTimeMillis() - startTime);
				Thread.yield();
			}

		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Draws one frame at once, before the render thread and the sensors start.
		mCanvas = mSurfaceHolder.lockCanvas();
		Draw();
		mSurfaceHolder.unlockCanvasAndPost(mCanvas);
		registerSensors();
		start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
		unregisterSensors();
	}

	public void start() {
		// The flag guard keeps repeated calls from spawning a second render thread.
		if (!mIsRunning) {
			mIsRunning = true;
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public void stop() {
		// Clearing the flag makes run() exit after its current frame.
		mIsRunning = false;
		if (mSensorMgr != null)
			mSensorMgr.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private void accelerometerRegister() {
		sensorAccelerometer = mSensorMgr
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorMgr.registerListener(this, sensorAccelerometer,
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void orientationRegister() {
		sensorOrientation = mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mSensorMgr.registerListener(this, sensorOrientation,
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void magneticRegister() {
		sensorMagnetic = mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mSensorMgr.registerListener(this, sensorMagnetic,
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void lightRegister() {
		sensorLight = mSensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT);
		mSensorMgr.registerListener(this, sensorLight,
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void proximityRegister() {
		sensorProximity = mSensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorMgr.registerListener(this, sensorProximity,
				SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Every sensor is registered with SENSOR_DELAY_GAME on this same listener.
	 */
	public void registerSensors() {
		accelerometerRegister();
		orientationRegister();
		magneticRegister();
		magneticRegister();
		lightRegister();
		proximityRegister();
	}

	public void unregisterSensors() {
		mSensorMgr.unregisterListener(this);
	}
}
