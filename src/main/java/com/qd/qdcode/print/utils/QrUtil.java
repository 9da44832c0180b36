/*
 * Renders text as Android bitmaps through ZXing: a QR code, or a CODE_128 barcode. Both builders
 * ask ZXing for a bit matrix using a UTF-8 character-set hint. They then copy the matrix row by
 * row into an ARGB_8888 pixel array and build the bitmap from it. On any encoding or bitmap
 * failure they return null instead of throwing.
 */
package com.qd.qdcode.print.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class QrUtil {

    /**
     * 生成二维码
     */
    public static Bitmap create2DCode(String content) {
        // Fixed 300×300 request; the bitmap's real size follows the returned matrix.
        return create2DCode(content, 300, 300);
    }

    /**
     * 制作二维码
     *
     * @param str    内容
     * @param width  宽度
     * @param height 高度
     * @return 二维码图片
     */
    public static Bitmap create2DCode(String str, int width, int height) {
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, width, height, hints);
            // 以实际生成的矩阵尺寸为准
            width = matrix.getWidth();
            height = matrix.getHeight();
            // Row-major buffer: module (x, y) goes to index y * width + x, which matches the
            // stride passed to setPixels.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black and unset ones opaque white, so the QR
                        // code has a solid background.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            // Covers ZXing encode errors, for example on empty content, as well as bitmap
            // allocation errors; callers must handle null.
            return null;
        }
    }


    /**
     * 制作条形码
     *
     * @param str    内容
     * @param width  宽度
     * @param height 高度
     * @return 条形码图片
     */
    public static Bitmap createBarCode(String str, int width, int height) {
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.CODE_128, width, height, hints);
            // 以实际生成的矩阵尺寸为准
            width = matrix.getWidth();
            height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Only bars are written; gaps keep the array's default 0, which is fully
                    // transparent in ARGB_8888, unlike the white background of the QR code.
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
