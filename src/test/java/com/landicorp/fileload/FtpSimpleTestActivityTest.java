/*
 * Runs FtpSimpleTestActivity through connect, login, upload, logout and disconnect against a
 * LoopbackFtp server. Each button's outcome appears as text in the et_show field, and the test
 * waits for that text before pressing the next button. setUp points the activity at the server
 * through two system properties, and tearDown clears them.
 */
package com.landicorp.fileload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;
import android.widget.EditText;

import com.qd.common.R;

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
public class FtpSimpleTestActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LoopbackFtp ftp;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The user name and password are this literal string, and the upload below is expected
		// under the same name with .exe added.
		ftp = new LoopbackFtp(tmp.newFolder("root"), "readCharacteristicNotification", "readCharacteristicNotification");
		System.setProperty("landicorp.ftp.host", "127.0.0.1");
		System.setProperty("landicorp.ftp.port", String.valueOf(ftp.port));
	}

	@After
	public void tearDown() {
		// The properties are cleared so later tests in the same JVM do not see this server's port.
		System.clearProperty("landicorp.ftp.host");
		System.clearProperty("landicorp.ftp.port");
		ftp.stop();
	}

	@Test
	public void connectLoginUploadLogout() throws Exception {
		// The three bytes written to tt.exe are what the upload must deliver, and they are checked
		// by length below.
		Files.write(new File(Environment.getExternalStorageDirectory(), "tt.exe").toPath(), new byte[] {7, 7, 7});
		FtpSimpleTestActivity activity = Robolectric.buildActivity(FtpSimpleTestActivity.class).setup().get();
		final EditText show = activity.findViewById(R.id.et_show);

		activity.findViewById(R.id.btn_connect).performClick();
		// waitFor keeps idling the main looper, so text posted to the field from other threads
		// shows up.
		LoopbackFtp.waitFor(() -> show.getText().toString().contains("connect:0"));
		activity.findViewById(R.id.btn_login).performClick();
		LoopbackFtp.waitFor(() -> show.getText().toString().contains("Login:true"));
		activity.findViewById(R.id.btn_upload).performClick();
		// The test waits for any upload result first and checks for 0 afterwards, so a failure
		// reports the wrong code instead of a timeout.
		LoopbackFtp.waitFor(() -> show.getText().toString().contains("upload:"));
		assertTrue(show.getText().toString().contains("upload:0"));
		// The file lands in a folder named after Build.MODEL under the server root.
		assertEquals(3, new File(ftp.root, Build.MODEL + "/readCharacteristicNotification.exe").length());
		activity.findViewById(R.id.btn_logout).performClick();
		LoopbackFtp.waitFor(() -> show.getText().toString().contains("Logout:true"));
		activity.findViewById(R.id.btn_disconnect).performClick();
		LoopbackFtp.waitFor(() -> show.getText().toString().contains("disconnect:true"));
	}
}
