/*
 * This test clicks FtpUtilsTestActivity's list items in turn against a LoopbackFtp server with
 * user and password "test". System properties point the activity at the loopback host and port.
 * Each click runs one FTP step, and the test waits for its visible effect: the reply code, the
 * server's login count or a new directory.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.landicorp.fileload.LoopbackFtp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FtpUtilsTestActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LoopbackFtp ftp;

	@Before
	public void setUp() throws Exception {
		ftp = new LoopbackFtp(tmp.newFolder("root"), "test", "test");
		// The properties are set before the activity is built and cleared in tearDown, so no other
		// test sees them.
		System.setProperty("landicorp.ftp.host", "127.0.0.1");
		System.setProperty("landicorp.ftp.port", String.valueOf(ftp.port));
	}

	@After
	public void tearDown() {
		System.clearProperty("landicorp.ftp.host");
		System.clearProperty("landicorp.ftp.port");
		ftp.stop();
	}

	@Test
	public void listItemsRunTheirFtpSteps() throws Exception {
		final FtpUtilsTestActivity activity = Robolectric.buildActivity(FtpUtilsTestActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lv_test_list_show_castList);
		// Items 3 and 4 are mkDir and logout. Item 2 is not clicked.
		assertEquals("mkDir", list.getAdapter().getItem(3));
		assertEquals("logout", list.getAdapter().getItem(4));

		shadowOf(list).performItemClick(0);
		// 220 is the FTP service-ready reply.
		LoopbackFtp.waitFor(() -> activity.ftpUtils.getReplyCode() == 220);
		shadowOf(list).performItemClick(1);
		LoopbackFtp.waitFor(() -> ftp.logins() == 1);
		shadowOf(list).performItemClick(3);
		// mkDir must create this whole nested path under the server root.
		final File dir = new File(ftp.root, "test/adb/debug/dddd/asd/vb");
		LoopbackFtp.waitFor(() -> dir.isDirectory());
		shadowOf(list).performItemClick(4);
		LoopbackFtp.waitFor(() -> ftp.logins() == 0);
		// The directory is still there after logout.
		assertTrue(dir.isDirectory());
	}
}
