/*
 * This test feeds SensorActivity's SensorTest view one extreme accelerometer event and reads its
 * private ball position by reflection. The ball starts at half the screen height and must stop one
 * circle size short of the right and bottom edges.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.DisplayMetrics;

import com.landicorp.sensor.SensorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

/**
 * At mdpi one dp is one pixel, so the screen is 320 by 480 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class SensorActivityTest {

	/**
	 * Reads a private float field of SensorTest by name.
	 */
	private static float field(SensorTest view, String name) throws Exception {
		Field f = SensorTest.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getFloat(view);
	}

	@Test
	public void tiltMovesTheBallWithinTheScreen() throws Exception {
		SensorActivity activity = Robolectric.buildActivity(SensorActivity.class).setup().get();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		SensorTest view = activity.sensorTest;
		// The ball starts at half the height, 480 / 2 = 240.
		assertEquals(dm.heightPixels / 2f, field(view, "mPosY"), 0f);

		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorEvent tilt = SensorEventBuilder.newBuilder().setSensor(accel)
				.setValues(new float[] {-1000f, 1000f, 9.8f}).build();
		view.onSensorChanged(tilt);

		// Integer division: 320 / 30 = 10. x must stop at 310 and y at 470.
		int circle = dm.widthPixels / 30;
		assertEquals(dm.widthPixels - circle, field(view, "mPosX"), 0f);
		// the ball stops at the bottom of the screen, not at its width
		assertEquals(dm.heightPixels - circle, field(view, "mPosY"), 0f);
	}
}
