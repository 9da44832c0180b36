/*
 * Drives Brightness on a real Robolectric activity. It covers the automatic mode switch, the
 * system brightness value, the window brightness and readings from a light sensor added to the
 * shadowed SensorManager.
 */
package com.landicorp.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Window, system and automatic brightness and the light sensor through Brightness. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessTest {

	@Test
	public void brightnessModesAndLightSensor() {
		// An activity is needed because setBrightness works on its window's attributes.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Brightness brightness = new Brightness(activity);
		brightness.setAutoBrightness(true);
		assertTrue(brightness.isAutoBrightness());
		brightness.setAutoBrightness(false);
		brightness.saveBrightness(200);
		assertEquals(200, brightness.getScreenBrightness());
		brightness.setBrightness(255);
		// 255 becomes a window brightness of 1.0, which is 255 / 255.
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 1e-6);

		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		// The light sensor must be added before registerLightSensor, or there is no sensor to
		// register with.
		shadowOf(sensors).addSensor(light);
		brightness.registerLightSensor();
		// The event carries 321, which getLightSensorValue must return.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {321f}).build());
		assertEquals(321f, brightness.getLightSensorValue(), 1e-6);
		brightness.unregisterLightSensor();
	}
}
