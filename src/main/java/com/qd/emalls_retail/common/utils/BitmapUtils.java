/*
 * Saves images to the device gallery from a base64 string, from one URL or from several URLs. Each
 * public method runs its work as a Runnable on a ThreadPoolHelp executor, decodes a Bitmap and
 * writes it as a JPEG into the "saveImg" directory from WebResourceUtil. It then inserts the file
 * into MediaStore and sends a media-scan broadcast. SaveImgListener callbacks are made on that
 * worker thread, so a listener that touches views must switch to the main thread itself.
 */
package com.qd.emalls_retail.common.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.luoxudong.app.threadpool.ThreadPoolHelp;
import com.qd.emalls_retail.common.listener.SaveImgListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapUtils {

    /**
     * base64字符串转化成图片并保存到相册
     *
     * @param imgBase64
     */
    public static void base64ToPicture(Context context, String imgBase64, SaveImgListener listener) {
        // Bad base64 makes Base64.decode throw. Undecodable bytes make decodeByteArray return
        // null, so compress throws a NullPointerException inside saveImageToGallery. Both errors
        // land in the catch here and produce onFail.
        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Base64解码
                    byte[] decode = Base64.decode(imgBase64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                    saveImageToGallery(context, bitmap, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFail();
                }
            }
        });
    }

    /**
     * 传递过来图片的路径，然后进行的保存，背景的一个线程中的操作。
     *
     * @param context
     * @param netUrl
     */
    public static void saveImage(final Context context, String netUrl, SaveImgListener listener) {
        // A malformed URL fails before any connection is made and returns right after onFail.
        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL(netUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    listener.onFail();
                    return;
                }
                HttpURLConnection conn = null;
                InputStream is = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    is = conn.getInputStream();
                    // decodeStream returns null for data that is not an image; the resulting
                    // exception in saveImageToGallery is caught below and reported as onFail.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    saveImageToGallery(context, bitmap, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFail();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * 保存传递过来的图片list URL数据列表
     *
     * @param context     保存图片的上下文信息
     * @param bitmapUrl   图片网络路径
     * @param saveCallBack 保存结果的回调函数
     */
    public static void saveImages(Context context, String[] bitmapUrl, SaveImgListener saveCallBack) {

        // All URLs are handled one after another in a single task. Any exception stops the loop
        // and reports onFail, while images saved earlier stay in the gallery. An empty array
        // reports onSuccess without saving anything.
        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    // 若干张图片的数组；
                    for (String aBitmapUrl : bitmapUrl) {
                        HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(aBitmapUrl).openConnection();
                        httpUrlConnection.setDoInput(true);
                        httpUrlConnection.connect();
                        InputStream inputStream = httpUrlConnection.getInputStream();
                        Bitmap bitmap;
                        // The stream and connection are closed right after decoding, before any
                        // file work starts.
                        try {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        } finally {
                            inputStream.close();
                            httpUrlConnection.disconnect();
                        }
                        // 保存路径
                        File dirByName = WebResourceUtil.getDirByName(context, "saveImg");
                        if (!dirByName.exists()) {
                            dirByName.mkdir();
                        }
                        // 保存文件
                        String fileName = System.currentTimeMillis() + ".jpg";
                        File file = new File(dirByName, fileName);
                        out = new FileOutputStream(file);
                        // 格式为 JPEG
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();

                        // 插入相册
                        String insertImage = MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);

                        //通知图库更新
                        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + insertImage));
                        context.sendBroadcast(scannerIntent);
                    }
                    // Called once after every URL has been saved, not once per image.
                    saveCallBack.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    saveCallBack.onFail();
                } finally {
                    try {
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling worker thread. Write failures report onFail and return before anything
     * reaches MediaStore. Other exceptions, such as one from a null bitmap, propagate to the
     * caller's catch.
     */
    private static void saveImageToGallery(Context context, Bitmap bitmap, SaveImgListener listener) {
        // 保存路径
        File dirByName = WebResourceUtil.getDirByName(context, "saveImg");
        // mkdir creates only the last directory. If the parent is missing, the FileOutputStream
        // below throws FileNotFoundException and onFail is reported.
        if (!dirByName.exists()) {
            dirByName.mkdir();
        }
        // 保存文件
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(dirByName, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // 格式为 JPEG
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onFail();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFail();
            return;
        } finally {
            // The stream was already closed in the try; closing it again here covers the path
            // where compress or flush threw first.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 插入相册
        String url = null;
        try {
            url = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
            // onSuccess is reported once MediaStore accepts the file, before the scan broadcast
            // below.
            listener.onSuccess();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onFail();
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + url)));
    }
}
