/*
 * These tests check FtpTestActivity against a LoopbackFtp server rooted in a temporary folder. The
 * test types the server address, port, credentials and a local directory, then clicks start. It
 * waits until the directory's file appears on the server under task/0000000/ and the device model.
 * It then checks that the typed address and directory were saved in TestPreference.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.os.Environment;
import android.widget.EditText;

import com.landicorp.file.TestPreference;
import com.landicorp.fileload.LoopbackFtp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpTestActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LoopbackFtp ftp;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The user and password given here must match what the test types into the activity.
		ftp = new LoopbackFtp(tmp.newFolder("root"), "tester", "secret");
	}

	@After
	public void tearDown() {
		// The server is stopped after every test so its port and thread do not outlive the test.
		ftp.stop();
	}

	/**
	 * Sets the text of the activity's EditText with the given id.
	 */
	private void type(FtpTestActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void startUploadsTheTypedDirectoryToTheTypedServer() throws Exception {
		File dir = tmp.newFolder("upload");
		Files.write(new File(dir, "r.txt").toPath(), new byte[] {1, 2, 3, 4});
		FtpTestActivity activity = Robolectric.buildActivity(FtpTestActivity.class).setup().get();
		type(activity, R.id.edt_ftp_ip, "127.0.0.1");
		type(activity, R.id.edt_ftp_port, String.valueOf(ftp.port));
		type(activity, R.id.edt_ftp_user, "tester");
		type(activity, R.id.edt_ftp_password, "secret");
		type(activity, R.id.edt_ftp_file, dir.getPath());

		activity.findViewById(R.id.btn_ftp_start).performClick();
		// The upload is expected under the server root at task/0000000/, then Build.MODEL, then
		// the file name.
		final File sent = new File(ftp.root, "task/0000000/" + Build.MODEL + "/r.txt");
		// The wait ends only when all four bytes have arrived.
		LoopbackFtp.waitFor(() -> sent.length() == 4);
		// Reads the settings the activity saved under the FTP_IP and FTP_FILE keys.
		TestPreference saved = new TestPreference(activity);
		assertEquals("127.0.0.1", saved.getString("FTP_IP", ""));
		assertEquals(dir.getPath(), saved.getString("FTP_FILE", ""));
	}
}
