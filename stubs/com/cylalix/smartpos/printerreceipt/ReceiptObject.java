/*
 * Stand-in for the print service client library's ReceiptObject: the print job sent to the v30
 * print service (bitmaps in print order, then a paper feed in mm).
 */
package com.cylalix.smartpos.printerreceipt;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ReceiptObject {

    final List<Bitmap> bitmaps;
    final List<Boolean> labels;
    final int feedMm;

    ReceiptObject(List<Bitmap> bitmaps, List<Boolean> labels, int feedMm) {
        this.bitmaps = new ArrayList<>(bitmaps);
        this.labels = new ArrayList<>(labels);
        this.feedMm = feedMm;
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public int getFeedMm() {
        return feedMm;
    }
}
