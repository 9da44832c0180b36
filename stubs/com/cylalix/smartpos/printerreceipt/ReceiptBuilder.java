/*
 * Stand-in for the print service client library's ReceiptBuilder: collects bitmaps (at a
 * position) and a paper feed into a ReceiptObject.
 */
package com.cylalix.smartpos.printerreceipt;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ReceiptBuilder {

    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<Boolean> labels = new ArrayList<>();
    private int feedMm;

    public ReceiptBuilder setFeedPaperMm(int mm) {
        feedMm = mm;
        return this;
    }

    public ReceiptBuilder writeToBuf(int position, Bitmap bitmap, boolean label) {
        int at = Math.max(0, Math.min(position, bitmaps.size()));
        bitmaps.add(at, bitmap);
        labels.add(at, label);
        return this;
    }

    public ReceiptObject build() {
        return new ReceiptObject(bitmaps, labels, feedMm);
    }

    public void clearBuilder() {
        bitmaps.clear();
        labels.clear();
        feedMm = 0;
    }
}
