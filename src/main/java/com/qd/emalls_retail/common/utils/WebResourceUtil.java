/*
 * Stores, verifies and unpacks a downloaded web resource package kept at external storage
 * Android/data/<package>/src/<folder>/resource.zip. checkDownloadDialog prepares that file,
 * records the folder as the unzip path on AppManager and starts a download dialog; on success
 * startNewZip compares the file's MD5 with the server signature, may clear the folder's other
 * files, saves the package name, signature, version and path to shared preferences, then
 * unZipResource extracts it behind a second dialog. The caller's StateListener hears success only
 * after extraction, and failure from download, verification or extraction. isFileExists later
 * checks for the extracted index.html.
 */
package com.qd.emalls_retail.common.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.SPUtils;
import com.qd.common.security.Md5Security;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.unzip.UnZipDialogUtils;
import com.qd.emalls_retail.common.update.UpdateDialogUtils;

import java.io.File;
import java.io.IOException;

public class WebResourceUtil {

    private static final String SHARED_FILE = "SOURCE_DATA";
    private static final String DATA_PATH_PREFIX = File.separator + "sdcard" + File.separator + "Android" + File.separator + "data" + File.separator;
    private static final String SOURCE_DIR = "src";
    private static final String TAG = "WebResourceUtils";

    /**
     * 按照规则获取file所在目录的相对路径，其实本质是：
     * /sdcard/Android/data/包名
     *
     * @param context
     * @return
     */
    public static String getPackagePath(Context context) {
        // Built from the external storage root, so for package a.b it is <root>/Android/data/a.b;
        // nothing is created here.
        String path =  Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName();
        return path;
    }

    /**
     * 按照规则获取file所在目录的绝对路径，其实本质是：
     * /sdcard/Android/data/包名/src
     *
     * @param context
     * @return
     */
    private static String getPackageSourcePath(Context context) {
        String tempPath = getPackagePath(context);
        String path = tempPath + File.separator + SOURCE_DIR;
        File f = new File(path);
        // mkdirs also creates missing parents, and runs on every call, so any path derived from
        // here has its src parent in place.
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }

    /**
     * 获取资源包所在的目录，如dir为1.0.0，则返回/sdcard/Android/data/包名/src/1.0.0
     *
     * @param context
     * @param dir
     * @return
     */
    public static File getDirByName(Context context, String dir) {
        return new File(getPackageSourcePath(context), dir);
    }

    /**
     * 获取dir下的资源包文件，文件名固定为resource.zip，如dir为1.0.0，则返回/sdcard/Android/data/包名/src/1.0.0/resource.zip
     *
     * @param context
     * @param dir
     * @param Filename
     * @return
     */
    public static File getFileByName(Context context, String dir, String Filename) {
        // The file name is fixed, so the Filename argument never changes the result and every
        // version folder has one package path, e.g. folder 1.0.0 gives .../src/1.0.0/resource.zip.
        return new File(getDirByName(context, dir), "resource.zip");
    }


    /**
     * 确保目录及资源包文件存在，不存在则创建
     *
     * @param context
     * @param dir
     * @param Filename
     */
    public static void checkFileExistence(Context context, String dir, String Filename) {
        File f = getDirByName(context, dir);
        if (!f.exists()) {
            // mkdir is enough here because getDirByName has already ensured the src parent.
            f.mkdir();
        }
        File file = getFileByName(context, dir, Filename);
        if (!file.exists()) {
            try {
                // Creates an empty placeholder to serve as the download target; an IOException is
                // only printed and the caller proceeds.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 获取本地资源ZIP包的MD5校验码
     */
    public static String getLocalZipfileSign(Context context, String folderName, String zipName) {
        // Hashes resource.zip in folderName; zipName has no effect because getFileByName ignores
        // it.
        return Md5Security.CalFileMd5(getFileByName(context,folderName,zipName));
    }

    /**
     * 删除目录下除delFile以外的其他文件
     *
     * @param dir
     * @param delFile 需保留的文件
     */
    private static void deleteOtherFiles(File dir, File delFile) {
        // Expects dir to be an existing directory. Deletion is shallow: File.delete removes files
        // and empty directories and returns false for a non-empty directory, so extracted
        // subfolders with content remain.
        for (File f : dir.listFiles()) {
            try {
                String path1 = delFile.getAbsolutePath();
                String path2 = f.getAbsolutePath();
                // Absolute path strings are compared, so only the exact kept file survives.
                if (!path1.equals(path2)) {
                    LogUtils.logd("删除" + f.getAbsolutePath());
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 检测文件是否存在（判断）
     *
     * @param context
     * @return
     */
    public static boolean isFileExists(Context context) {
        try {
            // Extraction is judged complete by index.html in the unzip path held by AppManager;
            // any exception is treated as not present.
            File destinationDir = new File(AppManager.getInstance(context).getZipUnPath()+ File.separator +"index.html");
            if(!destinationDir.exists()){
                return false;
            }
            return true;
        }catch (Exception e){
           return false;
        }
    }

    /**
     * 检测下载ZIP包更新弹窗（抽取方法）
     *
     * @param context
     * @param downloadUrl
     * @param signatureServer
     * @param serverZipVer
     * @param statusListener
     */
    public static void checkDownloadDialog(final Context context, final String folderName, final String newZipName, String downloadUrl, final String signatureServer, final int serverZipVer, final UpdateDialogUtils.StateListener statusListener) {

        //获取上一版本的zip包的名称
        final String currentZipName = SPUtils.getSharedStringData(context, "zipName");
        // currentZipName is read before startNewZip overwrites the zipName preference, and later
        // decides whether old files are purged.
        LogUtils.logd("上一版本ZIP包名称:"+currentZipName);
        LogUtils.logd("新ZIP包名称:"+newZipName);
        //根据新的ZIP包名称获取新的ZIP文件的路径
        WebResourceUtil.checkFileExistence(context, folderName, newZipName);
        final File zipFile = WebResourceUtil.getFileByName(context, folderName, newZipName);
        //根据新的ZIP包名称创建路径
        final File tempFile = WebResourceUtil.getDirByName(context, folderName);

        //设置解压路径
        AppManager.getInstance(context).setZipUnPath(tempFile.getAbsolutePath());

        //新包下载弹窗
        final UpdateDialogUtils updateDiaLogUtils = new UpdateDialogUtils(context);
        updateDiaLogUtils.setMessage(context.getResources().getString(R.string.updating_package));
        // The placeholder made by checkFileExistence is passed as the download target; the unzip
        // path was stored on AppManager first because startNewZip reads it from there after the
        // download.
        updateDiaLogUtils.setParams(downloadUrl, zipFile.getAbsolutePath());

        // Download success does not reach statusListener directly: it goes through verification
        // and extraction in startNewZip, while a download failure is forwarded as is.
        updateDiaLogUtils.setStateListener(new UpdateDialogUtils.StateListener() {
            @Override
            public void onSucess() {
                updateDiaLogUtils.dismiss();
                LogUtils.logd("新资源包下载成功,开始校验..");
                final String zipPath = zipFile.getAbsolutePath();
                startNewZip(context, folderName, newZipName, currentZipName, signatureServer, serverZipVer, zipPath, statusListener);
            }

            @Override
            public void onFailure(String msg) {
                LogUtils.logd("下载新资源包失败："+msg);
                updateDiaLogUtils.dismiss();
                statusListener.onFailure(msg);
            }
        });

        // Not cancelable, so the dialog stays until the download listener dismisses it.
        updateDiaLogUtils.setCancelable(false);
        updateDiaLogUtils.show(false);

    }

    /**
     * 校验，并删除（抽取方法）
     *
     * @param context
     * @param signatureServer
     * @param serverZipVer
     * @param zipPath
     * @param statusListener
     */
    public static void startNewZip(final Context context, final String folderName, final String newZipName, String currentZipName, String signatureServer, int serverZipVer, String zipPath, final UpdateDialogUtils.StateListener statusListener) {

        LogUtils.logd("新资源包下载成功,开始校验..");
        // MD5 hex strings are compared ignoring case; on mismatch nothing is saved, so the
        // previous zipName, signature and version stay in preferences.
        if (!WebResourceUtil.getLocalZipfileSign(context, folderName, newZipName).equalsIgnoreCase(signatureServer)) {
            LogUtils.logd("新资源包校验未通过");
            statusListener.onFailure(context.getResources().getString(R.string.resource_verify_error));
            return;
        }
        LogUtils.logd("新资源包校验通过");

        //校验通过，删除目录下新ZIP包以外的其他文件
        if (!TextUtils.isEmpty(currentZipName)) {
            // Runs only when an earlier package name was recorded, so a first install deletes
            // nothing; the new resource.zip is kept and earlier extracted files in the same folder
            // are removed.
            try {
                WebResourceUtil.deleteOtherFiles(getDirByName(context, folderName), WebResourceUtil.getFileByName(context, folderName, newZipName));
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logd("删除zip失败");
            }

        }
        // Saved only after verification; the zipName value is what checkDownloadDialog reads as
        // the previous package next time.
        SPUtils.setSharedStringData(context, "zipSignature", signatureServer);
        SPUtils.setSharedStringData(context, "zipName", newZipName);
        SPUtils.setSharedIntData(context, "localZipVer", serverZipVer);
        SPUtils.setSharedStringData(context, "ZipPath", zipPath);
        //ZIP包路径
        AppManager.getInstance(context).setZipPath(zipPath);
        // The unzip path comes from AppManager, so calling this method directly needs an earlier
        // setZipUnPath, as checkDownloadDialog does.
        unZipResource(context,AppManager.getInstance(context).getZipPath(),AppManager.getInstance(context).getZipUnPath(),statusListener);

    }

    /**
     * 解压（抽取方法）
     * @param context
     * @param zipPath
     * @param unZipPath
     * @param downloadListener
     */
    public static void unZipResource(final Context context, String zipPath, String unZipPath, final UpdateDialogUtils.StateListener downloadListener) {

        // If either path is empty, no dialog is shown and the listener is never called.
        if (!TextUtils.isEmpty(zipPath) && !TextUtils.isEmpty(unZipPath)) {
            //解压弹窗
            final UnZipDialogUtils dialogUtils = new UnZipDialogUtils(context);
            dialogUtils.setMessage(context.getResources().getString(R.string.decompressing));
            dialogUtils.setParams(zipPath, unZipPath);
            dialogUtils.setStateListener(new UnZipDialogUtils.StateListener() {
                @Override
                public void onSuccess() {
                    LogUtils.logd("资源包解压完成..");
                    dialogUtils.dismiss();
                    // Only here does the whole download-verify-extract sequence report success.
                    downloadListener.onSucess();

                }

                @Override
                public void onFailure(String message) {
                    dialogUtils.dismiss();
                    downloadListener.onFailure(message);
                }
            });
            dialogUtils.setCancelable(false);
            dialogUtils.show(false);

        }

    }

}
