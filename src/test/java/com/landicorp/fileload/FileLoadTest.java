/*
 * Covers FileLoad and FtpUtils against a LoopbackFtp server on a free local port. The tests cover
 * single-file transfer, listing, uploading a whole folder and the numeric result codes for
 * failures. They also cover app update, where FileLoad picks the newest APK in the server's app
 * folder by version number and downloads it. setUp marks external storage mounted, because update
 * downloads go there. Each test builds its own FileLoad or FtpUtils.
 */
package com.landicorp.fileload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.apache.commons.net.ftp.FTPFile;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileLoadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LoopbackFtp ftp;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ftp = new LoopbackFtp(tmp.newFolder("ftproot"), "test", "test");
	}

	@After
	public void tearDown() {
		ftp.stop();
	}

	/**
	 * Writes text as UTF-8 under the temporary root and creates any missing parent folders, so
	 * names such as "logs/deep/2.txt" work.
	 */
	private File local(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void uploadListDownload() throws Exception {
		// FileLoad can be built from an FtpParam or, as later tests do, from host, port, user and
		// password directly.
		FileLoad load = new FileLoad(new FtpParam("127.0.0.1", ftp.port, "test", "test"));
		File src = local("up/a.txt", "hello ftp");
		// A result of 0 means success; the remote folders /dir/sub do not exist yet, so the upload
		// must create them.
		assertEquals(0, load.uploadFile(src.getPath(), "/dir/sub/a.txt", 3000));
		assertEquals("hello ftp", new String(Files.readAllBytes(new File(ftp.root, "dir/sub/a.txt").toPath()), StandardCharsets.UTF_8));

		FTPFile[] files = load.getFtpFiles("/dir/sub", 3000);
		assertEquals(1, files.length);
		assertEquals("a.txt", files[0].getName());

		File dst = new File(tmp.getRoot(), "down/a.txt");
		// The local folder down does not exist yet, so the download must create it.
		assertEquals(0, load.downLoadFile(dst.getPath(), "/dir/sub/a.txt", 3000));
		assertEquals("hello ftp", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadPathSendsEveryFile() throws Exception {
		local("logs/1.txt", "one");
		local("logs/deep/2.txt", "two two");
		FileLoad load = new FileLoad("127.0.0.1", ftp.port, "test", "test");
		// The file in logs/deep is expected at task/M1/2.txt, so subfolders are flattened into the
		// one remote folder.
		assertEquals(0, load.uploadPath(new File(tmp.getRoot(), "logs").getPath(), "/task/M1", 3000));
		assertTrue(new File(ftp.root, "task/M1/1.txt").isFile());
		assertTrue(new File(ftp.root, "task/M1/2.txt").isFile());
		// A local folder that does not exist gives 1.
		assertEquals(1, load.uploadPath(new File(tmp.getRoot(), "missing").getPath(), "/task/M1", 3000));
	}

	@Test
	public void wrongPasswordAndClosedPort() throws Exception {
		// A wrong password gives 4.
		assertEquals(4, new FileLoad("127.0.0.1", ftp.port, "test", "bad").uploadFile(local("x", "x").getPath(), "/x", 3000));
		ftp.stop();
		// Once the server is stopped nothing listens on the port, and the result is 2, which tells
		// a refused connection apart from a refused login.
		assertEquals(2, new FileLoad("127.0.0.1", ftp.port, "test", "test").uploadFile(local("x", "x").getPath(), "/x", 3000));
	}

	@Test
	public void updateAppDownloadsNewerVersionAndInstalls() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The installed versionName is set to 1.0.20, so of the two APKs on the server only 1.0.21
		// is newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.20";
		File apps = new File(ftp.root, "app");
		apps.mkdirs();
		Files.write(new File(apps, "emalls_V1.0.19Build20250101.apk").toPath(), new byte[] {1});
		Files.write(new File(apps, "emalls_V1.0.21Build20260101.apk").toPath(), new byte[] {2, 2});
		File downloads = new File(Environment.getExternalStorageDirectory(), "TestApp");
		// The download path is set through a static setter, so it applies to every FileLoad built
		// afterwards.
		FileLoad.setFtpAppDownLoadPath(downloads.getPath() + "/");

		FileLoad load = new FileLoad("127.0.0.1", ftp.port, "test", "test");
		// With the flag true, a successful update also starts a view intent for the downloaded
		// APK, and the lines below check that intent.
		assertEquals(0, load.updateApp(app, true));
		File apk = new File(downloads, "emalls_V1.0.21Build20260101.apk");
		assertEquals(2, apk.length());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The APK is handed over as a content URI, not a file URI.
		assertEquals("content", install.getData().getScheme());
		assertTrue(install.getData().getPath().endsWith(apk.getName()));

		// the server has nothing newer than 1.0.21
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.21";
		// Once the installed version equals the newest on the server, the result is 10.
		assertEquals(10, load.updateApp(app, true));
	}

	@Test
	public void updateAppOrdersVersionsByNumber() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.9";
		File apps = new File(ftp.root, "app");
		apps.mkdirs();
		Files.write(new File(apps, "emalls_V1.0.9Build20250101.apk").toPath(), new byte[] {1});
		Files.write(new File(apps, "emalls_V1.0.10Build20260101.apk").toPath(), new byte[] {2, 2});
		File downloads = new File(Environment.getExternalStorageDirectory(), "TestApp");
		FileLoad.setFtpAppDownLoadPath(downloads.getPath() + "/");

		assertEquals(0, new FileLoad("127.0.0.1", ftp.port, "test", "test").updateApp(app, false));
		assertEquals(2, new File(downloads, "emalls_V1.0.10Build20260101.apk").length());
	}

	@Test
	public void sessionGoesOnAfterDownload() throws Exception {
		local("s.txt", "abc");
		FtpUtils utils = new FtpUtils(false);
		// ftpLogin returns 0 on success, unlike FtpUtils.ftpLogOut, which returns true.
		assertEquals(0, utils.ftpLogin("127.0.0.1", ftp.port, "test", "test", 3000));
		assertEquals(0, utils.upLoadFile(new File(tmp.getRoot(), "s.txt").getPath(), "/s.txt"));
		assertEquals(0, utils.downLoadFile(new File(tmp.getRoot(), "s2.txt").getPath(), "/s.txt"));
		// the next command in the same session gets its own reply
		FTPFile[] files = utils.getFtpFiles("/");
		assertNotNull(files);
		// Only s.txt is in the server root, because each test gets a fresh folder.
		assertEquals(1, files.length);
		assertTrue(utils.ftpLogOut());
	}
}
