/*
 * Builds the path of the app's resource folder on shared external storage and checks whether that
 * storage is mounted.
 */
package com.qd.emalls_retail.common.utils;

import android.content.Context;
import android.os.Environment;

import com.qd.emalls_retail.BuildConfig;

import java.io.File;

/**
 * @描述: 应用文件目录
 */
public class FileUtils {

    /**
     * 应用资源目录（与 WebResourceUtil 的 src 目录相同），以分隔符结尾
     */
    public static String getAppDir() {
        // Gives <external root>/Android/data/<application id>/src/ with a trailing separator, so
        // file names can be appended directly.
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data"
                + File.separator + BuildConfig.APPLICATION_ID + File.separator + "src" + File.separator;
    }

    public static boolean hasSDCard(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
