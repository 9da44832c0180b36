/*
 * Checks printing through ITYSmartPosApi against PrinterService. setUp registers the printer's
 * binder with Robolectric for the exact bind intent, so the SDK's bindService reaches it. The test
 * loads paper, initialises the printer, idles the main looper for the callback, prints text, two
 * codes and a bitmap, and checks the page the service keeps. It then removes the paper and expects
 * startPrint to report out-of-paper.
 */
package com.cylalix.smartpos.tysmartposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.cylalix.smartpos.typrintermanager.PrinterService;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterConstant;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Printing through ITYSmartPosApi on the v30 print service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

    private static final String PKG = "com.cylalix.smartpos.typrintermanager";

    private Application app;
    private ITYSmartPosApi api;
    private PrinterService printer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        printer = PrinterService.get();
        Intent bind = new Intent();
        bind.setClassName(PKG, PKG + ".PrinterService");
        bind.setAction(PKG + ".PrinterService.ACTION_BIND");
        // The intent must match the SDK's in both class name and action, or Robolectric answers
        // the bind with no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PKG, PKG + ".PrinterService"), printer.binder());
        api = ITYSmartPosApi.get(app);
    }

    @Test
    public void printsTextBarcodeQrAndBitmapThenReportsOutOfPaper() {
        // Loads a roll of ROLL_MM width; its width decides the 384-pixel line checked below.
        printer.loadPaper(PrinterService.ROLL_MM);
        final boolean[] ready = {false};
        // The ready state arrives through the callback, set only after the main looper runs.
        assertTrue(api.initPrinter(ok -> ready[0] = ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready[0]);

        assertEquals(0, api.printText("TOTAL 12.00", 0, 3, true));
        assertEquals(0, api.printBarcode(PrinterConstant.QrCodeType.CODE_128, "6901234567892"));
        assertEquals(0, api.printBarcode(PrinterConstant.QrCodeType.QR_CODE, "https://pay.example/q/123"));
        Bitmap logo = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        assertEquals(0, api.printBitmap(logo));
        // Each of the four print calls adds one entry to the page.
        assertEquals(4, printer.getPage().size());
        // one text line rendered at the full paper width
        assertEquals(384, printer.getPage().get(0).getWidth());
        // The service decodes both printed codes back to their contents, in order.
        assertEquals(Arrays.asList("6901234567892", "https://pay.example/q/123"), printer.decodeCodes());
        // The bitmap is 48 rows tall and all black, so each of its rows is inked.
        assertEquals(48, printer.inkedRows(3));

        // With no paper loaded, the next print must report out-of-paper.
        printer.loadPaper(0);
        final boolean[] outOfPaper = {false};
        // appendText queues the text; startPrint prints it.
        api.appendText("second copy", 0, 3, false);
        api.startPrint(new PrinterListener() {
            @Override
            public void onPrinterStart(String name) {
            }

            @Override
            public void onPrinterEnd(String name) {
            }

            @Override
            public void onPrinterOutOfPaper() {
                outOfPaper[0] = true;
            }

            @Override
            public void onPrinterError(int code, String message) {
            }
        });
        // Checked straight after startPrint, so the listener is called before startPrint returns.
        assertTrue(outOfPaper[0]);
        api.releasePrinter();
    }
}
