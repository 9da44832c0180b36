/*
 * Wraps an Android Context with helpers for running commands, installing, launching and
 * uninstalling packages, rebooting, capturing the screen and setting orientation. Command output
 * is read line by line from Runtime.exec and written either to an appended file (execCmd2File) or
 * to a returned string (execString). Both readers share the static isProcessDoing flag, which
 * destroyCmdExc clears from another thread to cancel. The constructor stores a static Context that
 * the instance methods depend on, so it must run before them. Install and reboot run locally when
 * AndComLib reports system permission, and otherwise go through the ServiceConfig service.
 */
package com.landicorp.system;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;

import com.landicorp.aidl_do.ServiceConfig;
import com.landicorp.config.AndComLib;
import com.landicorp.poslog.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 系统资源功能类，提供获取APP更新版本号，获取APP方法列表，设置设备LCD显示方向，支持静默安装（需系统权限）
 * ，支持执行Shell命令，支持重启设备，支持截取状态栏以下屏幕截图，支持启动并安装Apk，支持卸载Apk
 * 
 * @package com.landicorp.system
 * 
 */
public class SystemLib {
	/**
	 * Static, so every instance shares the Context passed to the most recent constructor;
	 * launchApp, uninstallApk, takeScreenShot and reboot_system all use it, and takeScreenShot
	 * casts it to Activity.
	 */
	private static Context context;
	private static final String TAG = "landi_tag_andcomlib_systemLib";
	/**
	 * Each of execCmd2File and execString sets this true before reading, so an earlier cancel
	 * never stops a new run; being volatile, a clear made by destroyCmdExc on another thread is
	 * seen by the running loop at its next line.
	 */
	private static volatile boolean isProcessDoing;

	public SystemLib(Context context) {
		SystemLib.context = context;
	}

	/**
	 * A new SimpleDateFormat is built per call because instances of that class are not thread-safe
	 * to share; the pattern yields date, time and three millisecond digits.
	 */
	public static String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String hms = sdf.format(new Date(System.currentTimeMillis()));
		return hms;
	}

	public static String getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String hms = sdf.format(new Date(System.currentTimeMillis()));
		return hms;
	}

	/** 获取Apk更新版本号
	 * @param context 环境上下文
	 * @return Apk版本号
	 */
	public static String getAppVersion(Context context) {
		// Any failure, such as the package lookup throwing, yields the literal "no version"
		// instead of an exception.
		String verName="";
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			verName = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			verName = "no version";
		}
		return verName;
	}

	/**
	 * @param cls 类文件
	 * @return class方法列表
	 */
	public static String getAllMethodInform(Class cls) {
		// getMethods returns public methods including inherited ones, so each overload appears
		// once per signature, each followed by CRLF; a null cls throws inside the try and returns
		// "".
		StringBuffer sb = new StringBuffer("");
		try {
			Method[] methods = cls.getMethods();
			for (int i = 0; i < methods.length; i++) {
				sb.append(methods[i].getName() + "\r\n");
				Log.e("method name", methods[i].getName());
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Only clears the flag; the reading loop then destroys the process and drains what remains
	 * without storing it.
	 */
	public static void destroyCmdExc() {
		isProcessDoing = false;
	}

	/**
	 * Close errors are printed only, so cleanup in finally blocks never replaces the method's
	 * result.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 执行cmd命令，命令结果写入指定文件，若文件不存在则新建
	 * @param cmd 命令
	 * @param file 指定文件
	 * @return true 执行成功；false 失败
	 */
	public static boolean execCmd2File(String cmd, File file) {
		Log.i(TAG, "cmd :" + cmd);
		// Missing parent directories and the file are created first; any failure returns false
		// before the command is run.
		if (!file.exists()) {
			// The path must name a parent directory, since a bare file name makes getParent return
			// null here.
			File file2 = new File(file.getParent());
			try {
				if (!file2.exists()) {
					if (!file2.mkdirs()) {
						Log.i(TAG,
								"mkdir " + file2.getAbsolutePath() + " fail!!!");
						return false;
					}
				}
				if (!file.createNewFile()) {
					Log.i(TAG,
							"createNewFile " + file.getAbsolutePath()
									+ " fail!!!");
					return false;
				}

			} catch (IOException e1) {
				e1.printStackTrace();
				Log.v(TAG, "Fail to create " + file.getName());
				return false;
			}
		}
		if (!file.canWrite()) {
			Log.v(TAG, "Fail to write " + file.getName());
			return false;
		}
		FileWriter fileWriter = null;
		BufferedReader bufferedReader = null;
		try {
			isProcessDoing = true;
			// Opened in append mode, so repeated runs accumulate output in the same file.
			fileWriter = new FileWriter(file, true);
			// Runtime.exec(String) splits on whitespace without a shell, so pipes and redirection
			// are not interpreted; only standard output is read, standard error never reaches the
			// file.
			Process process = Runtime.getRuntime().exec(cmd);
			String inStr;
			bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			while ((inStr = bufferedReader.readLine()) != null) {
				if (!isProcessDoing) {
					// 已取消：结束进程，剩余输出只读取不写入
					process.destroy();
					continue;
				}
				Log.i(TAG, "output:" + inStr + "\n");
				fileWriter.write(inStr + "\n");
			}
			// These streams are closed again in finally; a second close has no effect, so cleanup
			// also covers the exception path.
			bufferedReader.close();
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			// A command that cannot be started lands here and returns false, leaving the file
			// possibly created but empty.
			e.printStackTrace();
			Log.v(TAG, "Error in writing " + file.getName());
			return false;
		} finally {
			closeQuietly(bufferedReader);
			closeQuietly(fileWriter);
		}
		return true;
	}

	/**
	 * 判断是否Landi设备
	 */
	public static boolean checkLandiDevice() {
		boolean result = false;
		String brand = ProductInfo.getBrand();
		String manufacturer = ProductInfo.getManufacturer();
		Log.i(TAG, "checkLandiDevice:" + brand);
		// Either value matching, case-insensitively, as a substring is enough.
		if (brand.toLowerCase().contains("landi")
				|| manufacturer.toLowerCase().contains("landi")) {
			result = true;
		}
		Log.i(TAG, "checkLandiDevice:" + result);
		return result;
	}

	/**
	 * 根据屏幕宽高自动设置显示方向
	 */
	public static void autoSetViewDisplay(Context context) {
		// Equal height and width choose landscape; the context must be an Activity or the cast
		// throws.
		if (ProductInfo.getSrcHeight(context) > ProductInfo
				.getSrcWidth(context)) {
			((Activity) context)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			((Activity) context)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/** 执行shell命令
	 * @param cmd
	 */
	public static void execVoid(String cmd) {
		Log.i(TAG, "exc cmd:" + cmd);
		try {
			// The process is neither waited on nor read, so this returns at once and ignores the
			// command's result.
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	/** 启动Apk
	 * @param pack 包名
	 * @param cls 类名
	 */
	public void launchApp(String pack, String cls) {
		Intent intent = new Intent();
		ComponentName cn = new ComponentName(pack, cls);
		intent.setComponent(cn);
		Log.i(TAG, "launch app " + pack);
		context.startActivity(intent);
	}

	private boolean salientInstallApk_system(String filePathName) {
		boolean result = false;
		try {
			// Commands go to the su shell's standard input; closing it ends the input, so the
			// shell runs the last line and exits.
			Process process = Runtime.getRuntime().exec("su"); // 切换到root帐号
			OutputStream os = process.getOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeBytes("chmod 777 " + filePathName + "\n");
			dos.writeBytes("LD_LIBRARY_PATH=/vendor/lib:/system/lib "
					+ "pm install -r " + filePathName);
			dos.flush();
			dos.close();
			os.close();
			// Blocks until the shell exits; its exit status is that of pm install, and only 0
			// counts as success.
			if (process.waitFor() == 0) {
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 静默安装Apk，需要系统（有权）限设备方能使用
	 * 
	 * @param filePathName
	 *            文件路径名
	 * @return true 安装成功；false 失败
	 */
	public boolean salientInstallApk(String filePathName) {
		Log.i(TAG, "salientInstallApk...");
		if (AndComLib.isSystemPermission()) {
			// The system path reports the real install result, while the service path below always
			// returns true.
			return salientInstallApk_system(filePathName);
		} else {
			ServiceConfig.getServiceDo()
					.salientInstallApk_aidl(filePathName);
		}
		return true;
	}

	/**
	 * 截取状态栏以下的屏幕图像
	 * 
	 * @return 除状态外界面bitmap
	 */
	public Bitmap takeScreenShot() {
		// Crops off the top band whose height is the visible frame's top; for a 720x1280 display
		// with frame.top 50 this yields a 720x1230 bitmap starting at y 50.
		View view = ((Activity) context).getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		System.out.println(statusBarHeight);
		int width = ((Activity) context).getWindowManager().getDefaultDisplay()
				.getWidth();
		int height = ((Activity) context).getWindowManager()
				.getDefaultDisplay().getHeight();
		Bitmap b = Bitmap.createBitmap(bitmap, 0, statusBarHeight, width,
				height - statusBarHeight);
		// The crop is created before the cache is freed, so b stays usable.
		view.destroyDrawingCache();
		return b;
	}

	/**
	 * strFileName is the directory and name the file inside it; PNG is lossless, so the quality
	 * value 90 has no effect; errors are only printed.
	 */
	public void savePic(Bitmap b, String strFileName,String name) {
		File dir=new File(strFileName);
		if(!dir.exists())
		{
			// Creates the directory and any missing parents.
			dir.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(strFileName+ File.separator + name);
			b.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public String execString(String cmd) {
		// The result always starts with "\n" and is only "\n" when exec fails; output lines "a"
		// and "b" give "\na\r\nb\r\n".
		String msg = "\n";
		Process mProcess = null;
		try {
			// Set before the process starts, as in execCmd2File; destroyCmdExc clears it to cancel.
			isProcessDoing = true;
			mProcess = Runtime.getRuntime().exec(cmd);
		} catch (IOException e1) {
			e1.printStackTrace();
			return msg;
		}
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(
						mProcess != null ? mProcess.getInputStream() : null));
		String inStr;
		try {
			while ((inStr = bufferedReader.readLine()) != null) {
				// Lines are kept only while isProcessDoing is true. After a cancel the stream is
				// still drained to EOF.
				if (!isProcessDoing) {
					if (mProcess != null) {
						mProcess.destroy();
					}
					continue;
				}
				msg += inStr + "\r\n";
				Log.i(TAG, "Msg:" + inStr);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(bufferedReader);
			// mProcess is non-null here because exec either returned it or the method already
			// returned.
			mProcess.destroy();
		}
		return msg;
	}

	/*
	 * 使系统重启，需系统权限
	 */
	public boolean reboot() {
		Log.i(TAG, "reboot...");
		// Returns true on both branches, whatever the outcome of the reboot.
		if (AndComLib.isSystemPermission())
			reboot_system();
		else
			ServiceConfig.getServiceDo().reboot_aidl();
		return true;
	}

	private void reboot_system() {
		PowerManager manager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// PowerManager.reboot needs the reboot permission; the string is passed as the reboot
		// reason.
		manager.reboot("readCharacteristicNotification");
	}

	/**
	 * Takes the first ps line containing pkname as a substring and copies 6 bytes from byte offset
	 * 10 as the pid, so column padding can remain in the result; no match, or a line shorter than
	 * 16 bytes, leaves null.
	 */
	private String getPid(String pkname) {
		String pid = null;
		try {
			String line;
			Process p = Runtime.getRuntime().exec("ps");
			BufferedReader in = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			while ((line = in.readLine()) != null) {
				Log.i(TAG, "PS:" + line);
				if (line.contains(pkname)) {
					byte[] b = new byte[6];
					byte[] a = line.getBytes();
					System.arraycopy(a, 10, b, 0, 6);
					pid = new String(b);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, pkname + " PID :" + pid);
		return pid;
	}

	/**
	 * 卸载Apk 
	 * @param packName 包名 
	 */
	public void uninstallApk(String packName) {
		Uri packageURI = Uri.parse("package:" + packName);
		// The package URI with ACTION_DELETE hands the removal to the system uninstaller screen.
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		context.startActivity(uninstallIntent);

	}

	/** 安装Apk
	 * @param context 环境
	 * @param filePath 路径名
	 */
	public void installAPK(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The authority is the package name plus ".provider", so a FileProvider with that
		// authority must cover filePath; the read grant lets the installer open the URI, and
		// NEW_TASK permits a non-Activity context.
		intent.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(context,
				context.getPackageName() + ".provider", new File(filePath)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

}
