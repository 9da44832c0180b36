/*
 * Checks SDCard's path and sizes while the shadowed external storage is mounted and then
 * unmounted.
 */
package com.landicorp.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SDCardTest {

	@Test
	public void pathAndSizes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SDCard sd = new SDCard();
		// The returned path ends with the separator.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator, sd.getSDCardPath());
		assertTrue(sd.getTotalSize() >= sd.getAvailableSize());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// When the card is unmounted the path is null and the total size is 0.
		assertNull(sd.getSDCardPath());
		assertEquals(0, sd.getTotalSize());
	}
}
