/*
 * These tests cover ServerTestActivity and MyTestServer. The first clicks list items 0 and 1 and
 * checks the start and stop requests for MyTestServer. The second creates the service directly and
 * checks its start result, its last broadcast and its toasts on start and on destroy.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.widget.ListView;

import com.landicorp.server.test.MyTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerTestActivityTest {

	@Test
	public void startAndStopTheTestService() {
		ServerTestActivity activity = Robolectric.buildActivity(ServerTestActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lv_server_test_activity_testCase);

		shadowOf(list).performItemClick(0);
		// Robolectric records the start request without running the service, so only the intent's
		// target is checked.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(MyTestServer.class.getName(), started.getComponent().getClassName());
		shadowOf(list).performItemClick(1);
		Intent stopped = shadowOf(activity).getNextStoppedService();
		assertEquals(MyTestServer.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void serviceCountsAndBroadcasts() throws Exception {
		// Only create runs, so onStartCommand is called by hand, with flags 0 and start id 1.
		ServiceController<MyTestServer> service = Robolectric.buildService(MyTestServer.class).create();
		assertEquals(Service.START_STICKY, service.get().onStartCommand(new Intent(), 0, 1));
		List<Intent> sent = shadowOf(service.get().getApplication()).getBroadcastIntents();
		// Only the last broadcast is checked, for the action "debug".
		assertEquals("debug", sent.get(sent.size() - 1).getAction());
		assertEquals("onStartCommand", ShadowToast.getTextOfLatestToast());
		Thread.sleep(100);
		service.destroy();
		// Destroying the service replaces the latest toast with "onDestroy".
		assertEquals("onDestroy", ShadowToast.getTextOfLatestToast());
	}
}
