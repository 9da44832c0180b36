/*
 * Supports app self-update. It reads installed version codes and names through PackageManager,
 * compares them with a server code, builds APK paths under FileUtils.getAppDir, runs a download
 * behind an UpdateDialogUtils dialog and hands the finished file to the system installer. Each
 * downloadApk overload builds its own dialog, sets its URL and target file, and wires a
 * StateListener that first dismisses the dialog. That listener then either forwards the result to
 * the caller's listener or falls back to installing or to an error dialog. Version reads never
 * throw for a missing package; they fall back to code 1.
 */
package com.qd.emalls_retail.common.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;

import com.qd.common.security.Md5Security;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.dialog.BaseDialog;
import com.qd.emalls_retail.common.dialog.TextDialog;
import com.qd.emalls_retail.common.utils.FileUtils;
import com.qd.emalls_retail.common.utils.WebResourceUtil;

import java.io.File;
import java.io.IOException;

public class UpdateUtils {

	/**
	 * Check whether the specific application has been installed.
	 * 
	 * @param context
	 * @param uri
	 *            (like com.android.packageinstaller)
	 * @return
	 */
	public static boolean isApplicationInstalled(Context context, String uri) {
		// An empty or null package name gives false before the context is checked.
		if (TextUtils.isEmpty(uri)) {
			return false;
		}
		if (context == null) {
			throw new IllegalArgumentException("context may not be null.");
		}
		PackageManager pm = context.getPackageManager();
		try {
			// Flags 0: only whether the package is known matters, and NameNotFoundException means
			// it is not installed.
			pm.getPackageInfo(uri, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Get the version code of current application.
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info.versionCode;
	}

	/**
	 * Get the version code of specific application.
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static int getVersionCode(Context context, String packageName) {
		PackageInfo info = getPackageInfo(context, packageName);
		return info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info.versionName;
	}

	/**
	 * Has new version for current application.
	 * 
	 * @param context
	 * @param serverVersionCode
	 * @return
	 */
	public static boolean hasNewVersion(Context context, int serverVersionCode) {
		if (context == null) {
			throw new IllegalArgumentException("context may not be null.");
		}
		try {
			int localVersionCode = getVersionCode(context);
			// 如果本地版本比服务器上旧，说明有新版本
			if(localVersionCode < serverVersionCode)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// False when the local code is equal or newer, or when reading it throws.
		return false;
	}

	/**
	 * Has new version for target application.
	 * 
	 * @param context
	 * @param packageName
	 * @param serverVersionCode
	 * @return
	 */
	public static boolean hasNewVersion(Context context, String packageName, int serverVersionCode) {
		if (context == null) {
			throw new IllegalArgumentException("context may not be null.");
		}
		try {
			int localVersionCode = getVersionCode(context, packageName);
			// 如果本地版本比服务器上旧，说明有新版本
			if(localVersionCode < serverVersionCode)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package reads as versionCode 1 and "1.0". For a package that is not
			// installed and a server code of 5, hasNewVersion gives 1 < 5, so true.
			info = new PackageInfo();
			info.versionCode = 1;
			info.versionName = "1.0";
		}
		return info;
	}

	private static PackageInfo getPackageInfo(Context context, String packageName) {
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			info = new PackageInfo();
			info.versionCode = 1;
			info.versionName = "1.0";
		}
		return info;
	}
	
	/**
	 * 获得APK文件路径
	 * @return
	 */
	public static String getApkFilePath(String fileName) {
		// Joins the app directory and the name with a slash.
		return FileUtils.getAppDir() + "/" + fileName;
	}
	
	/**
	 * 获得APK文件路径
	 * @return
	 */
	public static String getApkFilePath() {
		return FileUtils.getAppDir() + "update.apk";
	}

	public static boolean hasSDCard(Context context){
		return FileUtils.hasSDCard(context);
	}

	public static  void  downloadApk(Context context,String dwurl,String fileName) {
		// With no listener, success installs the APK and failure shows an error dialog unless the
		// user cancelled.
		downloadApk(context,dwurl,fileName,null);
	}

	public static  void  downloadApk(final Context context,String dwurl,final String fileName,final UpdateDialogUtils.StateListener stateListener) {
		final UpdateDialogUtils utils = new UpdateDialogUtils(context);
		utils.setMessage(context.getResources().getString(R.string.downloading));
		utils.setParams(dwurl, UpdateUtils.getApkFilePath(fileName));
		utils.setStateListener(new UpdateDialogUtils.StateListener() {

			@Override
			public void onSucess() {
				utils.dismiss();
				if (stateListener != null) {
					stateListener.onSucess();
				} else {
					// Installs from getApkFilePath(fileName), the same path the download wrote to.
					UpdateUtils.startInstall(context, fileName);
				}
			}

			@Override
			public void onFailure(String msg) {
				utils.dismiss();
				if (stateListener != null) {
					stateListener.onFailure(msg);
				} else if (!utils.isCancelled()) {
					UpdateUtils.showErrorDialog(context,context.getResources().getString(R.string.download_fail));
				}
			}
		});
		utils.setCancelable(false);// 点击屏幕任意区域不可取消
		utils.setNegativeButton(R.string.cancel, new BaseDialog.ButtonClickListener() {

			@Override
			public void onButtonClick(int which, View v) {
				// Runs after the dialog's own wrapper has set the cancel flag and stopped the
				// thread.
				utils.dismiss();
			}
		});
		utils.show();
	}

	public static  void  downloadApk(final Context context,String dwurl,final String dirName,final String fileName, final UpdateDialogUtils.StateListener stateListener) {
		// The File returned for dirName is itself the download target.
		final File outFile = WebResourceUtil.getDirByName(context, dirName);
		final UpdateDialogUtils utils = new UpdateDialogUtils(context);
		utils.setMessage(context.getResources().getString(R.string.downloading));
		utils.setParams(dwurl, outFile.getAbsolutePath());
		utils.setStateListener(new UpdateDialogUtils.StateListener() {

			@Override
			public void onSucess() {
				utils.dismiss();
				// This overload never starts an install; success only reaches the caller's
				// listener.
				if (stateListener != null) {
					stateListener.onSucess();
				}
			}

			@Override
			public void onFailure(String msg) {
				utils.dismiss();
				if (stateListener != null) {
					stateListener.onFailure(msg);
				} else {
					// Here the error dialog shows whenever no listener is given, without an
					// isCancelled check.
					UpdateUtils.showErrorDialog(context,context.getResources().getString(R.string.download_fail));
				}
			}
		});
		utils.setCancelable(false);// 点击屏幕任意区域不可取消
		utils.setNegativeButton(R.string.cancel, new BaseDialog.ButtonClickListener() {

			@Override
			public void onButtonClick(int which, View v) {
				utils.dismiss();
			}
		});
		utils.show();
	}
	/**
	 * 获得本地APK文件签名
	 * @param context
	 * @param dirName
	 * @return
	 */
	public static String getLocalApkFileSign(Context context, String dirName){
		//获得本地apk文件
		File pluginFile = WebResourceUtil.getDirByName(context, dirName);
		//计算本地apk文件的签名
		String localApkFileSign = Md5Security.CalFileMd5(pluginFile);
		// MD5 of the file that getDirByName returns for dirName, the same file the five-argument
		// downloadApk writes.
		return localApkFileSign;
	}

	/**
	 * 获得APK文件路径
	 * @return
	 */
	public static String getApkSourcePath(String fileName) {
		String path = getApkFilePath(fileName);
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return path;
	}
	
	/**
	 * 获得APK文件路径
	 * @return
	 */
	public static String getApkSourcePath() {
		String path = getApkFilePath();
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return path;
	}

	public static void startInstall(Context context, String fileName){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String packageName = context.getPackageName();
		File file = new File(getApkFilePath(fileName));

		//判断是否是AndroidN以及更高的版本
		if (Build.VERSION.SDK_INT >= 24) {
			Uri contentUri = FileProvider.getUriForFile(context, packageName + ".provider", file);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			context.startActivity(intent);
		}	else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + UpdateUtils.getApkFilePath(fileName)),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
    }

    public static void setPermission(String filePath){
        // Gives the file mode 755 through a shell chmod. exec does not wait for it to finish, and
        // only an IOException from starting it is caught.
        String command="chmod 755" + " " + filePath;
        Runtime runtime=Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void showErrorDialog(Context context, String msg){
        // Single-button text dialog showing msg.
        TextDialog.createDialog(context)
                .setMessage(msg)
                .setPositiveButton(null)
                .show();
    }
}
