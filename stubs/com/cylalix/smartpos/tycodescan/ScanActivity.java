/*
 * Stand-in for the terminal's scan app (com.cylalix.smartpos.tycodescan/.ScanActivity), which the
 * SDK starts with the ScannerConfig extras: a run hands it the camera frame; it decodes the
 * barcode or QR code in it with zxing core and broadcasts com.cylalix.scan.result with type 10
 * and the text, or type 12 (timeout) when the frame holds no code it can read.
 */
package com.cylalix.smartpos.tycodescan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class ScanActivity {

    public static final String RESULT = "com.cylalix.scan.result";

    public static void scan(Context context, Bitmap frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        Intent result = new Intent(RESULT);
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
            result.putExtra("type", 10).putExtra("result", text);
        } catch (NotFoundException e) {
            result.putExtra("type", 12);
        }
        context.sendBroadcast(result);
    }
}
