/*
 * Checks that TestLogger and OutputRet write their text files under LoggerConfig.getTestLogPath()
 * on a mounted card. It checks each file's exact line format. Before each test, storage is mounted
 * and the log path is reset.
 */
package com.landicorp.poslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.landicorp.system.SystemLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class TestLoggerTest {
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the path is fixed when TestLogger loads; another test may have loaded it without a card
		TestLogger.LOG_FILE_PATH = TestLogger.getDefaultPath();
	}

	/**
	 * Reads the whole file as UTF-8, which the Chinese tag in the log line needs.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void testLogAndResultFile() throws Exception {
		assertTrue(TestLogger.testLog("电池", "level 80"));
		// The log file's name starts with SystemLib.getCurrentDate() and ends in _log.txt.
		File log = new File(LoggerConfig.getTestLogPath(), SystemLib.getCurrentDate() + "_log.txt");
		// A log line ends with "]", the tag, ":", the text and CRLF.
		assertTrue(read(log).contains("]电池:level 80\r\n"));

		LinkedHashMap<String, String> r1 = new LinkedHashMap<String, String>();
		r1.put("a", "1");
		r1.put("b", "2");
		LinkedHashMap<String, LinkedHashMap<String, String>> infos = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		infos.put("r1", r1);
		assertTrue(OutputRet.writeOutputResult("bat", infos, false));
		// After one call with false and one with true the result file holds the record twice, as
		// the next assertion checks.
		assertTrue(OutputRet.writeOutputResult("bat", infos, true));
		File result = new File(LoggerConfig.getTestLogPath(), "case_bat_result_log.txt");
		// Each record is "$name$" followed by "key:value ^!^ " for each entry in insertion order,
		// then CRLF; the LinkedHashMap keeps a before b.
		assertEquals("$r1$a:1 ^!^ b:2 ^!^ \r\n$r1$a:1 ^!^ b:2 ^!^ \r\n", read(result));
	}
}
