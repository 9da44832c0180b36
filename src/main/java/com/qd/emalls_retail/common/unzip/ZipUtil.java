/*
 * Extracts a zip archive asynchronously with zip4j and reports progress to an Android Handler.
 * unZipFileWithProgress first validates the archive and applies a fixed password if zip4j reports
 * it as encrypted. It then starts a polling thread and has zip4j extract in its own background
 * thread. The poller samples the ProgressMonitor every 50 ms and posts CompressStatus messages.
 * Whichever way the poller ends, it deletes the source zip when isDeleteZip is true.
 */
package com.qd.emalls_retail.common.unzip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qd.common.commonutils.ResourceUtil;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

/**
 * @描述: 压缩工具类解压用
 */
public class ZipUtil {
    private static final String password = "<ZIP_PASSWORD>";


    /**
     * 解压
     *
     * @param srcZipPath  zip源文件路径  E:\\test\\ab.zip
     * @param destPath    解压之后zip文件路径 E:\\test\\
     * @param handler     UI更新handler(为null则表示不更新UI)
     * @param isDeleteZip 是否需要删除源zip文件（true：删除，false:不删除）
     * @throws ZipException zip异常
     */
    public static void unZipFileWithProgress(String srcZipPath, String destPath,
                                             final Handler handler,
                                             final boolean isDeleteZip)
            throws ZipException {
        final File zipFile = new File(srcZipPath);
        if (zipFile.isDirectory()) {
            if (!zipFile.exists()) {
                zipFile.mkdirs();
            }
        }
        final ZipFile zFile = new ZipFile(zipFile);
        // A file that zip4j does not accept as a zip fails here with a ZipException before any
        // thread starts, so the caller sees the error synchronously.
        if (!zFile.isValidZipFile()) {
            throw new ZipException("exception!");
        }

        // The password is set only for encrypted archives; unencrypted ones extract without it.
        if (zFile.isEncrypted()) {
            zFile.setPassword(password.toCharArray()); // 设置解压密码
        }
        // 得到 progressMonitor 实例，利用它获取当前解压进度
        final ProgressMonitor progressMonitor = zFile.getProgressMonitor();
        // The poller is started before extractAll, and both calls return immediately, so the
        // method does not wait for extraction to finish.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // With a null handler the loop is skipped, and the thread goes straight to
                    // finally.
                    if (handler != null) {
                        while (true) {
                            // Sleeping at the top of each pass caps the handler at about 20
                            // messages per second.
                            Thread.sleep(50);
                            // READY means zip4j is not busy. Together with percent >= 100 below,
                            // it marks the end of extraction.
                            boolean finished = progressMonitor.getState() == ProgressMonitor.State.READY;
                            int percent = progressMonitor.getPercentDone();
                            Bundle bundle = new Bundle();
                            bundle.putInt(CompressStatus.PERCENT, percent);
                            Message message = new Message();
                            // zip4j 解压失败（密码错误、条目损坏）时按出错结束；最后一个条目出错时进度也到 100
                            if (progressMonitor.getResult() == ProgressMonitor.Result.ERROR) {
                                // The error result is raised as an InterruptedException so it
                                // shares the catch block that posts ERROR. Its message becomes the
                                // listener's errorMsg.
                                throw new InterruptedException(ResourceUtil.getStringById("resource_unzip_error"));
                            }
                            // Reaching 100 once zip4j has finished is the normal way out of the
                            // loop; it sends COMPLETED with the final percent.
                            if (percent >= 100 && finished) {
                                message.what = CompressStatus.COMPLETED;
                                message.setData(bundle);
                                handler.sendMessage(message);
                                break;
                            }
                            // Any unfinished sample is posted as HANDLING and the loop samples
                            // again; for example, 37% while zip4j is busy.
                            message.what = CompressStatus.HANDLING;
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    }
                } catch (InterruptedException e) {
                    // This block also runs if the sleep itself is interrupted; the error text is
                    // then the interruption's own message.
                    Bundle bundle = new Bundle();
                    bundle.putString(CompressStatus.ERROR_COM, e.getMessage());
                    Message message = new Message();
                    message.what = CompressStatus.ERROR;
                    message.setData(bundle);
                    handler.sendMessage(message);
                    e.printStackTrace();
                } finally {
                    // Runs on every exit from the poller. In the null-handler case, that is right
                    // after the thread starts.
                    if (isDeleteZip) {
                        zipFile.delete();
                    }
                }
            }
        }).start();
        // 开始解压
        zFile.setRunInThread(true);
        // Because run-in-thread is set, extractAll returns at once while zip4j updates the monitor
        // that the poller reads.
        zFile.extractAll(destPath);
    }

}
