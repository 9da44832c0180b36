/*
 * Stand-in for the terminal's print service (package com.cylalix.smartpos.typrintermanager): one
 * thermal printer with a paper roll, serving both binder forms (IPrinter for the old terminal,
 * IPrinterInterface for v30). Printed bitmaps and paper feeds go onto a page a run can read back;
 * barcodes and QR codes on the page are decoded with zxing. A run binds it to the intents the SDK
 * uses (the service's binder() / oldBinder()).
 */
package com.cylalix.smartpos.typrintermanager;

import android.graphics.Bitmap;

import com.cylalix.smartpos.printerreceipt.PrinterResult;
import com.cylalix.smartpos.printerreceipt.ReceiptObject;
import com.cylalix.smartpos.typrintermanager.aidl.IPrinter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class PrinterService {

    /**
     * Paper length of a full roll, in mm; a dot line is 0.125 mm (8 dots per mm)
     */
    public static final int ROLL_MM = 30000;

    private static PrinterService sInstance;

    private final List<Bitmap> page = new ArrayList<>();
    private int fedMm;
    private int paperLeftMm = ROLL_MM;

    private final IPrinter.Stub oldBinder = new IPrinter.Stub() {
        @Override
        public void startPrint() {
        }

        @Override
        public void feedPaper(int mm) {
            feed(mm);
        }

        @Override
        public int printBitmap(Bitmap bitmap) {
            return print(bitmap) ? 0 : 1;
        }

        @Override
        public int getPrinterDeviceStatus() {
            return hasPaper() ? 0 : 1;
        }
    };

    private final IPrinterInterface.Stub binder = new IPrinterInterface.Stub() {
        @Override
        public void enableDebug(boolean enable) {
        }

        @Override
        public PrinterResult print(ReceiptObject receipt) {
            if (receipt == null) {
                return PrinterResult.ERROR_PRINTER_INVALID_RECEIPT;
            }
            for (Bitmap b : receipt.getBitmaps()) {
                if (!PrinterService.this.print(b)) {
                    return PrinterResult.ERROR_PRINTER_DRIVER_OUT_OF_PAPER;
                }
            }
            if (receipt.getFeedMm() > 0 && !feed(receipt.getFeedMm())) {
                return PrinterResult.ERROR_PRINTER_DRIVER_OUT_OF_PAPER;
            }
            return PrinterResult.PRINTER_OK;
        }

        @Override
        public PrinterResult checkPrinterStatus() {
            return hasPaper() ? PrinterResult.PRINTER_OK : PrinterResult.ERROR_PRINTER_DRIVER_OUT_OF_PAPER;
        }

        @Override
        public boolean setLableAdcThreshold(int[] adcBuf, int adcBufLen) {
            return adcBuf != null && adcBufLen > 0 && adcBufLen <= adcBuf.length;
        }
    };

    public static synchronized PrinterService get() {
        if (sInstance == null) {
            sInstance = new PrinterService();
        }
        return sInstance;
    }

    public IPrinterInterface.Stub binder() {
        return binder;
    }

    public IPrinter.Stub oldBinder() {
        return oldBinder;
    }

    // ---------------------------------------------------------------- paper

    /**
     * Loads a roll with the given length in mm (0: no paper); the page is torn off
     */
    public synchronized void loadPaper(int mm) {
        paperLeftMm = mm;
        page.clear();
        fedMm = 0;
    }

    synchronized boolean hasPaper() {
        return paperLeftMm > 0;
    }

    synchronized boolean print(Bitmap bitmap) {
        int mm = (bitmap.getHeight() + 7) / 8;
        if (paperLeftMm < mm) {
            paperLeftMm = 0;
            return false;
        }
        paperLeftMm -= mm;
        page.add(bitmap);
        return true;
    }

    synchronized boolean feed(int mm) {
        if (paperLeftMm < mm) {
            paperLeftMm = 0;
            return false;
        }
        paperLeftMm -= mm;
        fedMm += mm;
        return true;
    }

    // ---------------------------------------------------------------- page, read by runs

    public synchronized List<Bitmap> getPage() {
        return Collections.unmodifiableList(new ArrayList<>(page));
    }

    public synchronized int getFedMm() {
        return fedMm;
    }

    /**
     * Contents of all barcodes and QR codes on the page, in print order
     */
    public synchronized List<String> decodeCodes() {
        List<String> out = new ArrayList<>();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        for (Bitmap b : page) {
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            for (int i = 0; i < px.length; i++) {
                // the paper is white where no dot is burnt
                px[i] = dark(px[i]) ? 0xFF000000 : 0xFFFFFFFF;
            }
            BinaryBitmap bin = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
            try {
                for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bin, hints)) {
                    out.add(r.getText());
                }
            } catch (NotFoundException e) {
                // no code on this bitmap
            }
        }
        return out;
    }

    /**
     * A dot is burnt for an opaque dark pixel
     */
    private static boolean dark(int p) {
        return (p >>> 24) > 0x80 && ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF)) < 384;
    }

    /**
     * Number of dot rows of the given printed bitmap that carry at least one dark dot
     */
    public synchronized int inkedRows(int index) {
        int rows = 0;
        Bitmap b = page.get(index);
        {
            int[] line = new int[b.getWidth()];
            for (int y = 0; y < b.getHeight(); y++) {
                b.getPixels(line, 0, b.getWidth(), 0, y, b.getWidth(), 1);
                for (int p : line) {
                    if (dark(p)) {
                        rows++;
                        break;
                    }
                }
            }
        }
        return rows;
    }
}
