/*
 * These Robolectric tests cover FileActivity on mounted external storage. Typing a count and
 * clicking the test button must write that many records to fileTest/debug.txt, counted by their
 * "excuseTime:" markers. Clicking with no count typed must only show the warning toast.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.EditText;

import com.landicorp.fileload.LoopbackFtp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

	@Test
	public void writesTheTypedNumberOfTimes() throws Exception {
		// The activity writes to external storage, which has to be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileActivity activity = Robolectric.buildActivity(FileActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_fileTestTime)).setText("3");
		activity.findViewById(R.id.btn_fileTest).performClick();

		final File out = new File(Environment.getExternalStorageDirectory(), "fileTest/debug.txt");
		LoopbackFtp.waitFor(() -> writes(out) >= 3);
		// The pause gives any surplus write time to show, so the exact count of 3 is then checked.
		Thread.sleep(200);
		assertEquals(3, writes(out));
	}

	private static int writes(File out) {
		try {
			String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			// Splitting on the marker gives one more piece than there are markers: "a excuseTime:1
			// b excuseTime:2" splits into 3 pieces, which counts as 2 writes.
			return text.split("excuseTime:").length - 1;
		} catch (java.io.IOException e) {
			// A file not yet created counts as zero writes, so waitFor keeps polling.
			return 0;
		}
	}

	@Test
	public void emptyCountOnlyWarns() {
		FileActivity activity = Robolectric.buildActivity(FileActivity.class).setup().get();
		activity.findViewById(R.id.btn_fileTest).performClick();
		assertEquals("请输入正确的执行次数", ShadowToast.getTextOfLatestToast());
	}
}
