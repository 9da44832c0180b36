/*
 * Tests GPS switching, fixes and the GpsExpand command interface under Robolectric. Two shadows
 * are installed. One takes GpsStatus listeners depending on the app's target SDK, and the other
 * answers the provider setting from the LocationManager. Because of that second shadow, switching
 * GPS on and off can be seen through isGpsOpen. Each test binds ServiceConfig first and unbinds it
 * afterwards.
 */
package com.landicorp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.GpsStatus;
import android.os.Build;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.landicorp.aidl_do.ServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashSet;
import java.util.Set;

/** GPS switch (through the system service) and fixes, and GpsExpand's commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpsTest.TargetSdkLocationManager.class, GpsTest.ProviderSetting.class})
public class GpsTest {

	/**
	 * Robolectric refuses GpsStatus listeners on every API past R; the device refuses them only to
	 * apps targeting past R, and this app targets 28. (No status events are simulated here.)
	 */
	@Implements(LocationManager.class)
	public static class TargetSdkLocationManager extends ShadowLocationManager {
		/**
		 * Only records the registered listeners; no status events are sent to them.
		 */
		private final Set<GpsStatus.Listener> statusListeners = new HashSet<GpsStatus.Listener>();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Listeners are refused only when the target SDK is past R, whichever API level
			// Robolectric runs.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
				throw new UnsupportedOperationException("GpsStatus APIs not supported");
			}
			statusListeners.add(listener);
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
				throw new UnsupportedOperationException("GpsStatus APIs not supported");
			}
			statusListeners.remove(listener);
		}
	}

	/** As on the device, the provider setting is answered by the location service. */
	@Implements(Settings.Secure.class)
	public static class ProviderSetting extends ShadowSettings.ShadowSecure {
		@Implementation
		protected static boolean isLocationProviderEnabled(ContentResolver cr, String provider) {
			// The setting is read from the location service's provider state, so code that reads
			// it sees what setGpsOpen switched.
			return ((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
					.isProviderEnabled(provider);
		}
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The GPS switch goes through the bound system service, so it must be bound before GPS or
		// GpsExpand is used.
		ServiceConfig.bindService(app);
	}

	@After
	public void tearDown() {
		ServiceConfig.unBindService();
	}

	@Test
	public void switchesAndReportsTheFix() {
		GPS gps = new GPS(app);
		gps.setGpsOpen(true);
		assertTrue(gps.isGpsOpen());
		gps.setGpsOpen(false);
		assertFalse(gps.isGpsOpen());
		gps.setGpsOpen(true);
		gps.startGps();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setAltitude(12.5);
		fix.setTime(1700000000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The simulated location reaches the listener only once the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(31.2304, gps.getLatitude(), 1e-9);
		assertEquals(121.4737, gps.getLongitude(), 1e-9);
		assertEquals(12.5, gps.getAltitude(), 1e-9);
		assertEquals(1700000000000L, gps.getTime());
		gps.stopGps();
	}

	@Test
	public void expandCommands() {
		GPS gps = new GPS(app);
		GpsExpand expand = new GpsExpand(app);
		assertEquals(GpsExpand.EM_SUCCESS, expand.EA_ucGpsExpand(GpsExpand.EM_START_COLD, null));
		assertTrue(gps.isGpsOpen());
		assertEquals(GpsExpand.EM_SUCCESS, expand.EA_ucGpsExpand(GpsExpand.EM_CMD_GPSDOWN, null));
		assertFalse(gps.isGpsOpen());
		// ET_GPS_INFO_STRUCT is an inner class, so it needs an instance of GpsExpand to be built.
		GpsExpand.ET_GPS_INFO_STRUCT info = expand.new ET_GPS_INFO_STRUCT();
		assertEquals(GpsExpand.EM_SUCCESS, expand.EA_ucGpsExpand(GpsExpand.EM_CMD_GPSGETINFO, info));
		// GPS was switched off by the previous command, and the info then reports status 'B'.
		assertEquals('B', info.status);
		// The AGPS command needs an argument, and null gives EM_ERRPARAM.
		assertEquals(GpsExpand.EM_ERRPARAM, expand.EA_ucGpsExpand(GpsExpand.EM_CMD_AGPS, null));
		// An unknown command number gives EM_ERROR.
		assertEquals(GpsExpand.EM_ERROR, expand.EA_ucGpsExpand(99, null));
	}
}
