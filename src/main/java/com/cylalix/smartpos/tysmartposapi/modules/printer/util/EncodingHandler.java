/*
 * Renders a string as a barcode bitmap with ZXing. createQRCode maps a PrinterConstant.QrCodeType
 * number to a ZXing format and encodes the text as UTF-8 into a bit matrix. It then copies each
 * set cell into an ARGB pixel array and wraps that in a Bitmap of the final width and height.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterConstant;

import java.util.Hashtable;

public class EncodingHandler {
    /**
     * Opaque black in ARGB. Unset cells stay 0, which is fully transparent rather than white.
     */
    private static final int BLACK = 0xff000000;

    /**
     * Types that reach the default case are drawn as a 250 by 250 QR
     * code whatever width and height were passed. Throws WriterException when ZXing cannot encode
     * the content in the chosen format.
     */
    public static Bitmap createQRCode(int barcodeType, String str, int width, int height) throws WriterException {
        Hashtable<EncodeHintType, String> hashtable = new Hashtable<EncodeHintType, String>();
        // Declares the text encoding, so non-ASCII content is encoded as UTF-8 rather than with
        // the writer's default.
        hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BarcodeFormat barcodeFormat;
        switch (barcodeType){
            case PrinterConstant.QrCodeType.AZTEC:
                barcodeFormat = BarcodeFormat.AZTEC;
                break;
            case PrinterConstant.QrCodeType.CODABAR:
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
            case PrinterConstant.QrCodeType.CODE_39:
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case PrinterConstant.QrCodeType.CODE_93:
                barcodeFormat = BarcodeFormat.CODE_93;
                break;
            case PrinterConstant.QrCodeType.CODE_128:
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case PrinterConstant.QrCodeType.DATA_MATRIX:
                barcodeFormat = BarcodeFormat.DATA_MATRIX;
                break;
            case PrinterConstant.QrCodeType.EAN_8:
                barcodeFormat = BarcodeFormat.EAN_8;
                break;
            case PrinterConstant.QrCodeType.EAN_13:
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            case PrinterConstant.QrCodeType.ITF:
                barcodeFormat = BarcodeFormat.ITF;
                break;
            default:
                // 其余类型按固定尺寸的二维码处理
                barcodeFormat = BarcodeFormat.QR_CODE;
                // Overwriting the parameters keeps the sizes consistent: the encode call, the
                // pixel array and the bitmap below all read width and height.
                width = 250;
                height = 250;
                break;
        }

        BitMatrix matrix = new MultiFormatWriter().encode(str, barcodeFormat, width, height, hashtable);

        // Sized from the final dimensions, for example 250 * 250 = 62500 ints in the default case.
        // Java fills a new array with zeros.
        int[] pixels = new int[width * height];

        // Reads the matrix only within width and height, so any cells beyond those bounds are
        // ignored. The index y * width + x places cell (3, 2) of a 250-wide image at 503.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = BLACK;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Offset 0 and stride width match the row-major layout filled above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
