/*
 * Drives the FTP client against a LoopbackFtp server rooted in a temporary folder. Each test runs
 * with one logged-in session: setUp starts the server and logs in, and tearDown logs out before
 * stopping the server. One test copies a directory tree up and back down. The other checks that a
 * download continues from the length of the local file already present.
 */
package com.landicorp.fileload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FTPTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LoopbackFtp server;
	FTP ftp;

	@Before
	public void setUp() throws Exception {
		server = new LoopbackFtp(tmp.newFolder("root"), "u", "p");
		ftp = new FTP("127.0.0.1", server.port, "u", "p");
		// Every test depends on this login, so a failed login stops the test here rather than at a
		// later transfer.
		assertTrue(ftp.ftpLogin(3000));
	}

	@After
	public void tearDown() {
		// Logging out comes first, while the server is still there to answer.
		ftp.ftpLogOut();
		server.stop();
	}

	@Test
	public void directoryUpAndDown() throws Exception {
		File logs = tmp.newFolder("logs");
		Files.write(new File(logs, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
		new File(logs, "sub").mkdir();
		Files.write(new File(logs, "sub/b.txt").toPath(), "BB".getBytes(StandardCharsets.UTF_8));

		// The local folder's own name, logs, becomes a folder under the remote "/", and the sub
		// folder is copied beneath it.
		assertTrue(ftp.uploadDirectory(logs.getPath(), "/"));
		assertEquals("A", new String(Files.readAllBytes(new File(server.root, "logs/a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals(2, new File(server.root, "logs/sub/b.txt").length());

		File back = tmp.newFolder("back");
		// The local path needs its trailing separator, and the remote folder name logs is
		// recreated under back.
		assertTrue(ftp.downLoadDirectory(back.getPath() + "/", "/logs"));
		assertEquals(1, new File(back, "logs/a.txt").length());
		assertEquals(2, new File(back, "logs/sub/b.txt").length());
	}

	@Test
	public void downloadResumesFromLocalLength() throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps, so the data repeats the 256 values 0..255.
			data[i] = (byte) i;
		}
		Files.write(new File(server.root, "big.bin").toPath(), data);
		File local = new File(tmp.getRoot(), "big.bin");
		// The local copy starts with the first 1000 bytes, so only the remaining 4000 should be
		// fetched and appended.
		Files.write(local.toPath(), Arrays.copyOf(data, 1000));

		assertTrue(ftp.download("/big.bin", local.getPath()));
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		// complete already: nothing more to fetch
		assertFalse(ftp.download("/big.bin", local.getPath()));
	}
}
