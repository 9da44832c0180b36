/*
 * Read-only holder for an FTP server's address, port, user name and password, set once in the
 * constructor and read through getters; no value is checked.
 */
package com.landicorp.fileload;

/**
 * ftp连接参数：服务器地址、端口、用户名和密码
 */
public class FtpParam {
	private String ip;
	private int port;
	private String user;
	private String password;

	public FtpParam(String ip, int port, String user, String password) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
