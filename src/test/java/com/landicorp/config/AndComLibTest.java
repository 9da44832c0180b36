/*
 * Tests AndComLib's service binding and logcat capture, and SystemLib's install, reboot and shell
 * helpers, under Robolectric. Each test runs with external storage mounted and a fresh temporary
 * folder. unBindService runs after each test, so a binding never carries into the next one. The
 * first test binds before any privileged call, and it checks install and reboot through the
 * records the bound service keeps.
 */
package com.landicorp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.landicorp.aidl_do.ServiceConfig;
import com.landicorp.system.SystemLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AndComLibTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void unbind() {
		AndComLib.unBindService();
	}

	@Test
	public void privilegedCallsGoThroughTheBoundService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Before bindService is called, no server is connected, so isServerConnect starts out
		// false.
		assertFalse(AndComLib.isServerConnect());
		AndComLib.bindService(app);
		assertTrue(AndComLib.isServerConnect());

		// A zip with a single one-byte AndroidManifest.xml entry is the file handed to the install
		// call.
		File apk = tmp.newFile("t.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(1);
		zip.close();
		SystemLib lib = new SystemLib(app);
		assertTrue(lib.salientInstallApk(apk.getPath()));
		// The bound service records each installed path and counts reboots, which is how the test
		// sees that both calls reached it.
		assertTrue(ServiceConfig.getServiceDo().getInstalled().contains(apk.getPath()));
		assertTrue(lib.reboot());
		assertEquals(1, ServiceConfig.getServiceDo().getRebootCount());
	}

	@Test
	public void logcatPathAndCapture() throws Exception {
		AndComLib lib = AndComLib.getInstance();
		lib.setLogcatPath(tmp.getRoot().getPath());
		// getLogcatPath returns the stored path with a separator appended.
		assertEquals(tmp.getRoot().getPath() + File.separator, lib.getLogcatPath());
		lib.startLogcat();
		// The capture file is named from getCurrentDate plus _logcat.txt, and the test polls up to
		// 5 s in 20 ms steps for it to appear before stopping the capture.
		File out = new File(tmp.getRoot(), SystemLib.getCurrentDate() + "_logcat.txt");
		long end = System.currentTimeMillis() + 5000;
		while (!out.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		lib.stopLogcat();
		assertTrue(out.exists());
	}

	@Test
	public void shellOutputGoesToTheFile() throws Exception {
		File out = new File(tmp.getRoot(), "cmd/out.txt");
		// The cmd directory does not exist yet in the fresh temporary root, and execCmd2File must
		// still write the command's output there and return true.
		assertTrue(SystemLib.execCmd2File("echo hello", out));
		assertEquals("hello\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		// checkLandiDevice must report false when the tests run off the device.
		assertFalse(SystemLib.checkLandiDevice());
	}

	@Test
	public void shellOutputIsReturnedAfterACancel() {
		// destroyCmdExc runs first with nothing running, and execString must still return the
		// output afterwards, here with a leading newline and a CRLF ending.
		SystemLib.destroyCmdExc();
		assertEquals("\nhello\r\n", new SystemLib(RuntimeEnvironment.getApplication()).execString("echo hello"));
	}
}
