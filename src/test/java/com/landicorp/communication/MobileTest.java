/*
 * Tests Mobile's SIM, airplane mode, cell and data queries against Robolectric's telephony manager
 * shadow. Each test sets that shadow up with the values it then expects back. setUp binds
 * ServiceConfig before every test and tearDown unbinds it, since airplane mode is switched through
 * the bound service. Phone state callbacks arrive on the main looper, so a call that polls for
 * them runs on a worker while this thread idles the looper.
 */
package com.landicorp.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.landicorp.aidl_do.ServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** SIM registration, airplane mode (through the system service), cell and data state through Mobile. */
@RunWith(RobolectricTestRunner.class)
public class MobileTest {
	private Application app;
	private ShadowTelephonyManager modem;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This is the shadow of the application's own telephony manager, so values set on it are
		// what Mobile reads through the same system service.
		modem = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		ServiceConfig.bindService(app);
	}

	@After
	public void tearDown() {
		ServiceConfig.unBindService();
	}

	/** runs a polling call off the main looper, which delivers the phone state callbacks */
	static <T> T onWorker(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		// The loop idles every 5 ms until the call finishes; get then rethrows any failure of the
		// call wrapped in ExecutionException.
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task.get();
	}

	@Test
	public void simRegistersOnlyOnceTheNetworkReportsService() throws Exception {
		final Mobile mobile = new Mobile(app);
		mobile.registerPhoneStateListener();
		// Idling delivers the listener's first callbacks; no service state has been set yet, so
		// getServiceState must still report -1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, mobile.getServiceState());
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		modem.setServiceState(inService);
		// Setting the shadow's service state notifies registered listeners. isSimRegisterSuc is
		// polled on the worker so that the callback can arrive through the idled looper.
		assertTrue(onWorker(mobile::isSimRegisterSuc));
	}

	@Test
	public void airplaneModeAndCellInfo() {
		Mobile mobile = new Mobile(app);
		mobile.setAirPhone(true);
		assertTrue(mobile.isAirplaneModeOn());
		mobile.setAirPhone(false);
		assertFalse(mobile.isAirplaneModeOn());

		// Each value is set on the shadow and then read back through Mobile, so LAC 9360 and CID
		// 4025 come from the GsmCellLocation passed to setCellLocation.
		modem.setNetworkOperator("46000");
		modem.setSimSerialNumber("89860012345678901234");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(9360, 4025);
		modem.setCellLocation(cell);
		modem.setDataState(TelephonyManager.DATA_CONNECTED);
		assertEquals("46000", mobile.getNetworkOperator());
		assertEquals("89860012345678901234", mobile.getSimSerialNumber());
		assertEquals(9360, mobile.getLac());
		assertEquals(4025, mobile.getCid());
		assertTrue(mobile.judgeGetDataState(TelephonyManager.DATA_CONNECTED));
		// The network type is set last, and NETWORK_TYPE_CDMA must map to SimType.CDMA.
		modem.setNetworkType(TelephonyManager.NETWORK_TYPE_CDMA);
		assertEquals(Mobile.SimType.CDMA, mobile.getSimType());
	}
}
