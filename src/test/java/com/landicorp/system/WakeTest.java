/*
 * Exercises Wake through the shadowed system services. It covers the screen-off timeout, the
 * keyguard lock, the wake lock and a wake-up alarm, and also checks that Dial sees no call in
 * progress.
 */
package com.landicorp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import com.landicorp.dial.Dial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Screen-off timeout, keyguard, wake lock and wake-up alarm through Wake; Dial's call check. */
@RunWith(RobolectricTestRunner.class)
public class WakeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void timeoutKeyguardAndWakeLock() {
		Wake wake = Wake.getInstance(app);
		wake.setSrcOffTimeout(30);
		// setSrcOffTimeout takes seconds and getSrcOffTimeout returns milliseconds: 30 becomes
		// 30000.
		assertEquals(30000, wake.getSrcOffTimeout());
		wake.disableKeyguard();
		// disableKeyguard fills the keyguardLock field, and enableKeyguard sets it back to null.
		assertNotNull(wake.keyguardLock);
		wake.enableKeyguard();
		assertNull(wake.keyguardLock);
		wake.acquireWakeLock();
		// The shadow returns the most recent lock created, which is the one Wake has just
		// acquired.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		wake.releaseWakeLock();
		assertFalse(lock.isHeld());
		assertTrue(wake.isScreenOn());
	}

	@Test
	public void alarmIsSetAndCancelled() {
		Wake wake = Wake.getInstance(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		wake.setAlarmTime(60);
		// setAlarmTime(60) schedules exactly one alarm, and cancelAlarm removes it.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		wake.cancelAlarm();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void noCallInProgress() {
		assertFalse(new Dial().isPhoneAlive());
	}
}
