/*
 * Wraps an Apache Commons Net FTP client for a device. It connects and logs in with numeric status
 * codes, uploads local files after creating the remote directories, downloads remote files, and
 * finds and fetches the newest build of an app in the server's "/app" folder by reading a version
 * out of each file name. Callers are expected to run ftpLogin first, then transfer or query, then
 * ftpLogOut. Every step runs on the same inherited connection, so working-directory changes carry
 * over between calls. The last error message, the upload timestamps and the last found app file
 * name are kept in instance fields, while the local download folder is a static shared by all
 * instances.
 */
package com.landicorp.fileload;

import android.os.Environment;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;
import com.landicorp.sdcard.SDCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.TimeZone;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public class FtpUtils extends FTPClient
{
	private final static String TAG = "landi_tag_andcomlib_FtpUtils";
	private final static String FTP_APP_PATH = "/app";
	/**
	 * Local folder for app downloads, shared by every instance; setFtpAppDownLoadPath changes both
	 * where downApp writes and the base that isInDownloadPath checks against.
	 */
	private static String FTP_APP_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "TestApp/";
	String sdCardPath = new SDCard().getSDCardPath();
	/**
	 * Holds the message of the most recent caught exception; it is only ever overwritten, never
	 * cleared, so it may describe an earlier call.
	 */
	String errLog;

	/**
	 * Set just before and after the storeFile call in upLoadFile; getUpLoadTime returns their
	 * difference in milliseconds.
	 */
	long beginTime;//上传计时
	long currentTime;
	/**
	 * 用于记录最近一次查询到的最新版本应用文件名
	 */
	public String lastAppVersionName;

	/**
	 * Builds a progress listener that tracks how much of the current transfer has moved; ftpLogin
	 * installs a fresh one on each login, so its running total starts again at zero.
	 */
	private static CopyStreamListener createListener()
	{
		return new CopyStreamListener()
		{
			private long megsTotal = 0;

			public void bytesTransferred(CopyStreamEvent event)
			{
				bytesTransferred(event.getTotalBytesTransferred(),   
						event.getBytesTransferred(), event.getStreamSize());
			}

			public void bytesTransferred(long totalBytesTransferred,
					int bytesTransferred, long streamSize)
			{
				// Running total in units of 1024 bytes, e.g. 5000 bytes gives 4.
				long megs = totalBytesTransferred / 1024;

				for (long l = megsTotal; l < megs; l++)
				{
				}
				megsTotal = megs;
			}
		};
	}
	public static String getFtpAppDownLoadPath()
	{
		return FTP_APP_DOWNLOAD_PATH;
	}
	public static  void setFtpAppDownLoadPath(String path)
	{
		FTP_APP_DOWNLOAD_PATH = path;
	}

	public String getLastAppVersionName() 
	{
		return lastAppVersionName;
	}

	/**
	 * The no-argument constructor echoes every FTP command and reply to standard output.
	 */
	public FtpUtils()
	{
		setLogPrint(true);
	}

	public FtpUtils(boolean logPrint)
	{
		setLogPrint(logPrint);
	}

	public synchronized String getLastErr()
	{
		Log.i(TAG, "getLastErr:" + errLog);
		return errLog;
	}
	private synchronized void setLastErr(String thisErr){
		Log.i(TAG, "setLastErr:" + thisErr);
		errLog = thisErr;
	}

	/**
	 * 设置FTP连接的日志是否在控制台打印,有利于调试
	 */
	public void setLogPrint(boolean isPrint)
	{
		// A listener is only ever added, so passing false later does not turn off printing that
		// was already switched on.
		if (isPrint)
		{
			this.addProtocolCommandListener(new PrintCommandListener(new
					PrintWriter(System.out), true));
		}
	}

	private void setPar(int bufferSize,int dataTimeOut)
	{
		// Applied before connect so that UTF-8 file names, passive data connections, the buffer
		// size and the data timeout hold for the whole session.
		this.setControlEncoding("utf-8");
		this.enterLocalPassiveMode();
		this.setBufferSize(bufferSize);
		this.setDataTimeout(dataTimeOut);
	}

	/**
	 * Returns 0 when the server greets with a positive completion reply, 3 when the IOException
	 * message is exactly "Connection timed out", and 2 for any other failure, including a negative
	 * greeting, after which the socket is closed.
	 */
	public int __ftpConnect(String Host,int port,int timeout)
	{
		FTPClientConfig conf = new FTPClientConfig();
		String timeZoneId = TimeZone.getDefault().getID();
		conf.setServerTimeZoneId(timeZoneId);
		this.configure(conf);
		this.setConnectTimeout(timeout);
		// The data timeout is 15*60*1000 = 900000 ms, i.e. fifteen minutes without data before a
		// transfer read gives up.
		setPar(4096, 15*60*1000);
		int relVal = 2;
		try
		{
			{
				this.connect(Host, port);
				if (!FTPReply.isPositiveCompletion(this.getReplyCode()))
				{
					this.disconnect();
					Log.i(TAG, "登录FTP服务失败！");
				}
				else
					relVal = 0;
			}
		}
		catch (IOException e)
		{
			setLastErr(e.getMessage());
			if(e.getMessage().equals("Connection timed out"))
			{
				relVal = 3;
			}
			e.printStackTrace();
		}
		return relVal;
	}
	/**
	 * Returns the server's login result; on success the transfer type is switched to binary so
	 * file bytes are not altered by text-mode line-ending conversion.
	 */
	public boolean __ftpLogin(String user, String psaaword)
	{
		boolean relVal = false;
		try
		{
			{
				relVal = this.login(user, psaaword);
				if (relVal == false)
				{
					this.disconnect();
				}
				this.setFileType(FTPClient.BINARY_FILE_TYPE);
				FTPClientConfig conf = new FTPClientConfig("WINDOWS");
				conf.setServerLanguageCode("zh");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setLastErr(e.getMessage());
		}
		return relVal;
	}
	/**
	 * Combined status: any non-zero code from __ftpConnect is returned unchanged, 0 means both
	 * connect and login worked, and 4 means the connection worked but the login was refused.
	 */
	public  int ftpLogin(String Host, int port,String user, String password, int timeout)
	{
		int relVal = 0;
		this.setCopyStreamListener(createListener());
		relVal = __ftpConnect(Host,port,timeout);
		if (relVal == 0)
		{
			if (__ftpLogin(user, password))
			{
				relVal = 0;
			}
			else relVal = 4;
		}
		return relVal;
	}

	public boolean __ftpDisconnect()
	{
		boolean relVal = false;
		try
		{
			this.disconnect();
			relVal = true;
		} catch (IOException e)
		{
			e.printStackTrace();
			setLastErr(e.getMessage());
			Log.i(TAG, "关闭FTP服务器的连接异常！");
		}
		return relVal;
	}

	public boolean __ftpLogOut()
	{
		boolean relVal = false;
		if (this.isConnected())
		{
			try
			{
				relVal = this.logout();
				if(relVal)
				{
					Log.i(TAG, "成功退出服务器");
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				setLastErr(e.getMessage());
				Log.i(TAG, "退出FTP服务器异常！");
			}
		}
		return relVal;
	}


	/**
	 * Always attempts the disconnect, even when logout failed or there was no connection, and
	 * reports true only if both the logout and the disconnect succeeded.
	 */
	public  boolean ftpLogOut()
	{
		boolean relVal = false;
		relVal = __ftpLogOut();
		if(!__ftpDisconnect())
			relVal = false;
		return relVal;
	}
	/**
	 * 创建文件所在目录的路径并且将当前目录指向此目录
	 * @param remoteFile
	 */
	public boolean mkDirAndChangeWorkDir(String remoteFile)
	{
		// Splits off everything up to the last "/" as the directory; a name without "/" leaves the
		// working directory unchanged and returns true.
		boolean bDir = true;
		if (remoteFile.contains("/"))
		{
			String remoteFileName = remoteFile.substring(remoteFile
					.lastIndexOf("/") + 1);

			Log.i(TAG, "remoteFileName:" + remoteFileName);
			String directory = remoteFile
					.substring(0, remoteFile.lastIndexOf("/") + 1);
			Log.i(TAG, "directory:" + directory);

			try
			{

				// The root "/" is skipped. Otherwise the whole directory is tried in one step, and
				// it is built one level at a time only if that step fails.
				if (!directory.equalsIgnoreCase("/")
						&& !this.changeWorkingDirectory(directory))
				{
					// 如果远程目录不存在，则逐级创建远程服务器目录
					int start = 0;
					int end = 0;
					if (directory.startsWith("/"))
					{
						start = 1;
					}
					// Example: for "/a/b/f.txt" the directory is "/a/b/", so the first pass takes
					// start 1 and end 2, which gives "a", and the next pass takes 3 and 4, which
					// gives "b".
					end = directory.indexOf("/", start);
					while (true)
					{

						// Cutting from remoteFile with indices measured on directory works because
						// directory is a prefix of remoteFile.
						String subDirectory = remoteFile.substring(start, end);
						Log.i(TAG, "changeWorkingDirectory:" + subDirectory);
						if (!this.changeWorkingDirectory(subDirectory))
						{
							if (this.makeDirectory(subDirectory))
							{
								this.changeWorkingDirectory(subDirectory);
							} else
							{
								Log.i(TAG, "创建目录失败");
								bDir = false;
								break;
							}
						}
						start = end + 1;
						// After "b" the next search starts at 5 and finds no "/", giving -1; end
						// <= start then ends the loop.
						end = directory.indexOf("/", start);
						// 检查所有目录是否创建完毕
						if (end <= start)
						{
							break;
						}
					}
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				setLastErr(e.getMessage());
				bDir = false;
			}
		}
		return bDir;
	}

	/**
	 * Closes the stream itself whether or not storeFile succeeded or threw, and reports false if
	 * it threw.
	 */
	private boolean __upLoadDo(String RemoteFileName, InputStream input)
	{
		boolean result = false;
		try
		{
			result = this.storeFile(RemoteFileName, input);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			input.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns 0 on success, 5 when the remote directories could not be created or entered, 6 when
	 * the server store failed, and 7 when the local file cannot be opened.
	 */
	public int upLoadFile(String fileName, String RemoteFileName)
	{
		int relVal = 0;
		Log.i(TAG, "localFile:" + fileName + " ; remoteFile:" + RemoteFileName);
		if(mkDirAndChangeWorkDir(RemoteFileName))
		{
			FileInputStream input = null;
			try
			{
				input = new FileInputStream(fileName);
				beginTime = System.currentTimeMillis();
				 boolean r = __upLoadDo(RemoteFileName, input);
				currentTime = System.currentTimeMillis();
				 relVal = r?0:6;
			} catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
				setLastErr(e1.getMessage());
				relVal = 7;
			}
			finally {
				try {
					if (input != null)
						input.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		else relVal = 5;
		return relVal;
	}


	/**
	 * Takes the remote path first. Returns 7 when the server gives no data stream, for example
	 * because the file is missing, 5 when the local file cannot be opened for writing, 6 on any
	 * other I/O error, and 0 when every byte was copied.
	 */
	public int __downLoadFile(String remoteFile, String localFile)
	{
		FileOutputStream output = null;
		InputStream input=null;
		try
		{
			int bufSize = 1024;
			// Overrides the 4096-byte buffer set at connect time for the rest of the session.
			this.setBufferSize(bufSize);
			this.setFileType(FTPClient.BINARY_FILE_TYPE);
			input = this.retrieveFileStream(remoteFile);
			if (null == input)
			{
				if (input != null)
					try
					{
						input.close();
					} catch (IOException e2)
					{
						e2.printStackTrace();
					}
				return 7;
			}
			output = null;
			output = new FileOutputStream(localFile);
			byte[] bt = new byte[bufSize];
			int s = 0;
			while ((s = input.read(bt)) != -1)
			{
				output.write(bt, 0, s);
			}
			input.close();
			input = null;
			// After retrieveFileStream the server's final transfer reply has to be read before the
			// connection can take another command; this call reads it.
			this.completePendingCommand();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return 5;
		} catch (IOException e)
		{
			e.printStackTrace();
			return 6;
		} finally
		{
			try
			{
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}


	/**
	 * Takes the local path first, unlike __downLoadFile. When FileCfg.mkFile reports false, it
	 * returns 5 without contacting the server.
	 */
	public int downLoadFile(String localFile,String remoteFile)
	{
		int relVal;
		FileCfg mFileCfg = new FileCfg();
		Log.i(TAG, "localFile:" + localFile + " ; remoteFile:" + remoteFile);
		if(mFileCfg.mkFile(localFile) == true)
			relVal = __downLoadFile(remoteFile, localFile);
		else
			relVal = 5;
		return relVal;
	}


	public int downApp(String strAppName)
	{
		// For "Demo_V1.2Build3.apk" this writes to the download folder plus that name and reads
		// "/app/Demo_V1.2Build3.apk" on the server.
		String localFile = FTP_APP_DOWNLOAD_PATH+strAppName;
		String remoteFile =  FTP_APP_PATH + File.separator + strAppName;
		// A name that climbs out of the folder, such as "../x.apk", is refused with 5 before
		// anything is downloaded.
		if (!isInDownloadPath(localFile))
		{
			Log.i(TAG, "localFile is outside the download path:" + localFile);
			return 5;
		}
		return downLoadFile( localFile,remoteFile);
	}

	/**
	 * If the folder path ends with a separator the folder itself is the base; otherwise its parent
	 * is used. The base is made canonical and given a trailing separator, so "/sdcard/TestApp/"
	 * accepts "/sdcard/TestApp/a.apk" but not "/sdcard/TestAppX/a.apk" or a "../" path that
	 * resolves elsewhere.
	 */
	private static boolean isInDownloadPath(String localFile)
	{
		try
		{
			File base = new File(FTP_APP_DOWNLOAD_PATH);
			if (!FTP_APP_DOWNLOAD_PATH.endsWith("/") && !FTP_APP_DOWNLOAD_PATH.endsWith(File.separator))
				base = base.getParentFile();
			if (base == null)
				base = new File(".");
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return new File(localFile).getCanonicalPath().startsWith(basePath);
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 下载最新版本的应用
	 * @param appName
	 * @param currentVersion
	 * @return 0 表示成功；1 表示获取FTP文件列表失败；5 表示创建本地文件失败；7 表示服务器上没有此应用或文件；10 表示不需要下载
	 */

	public int downLastVersionApp(String appName, String currentVersion)
	{
		Log.i(TAG, "downLastVersionApp appName:" + appName + ";currentVersion:"
				+ currentVersion);
		// The flow is to list "/app", choose the highest version among files matching the name,
		// and download it only if it is newer than currentVersion. A file whose name carries no
		// readable version gives 7.
		int relVal = 0;
		FTPFile[] ftpFilesArr = this.getFtpFiles(FTP_APP_PATH);
		if (ftpFilesArr == null)
		{
			Log.i(TAG, "ftp login error.check the wifi connect");
			relVal = 1;
			return relVal;
		}

		String lastVersionFileName = getLastVersionFileName(ftpFilesArr, appName);
		// Overwritten on every call, including with null when no matching file was found.
		lastAppVersionName = lastVersionFileName;
		if (lastVersionFileName != null)
		{
			String lastVersion = getVersion(lastVersionFileName);
			Log.i(TAG, "currentVersion:" + currentVersion + " ;lastVersion:"
					+ lastVersion);
			if (lastVersion == null)
				relVal = 7;
			else if (compareVersion(currentVersion, lastVersion) >= 0)
			{
				android.util.Log.i(TAG, "current version is the last");
				relVal = 10;
			}
			else relVal =  downApp(lastVersionFileName);
		}
		else
			relVal = 7;
		return relVal;
	}

	/**
	 * 判断服务器上是否有appName的更新版本
	 * @param appName 应用名称
	 * @param currentVersion 当前应用的版本
	 * @return false 表示已是最新版本或查询失败（不需要下载应用）;true 表示需要下载应用
	 */
	public boolean isUpdateApp(String appName, String currentVersion)
	{
		// Starts as true and becomes false on a listing failure, when no file matches, when the
		// newest file has no readable version, or when currentVersion is equal or higher.
		boolean relVal = true;
		FTPFile[] ftpFilesArr = this.getFtpFiles(FTP_APP_PATH);
		if (ftpFilesArr == null)
		{
			Log.i(TAG, "ftp login error.check the wifi connect");
			relVal = false;
			return relVal;
		}

		String lastVersion = getLastVersionFileName(ftpFilesArr, appName);
		if (lastVersion != null)
		{
			lastVersion = getVersion(lastVersion);
			Log.i(TAG, "currentVersion:" + currentVersion + " ;lastVersion:"
					+ lastVersion);
			if (lastVersion == null || compareVersion(currentVersion, lastVersion) >= 0)
			{
				android.util.Log.i(TAG, "current version is the last");
				relVal = false;
			}
		}
		else
			relVal = false;
		return relVal;
	}
	/**
	 * 查询FTP服务器指定路径的文件列表
	 * @param pathName 指定的路径
	 * @return 返回文件列表，如果失败则为null
	 */
	public FTPFile[] getFtpFiles(String pathName)
	{
		try
		{
			Log.i(TAG, "changeWorkingDirectory:" + pathName);
			// The working directory stays at pathName after this returns, which affects later
			// relative paths.
			boolean bDir = this.changeWorkingDirectory(pathName);
			Log.i(TAG, "changeWorkingDirectory " + pathName + " :" + bDir);
			if (bDir == false)
				return null;
			Log.i(TAG, "getFtpFiles pathName:"+pathName);
			FTPFile [] files = this.listFiles();
			Log.i(TAG, "getFtpFiles end");
			if (files == null)
				return null;
			for (FTPFile f:files) {
				Log.i(TAG, f.getName());
			}
			return files;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first file whose name contains the normalized app prefix and whose parsed
	 * version equals the given one exactly.
	 */
	private String getVersionFileName(FTPFile[] files,String appName,String version)
	{
		appName = setAppName(appName);
		for (FTPFile f : files)
		{
			String fileName = f.getName();
			if (fileName.contains(appName))
			{
				String thisVersion = getVersion(fileName);
				if (thisVersion.equals(version))
				{
					return fileName;
				}
			}
		}
		Log.i(TAG, appName+" "+version + " is not found" );
		return null;
	}

	/**
	 * Reduces a name to the prefix used for matching: "Demo-1.apk" and "Demo_x" become "Demo_",
	 * "Demo" becomes "Demo_", and a name containing "." but no "-" or "_" is left as it is.
	 */
	private String setAppName(String appName)
	{
		if (appName.contains("-"))
		{
			appName = appName.split("-")[0]+"_";
		}
		else if (appName.contains("_"))
		{
			appName = appName.split("_")[0]+ "_";
		}
		else if (appName.contains("."))
		{
			Log.i(TAG, "appName contains '.'");
		}
		else
			appName = appName + "_";
		return appName;
	}

	/**
	 * The search starts from the bare prefix, which has no version, so the first match always wins
	 * by name order ("Demo_" sorts before "Demo_V…"). Each later match replaces it only if
	 * compareFileVersion ranks it higher.
	 */
	private String getLastVersionFileName(FTPFile[] files, String appName)
	{
		appName = setAppName(appName);
		String lastVersion = appName;
		boolean flag = false;
		for (FTPFile f : files)
		{
			String fileName = f.getName();
			if (fileName.contains(appName))
			{
				flag = true;
				if(compareFileVersion(lastVersion, fileName)<0)
					lastVersion = fileName;
			}
		}
		if(flag)
		{
			Log.i(TAG, "lastVersion:" + lastVersion);
			return lastVersion;
		}
		else
			Log.i(TAG, appName + " is not exists in ftp server");
		return null;
	}

	/**
	 * Takes the first "_"-separated part containing "V", "." and "Build" and returns the text
	 * between its first "V" and "Build". For example, "Demo_V1.2.3Build20.apk" gives "1.2.3".
	 * Returns null if no part qualifies.
	 */
	private String getVersion(String appName)
	{
		String thisVersion;
		String[] tmpVersion = appName.split("_");
		int len = tmpVersion.length;
		for (int i = 0; i < len; i++) {
			if (tmpVersion[i].contains("V") && tmpVersion[i].contains(".") && tmpVersion[i].contains("Build")) {
				int start = tmpVersion[i].indexOf("V");
				int end = tmpVersion[i].indexOf("Build");
				thisVersion = tmpVersion[i].substring(start + 1, end);
				return thisVersion;
			}
		}
		return null;
	}
	/**
	 * Compares dot-separated parts numerically and pads the shorter version with "0". So "1.2"
	 * equals "1.2.0", and "1.10" is above "1.9" because 10 > 9. A part that is not a number falls
	 * back to string order.
	 */
	private static int compareVersion(String v1, String v2)
	{
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		int len = Math.max(a.length, b.length);
		for (int i = 0; i < len; i++)
		{
			String x = i < a.length ? a[i] : "0";
			String y = i < b.length ? b[i] : "0";
			int c;
			try
			{
				c = Long.valueOf(x).compareTo(Long.valueOf(y));
			} catch (NumberFormatException e)
			{
				c = x.compareTo(y);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	 * The version decides when both names carry one and the versions differ; otherwise the
	 * case-insensitive file names decide.
	 */
	private int compareFileVersion(String name1, String name2)
	{
		String v1 = getVersion(name1);
		String v2 = getVersion(name2);
		if (v1 != null && v2 != null)
		{
			int c = compareVersion(v1, v2);
			if (c != 0)
				return c;
		}
		return name1.compareToIgnoreCase(name2);
	}

	/**
	 * Returns the text after "Build" only when it occurs exactly once with something following it.
	 * For example, "Demo_V1.2Build20.apk" gives "20.apk".
	 */
	private String getBuildTime(String appName)
	{
		String times = null;
		String[] version = appName.split("Build");
		if( version != null && version.length == 2)
			times = version[1];
		return times;
	}

	/**
	 * Milliseconds taken by the last storeFile call; it is 0 before any upload.
	 */
	public long getUpLoadTime()
	{
		return (currentTime-beginTime);
	}

}
