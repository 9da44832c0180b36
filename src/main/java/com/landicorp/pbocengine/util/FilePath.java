/*
 * Builds paths under the pbocengine directory on external storage and creates that directory on
 * demand; CardBinManager finds cardbin.dat through the parent of the log path.
 */
package com.landicorp.pbocengine.util;

import android.os.Environment;

import java.io.File;

/**
 * 引擎文件路径
 */
public final class FilePath {
    private FilePath() {
    }

    /** 引擎工作目录（外部存储下的 pbocengine），不存在时创建 */
    private static File getEngineDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "pbocengine");
        if (!dir.isDirectory()) {
            // The path is returned whether or not mkdirs succeeds.
            dir.mkdirs();
        }
        return dir;
    }

    /** EMV 内核日志文件 */
    public static String getEMVLogPath() {
        return new File(getEngineDir(), "emv_kernel.log").getAbsolutePath();
    }
}
