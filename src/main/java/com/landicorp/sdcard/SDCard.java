/*
 * Reports external storage mount state, path, and total and free size through Environment and
 * StatFs. The path and block queries check the mount state first and yield null or 0 when storage
 * is not mounted; the secondary path comes straight from an environment variable.
 */
package com.landicorp.sdcard;

import android.os.Environment;
import android.os.StatFs;

import com.landicorp.poslog.Log;

import java.io.File;

/**
 * SDCard:获取SD 卡信息的帮助类
 */
public class SDCard {

    private final static String TAG = "landi_tag_andcomlib_SDCard";

    /**
     * 是否有SD卡
     */
    public boolean isSDCardMount() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取SD卡路径
     *
     * @return 路径
     */
    public String getSDCardPath() {
        String path = null;
        if (isSDCardMount()) {
            // The path ends with the separator so callers can append names directly.
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            Log.i(TAG, "SDCard path:" + path);
        }
        return path;
    }

    private long getBlockSize() {
        if (isSDCardMount()) {
            // StatFs is built anew on each call, so the figures reflect the moment of the call.
            StatFs stat = new StatFs(getSDCardPath());
            return stat.getBlockSize();
        }
        return 0;

    }

    private long getTotalBlock() {
        if (isSDCardMount()) {
            StatFs stat = new StatFs(getSDCardPath());
            return stat.getBlockCount();
        }
        return 0;

    }

    private long getAvailableBlocks() {
        if (isSDCardMount()) {
            StatFs stat = new StatFs(getSDCardPath());
            return stat.getAvailableBlocks();
        }
        return 0;

    }

    /**
     * 获取SD卡总大小 单位 M
     */
    public long getTotalSize() {
        // Result is in whole mebibytes, truncated: 1,000,000 blocks of 4096 bytes give
        // 4,096,000,000 / 1,048,576 = 3906.
        return getTotalBlock() * getBlockSize() / 1024 / 1024;
    }

    /**
     * 获取SD卡可用大小 单位 M
     */
    public long getAvailableSize() {
        return getBlockSize() * getAvailableBlocks() / 1024 / 1024;
    }

    /**
     * 获取外置SD卡路径
     * 
     * @return 环境变量 SECONDARY_STORAGE 的值，未设置时为空
     */
    public String getOutSDCardPath() {
        // No mount check is made here, unlike the other queries.
        return System.getenv("SECONDARY_STORAGE");
    }

}
