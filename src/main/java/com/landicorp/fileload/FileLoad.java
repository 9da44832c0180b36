/*
 * Wraps one FtpUtils session in whole operations. Each transfer method logs in with the stored
 * server address, port and credentials, does one upload, download, listing, folder upload or app
 * update, and then logs out. One helper object is shared by all methods, so the upload-time
 * getters read what the latest transfer left in it, and aboat forwards to that same object. When
 * login fails, the transfer is skipped and the login's code is returned. Folder upload adds one
 * retry per file after a fresh login, and keeps its time and retry counters in fields.
 */
package com.landicorp.fileload;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;
import com.landicorp.system.AppInfo;
import com.landicorp.system.SystemLib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;

/**
 * 这个类负责文件的下载和上传。
 * <p>
 * When define on xml,
 * 
 * <pre>
 *    &lt;application xmlns:tools="http://schemas.android.com/tools" 
 * 		 tools:replace="usesCleartextTraffic"
 * 		 android:name="com.landicorp.Application"
 * 		 android:allowBackup="false"
 * 		 android:icon="@mipmap/icon"
 * 		 android:label="@string/app_name"
 * 		 android:largeHeap="true"
 * 		 android:supportsRtl="true"
 * 		 android:theme="@style/AppTheme"
 * 		&gt;
 * 		
 * 		
 * 		
 * 		
 * 		&lt;uses-permission xmlns:tools="http://schemas.android.com/tools" android:name="android.permission.INTERNET" tools:node="replace" /&gt;
 * 		&lt;uses-permission xmlns:tools="http://schemas.android.com/tools" android:name="android.permission.WRITE_EXTERNAL_STORAGE" tools:node="replace" /&gt;
 * 
 * 		&lt;application
 * 		    ...
 * 			  android:usesCleartextTraffic="true"
 * 		&lt;/application&gt;
 * 
 * </pre>
 */
public class FileLoad {
	private static final String TAG = "landi_tag_andcomlib_FileLoad";
	
	/**
	 * The single FTP helper that carries connection state from ftpLogin through the transfer call
	 * to ftpLogOut; every operation below reuses it instead of opening its own.
	 */
	FtpUtils ftpUtils = new FtpUtils(true);
	String serverIP;
	int port;
	String user;
	String password;

	String lastVersionFileName;
	
	//上传时间
	long uploadTime = 0;
	//重传次数
	int reUpload = 0;
	
	/**
	 * constructor,定义ftp连接的相关参数
	 * 
	 * @param ftpParam
	 *            ftp服务器的ip地址、端口、用户名和密码
	 */
	public FileLoad(FtpParam ftpParam) {
		// The four connection values are copied once here, and every later login uses these
		// copies.
		this.serverIP = ftpParam.getIp();
		this.port = ftpParam.getPort();
		this.user = ftpParam.getUser();
		this.password = ftpParam.getPassword();
	}

	public FileLoad(String serverIP, int port, String user, String password) {
		this.serverIP = serverIP;
		this.port = port;
		this.user = user;
		this.password = password;
	}
	
	/**
	 * 上传一个文件。
	 * 
	 * @param localFile
	 *            本地文件的绝对路径，如/mnt/sdcard/test/aaa.txt。
	 * @param remoteFile
	 *            上传到服务器中的文件名字，如/ip/aaa.txt。允许只指定文件夹名称，如/ip/。而不指定文件名称。
	 * @param timeout
	 *            超时时间，单位为毫秒。
	 * @return 0表示成功，否则为登录或上传的错误码。
	 */
	public int uploadFile(String localFile, String remoteFile, int timeout) {
		// Logs the target and paths but writes a fixed mask in place of the password.
		Log.i(TAG, "ip:" + serverIP + " ; port:" + port + " ; user:" + user + " ; password:***"
			+ " ; localFile:" + localFile + " ; remoteFile:" + remoteFile + " ; timeout:" + timeout);

		// A non-zero login code is returned unchanged and no logout is attempted; on success the
		// upload's own code replaces it, and logout runs whatever that code is.
		int ret = ftpUtils.ftpLogin(serverIP, port, user, password, timeout);
		
        if (ret == 0) {
            ret = ftpUtils.upLoadFile(localFile, remoteFile);
            ftpUtils.ftpLogOut();
        }

        return ret;
	}
	
	/**
	 * 下载一个文件。
	 * 
	 * @param localFile
	 *            本地文件的绝对路径，如/mnt/sdcard/test/aaa.txt。
	 * @param remoteFile
	 *            服务器中的文件名字，如/ip/aaa.txt。
	 * @param timeout
	 *            超时时间，单位为毫秒。
	 * @return 0表示成功，否则为登录或下载的错误码。
	 */
	public int downLoadFile(String localFile, String remoteFile, int timeout) {
        Log.i(TAG, "ip:" + serverIP + " ; port:" + port + " ; user:" + user + " ; password:***"
        		+ " ; localFile:" + localFile + " ; remoteFile:" + remoteFile + " ; timeout:" + timeout);

		// Same login, transfer, logout pattern as uploadFile: the result is the login's code when
		// login fails, otherwise the download's code.
		int ret = ftpUtils.ftpLogin(serverIP, port, user, password, timeout);

        if (ret == 0) {
            ret = ftpUtils.downLoadFile(localFile, remoteFile);
            ftpUtils.ftpLogOut();
        }
        return ret;
	}

	/**
	 * 获取服务器指定路径下所有的文件和文件夹。 注意：只是获取文件的信息，
	 * 能获取文件的名字、大小、创建时间。但是无法获取文件下的内容。
	 * 
	 * @param remotePath
	 *            服务器上的绝对路径
	 * @param timeout
	 *            超时时间，单位为毫秒。
	 * @return 此路径下文件的相关信息，登录失败时为null
	 */
	public FTPFile[] getFtpFiles(String remotePath, int timeout) {
		// Stays null when login fails, so a null result can mean a failed login as well as an
		// empty answer from the helper.
		FTPFile result[] = null;

		if (ftpUtils.ftpLogin(serverIP, port, user, password, timeout) == 0) {
			result = ftpUtils.getFtpFiles(remotePath);
			ftpUtils.ftpLogOut();
		}

		return result;
	}
	
	
	/**
	 * 上传一个文件夹下所有的文件到服务器上
	 * @param localPath 本地的文件夹，必须是绝对路径。
	 * @param remotePath 远程服务器上的文件夹，可以是绝对路径，也可以是相对路径。
	 * @param timeout 超时时间，单位为毫秒。
	 * @return 上传文件返回结果。
	 */
	public int uploadPath(String localPath, String remotePath, int timeout) {
		int ret;
		int _file_size;

		// Only the time total is reset per call; reUpload keeps counting across calls on this
		// instance.
		uploadTime = 0;
		Log.i(TAG, "localPath:" + localPath + ";remotePath:" + remotePath);

		
		File filePath = new File(localPath);
		// A missing path or a plain file returns 1 before any network activity.
		if (!filePath.isDirectory()) {
			Log.i(TAG, "path:" + localPath + " isn't a path.or path is not exits");
			return 1;
		}
			
		ArrayList<File> listFile = new ArrayList<File>();
		// The directory's files are gathered into listFile, and FileCfg.maxFileList turns that
		// list into the array that is uploaded, in its order.
		FileCfg.getDirectoryFile(localPath, listFile);
		File files[] = FileCfg.maxFileList(listFile);
		
		_file_size = files.length;
		// With an empty array the loop below never runs, and the login result, 0 on success, is
		// returned.
		ret = ftpUtils.ftpLogin(serverIP, port, user, password, timeout);
		if (ret != 0) {
			// Logout is called here even though login failed, unlike the single-file methods.
			ftpUtils.ftpLogOut();
			return ret;
		}
		
		for (int i = 0; i < _file_size; i++) {
			for (int j = 0; j < 2; j++) {	//上传失败时重新登录后再重试一次。
				// The remote name is remotePath plus the last slash and file name:
				// /mnt/sdcard/test/aaa.txt with remotePath /ip gives /ip/aaa.txt, while remotePath
				// /ip/ gives /ip//aaa.txt.
				ret = ftpUtils.upLoadFile(files[i].getAbsolutePath(), remotePath
					+ files[i].getAbsolutePath().substring(files[i].getAbsolutePath().lastIndexOf("/")));
				Log.i(TAG, "uploadFile result:" + ret);
				// The second attempt (j == 1) ends the loop whatever its result, so each file gets
				// at most two tries.
				if (j == 1) {
					break;
				}
	            if (ret == 0) {
	            	break;
	            }
	            
	            // After a failed first try the session is rebuilt; if that login fails, its code
	            // ends the retry loop and, through the check below, the whole folder upload.
	            ftpUtils.ftpLogOut();
	            ret = ftpUtils.ftpLogin(serverIP, port, user, password, timeout);
	            if (ret != 0) {
	            	break;
	            }
	            // Counts only retries that got a fresh login, just before the second attempt runs.
	            reUpload++;
            }
            // The first file that still fails stops the folder upload, leaving later files unsent
            // and returning that file's code.
            if (ret != 0) {
                break;
            }
            // Adds the time the helper reports for the upload that just succeeded; failed files
            // never reach this line.
            uploadTime += ftpUtils.getUpLoadTime();
		}
		
		ftpUtils.ftpLogOut();
		return ret;
	}

	
	/**
	 * @return 返回上传某个文件夹下所有文件所消耗的时间。
	 */
	public long getUploadTime_Path() {
		return uploadTime;
	}
	
	/**
	 * @return 返回上传文件所消耗的时间。
	 */
	public long getUploadTime_File() {
		// Reads the time of the latest upload made through the shared helper, which uploadPath
		// also overwrites file by file.
		return ftpUtils.getUpLoadTime();
	}
	
	/**
	 * @return 返回上传文件时，文件重传的次数。
	 */
	public int getReUploadTime() {
		// Total retries since construction, because uploadPath never resets it.
		return reUpload;
	}


	/**
	 * 从ftp服务器上根据当前app的appName和版本号下载最新版本的apk，
	 * 下载成功且需要时安装该apk。
	 * 
	 * @param context
	 *            调用安装的函数的上下文。
	 * @param isInstallSlient
	 *            下载成功后是否安装。
	 * @return 0:执行成功; 其他为登录或下载的错误码。
	 */
	public int updateApp(Context context, boolean isInstallSlient) {
		int ret;

		AppInfo appInfo = new AppInfo(context);
		String appName = appInfo.getAppName();
		String appVersion = appInfo.getAppVersion();
		Log.i(TAG, "updateApp appName:" + appName + " ;currentVersion:" + appVersion);
		
		// Login uses a fixed 5000 ms timeout instead of a caller-supplied one.
		ret = ftpUtils.ftpLogin(serverIP, port, user, password, 5000);
        if (ret == 0) {
            // The helper is given appName and appVersion and records the downloaded file's name,
            // which is read back below for installation.
            ret = ftpUtils.downLastVersionApp(appName, appVersion);
            ftpUtils.ftpLogOut();
        }
        
        //下载文件成功，需要安装相关的app。
        if (isInstallSlient && (ret == 0)) {
            String lastAppVersionName = ftpUtils.getLastAppVersionName();
            // Plain concatenation of the download folder and the file name; no separator is
            // inserted here.
            String apkPath = FtpUtils.getFtpAppDownLoadPath() + lastAppVersionName;
            // When the archive names another package, installation is skipped with a log line;
            // either way the download result is what is returned.
            if (isSelfPackage(context, apkPath)) {
                SystemLib lib = new SystemLib(context);
                lib.installAPK(context, apkPath);
            } else {
                Log.i(TAG, "updateApp apk package mismatch, not installed:" + apkPath);
            }
        }

		return ret;
	}

	// The installer refuses an update signed by another key and an archive it cannot parse, so
	// only an archive of another package is refused here.
	private static boolean isSelfPackage(Context context, String apkPath) {
		// Flags 0 asks only for basic package fields, which is enough for the packageName
		// comparison.
		PackageInfo apk = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		return apk == null || context.getPackageName().equals(apk.packageName);
	}

	/**
	 * 设置ftp下载的路径
	 * 
	 * @param downloadPath
	 *            下载路径，必须是绝对路径,ex:"/storage/emulated/0/download"
	 */
	public static void setFtpAppDownLoadPath(String downloadPath) {
		// Delegates to a static FtpUtils setting rather than to this instance's session.
		FtpUtils.setFtpAppDownLoadPath(downloadPath);
	}

	/**
	 * 获取ftp下载app的时的路径
	 * 
	 * @return ftp下载app到本地的路径
	 */
	public static String getFtpAppDownLoadPath() {
		return FtpUtils.getFtpAppDownLoadPath();
	}
	


	/**
	 * 上传或下载中止,慎用
	 * 
	 * @return 是否中止成功
	 */
	 
	public boolean aboat() {
		boolean bResult;
		try {
			// An IOException from the helper is reported as false after its stack trace is
			// printed.
			bResult = ftpUtils.abort();
		} catch (IOException e) {
			bResult = false ;
			e.printStackTrace();
		}
		return bResult;
	}


	
	
}
