package com.landicorp.fileload;

import static org.junit.Assert.fail;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Apache FtpServer on 127.0.0.1 (free port) with one writable user, for the FTP tests. */
public class LoopbackFtp {
	/**
	 * Tests check uploaded files directly in this folder.
	 */
	public final File root;
	public final int port;
	private final FtpServer server;

	public LoopbackFtp(File root, String user, String password) throws Exception {
		this.root = root;
		root.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, so parallel or repeated runs do not clash.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(root.getAbsolutePath());
		// Without WritePermission the user could log in but not upload or create folders.
		u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(u);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
		// The real port is only known once the server has started, so this read must come after
		// start.
		port = factory.getListener("default").getPort();
	}

	/** Users logged in right now. */
	public int logins() {
		// The cast assumes the factory built a DefaultFtpServer, because only that type exposes
		// the statistics.
		return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentLoginNumber();
	}

	public void stop() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10000 ms from the first call.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which ends the loop and the test.
				fail("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One last idle flushes anything posted just as the condition became true.
		ShadowLooper.idleMainLooper();
	}
}
