/*
 * Exercises FileCfg against a temporary folder and the shadowed external storage. It writes a
 * 300-byte buffer and then appends one byte to a file in folders that do not exist yet. It reads
 * all 301 bytes back and checks the comparison and checksum helpers. It then removes the whole
 * folder tree and runs the class's own self-tests on a mounted card.
 */
package com.landicorp.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileCfgTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeReadCompare() {
		FileCfg cfg = new FileCfg();
		String path = new File(tmp.getRoot(), "cfg/a/data.bin").getPath();
		byte[] ramp = FileCfg.createBuf(300, FileCfg.DATA_BUF_00_TO_FF);
		// The folders cfg/a do not exist yet, so this write must create them before the file.
		assertTrue(cfg.writeFile(path, ramp, false));
		// The true flag appends, so the file grows to 301 bytes rather than being replaced by the
		// single 0xAA byte.
		assertTrue(cfg.writeFile(path, new byte[] {(byte) 0xAA}, true));

		byte[] back = new byte[301];
		assertEquals(301, cfg.readFile(path, back, 301));
		// Only the first 300 bytes are compared with the written buffer; the appended byte is
		// checked on its own below.
		assertTrue(FileCfg.cmpBuf(ramp, java.util.Arrays.copyOf(back, 300)));
		assertEquals((byte) 0xAA, back[300]);
		// With the flag set, cmpBuf passes for 0x0F against 0xF0 and fails for two equal bytes, so
		// it checks that each byte is the bitwise inverse of the other.
		assertTrue(FileCfg.cmpBuf(new byte[] {0x0F}, new byte[] {(byte) 0xF0}, true));
		assertFalse(FileCfg.cmpBuf(new byte[] {0x0F}, new byte[] {0x0F}, true));
		// Worked value: 0x01 XOR 0x03 = 0x02.
		assertEquals(0x02, FileCfg.getLRC(new byte[] {0x01, 0x03}));

		File dir = new File(tmp.getRoot(), "cfg");
		// cfg still holds data.bin two levels down, so rmDir must delete a non-empty tree.
		assertTrue(cfg.rmDir(dir.getPath()));
		assertFalse(dir.exists());
	}

	@Test
	public void selfTestsOnTheSdCard() {
		// Without the mounted state the shadowed external storage is unavailable to the
		// self-tests.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileCfg cfg = new FileCfg();
		assertTrue(cfg.fileTest(RuntimeEnvironment.getApplication()));
		assertTrue(cfg.createRemoveFile(RuntimeEnvironment.getApplication()));
		// createRemoveFile leaves fileTest/test.txt behind on the card, and that file is what this
		// line checks.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "fileTest/test.txt").isFile());
	}
}
