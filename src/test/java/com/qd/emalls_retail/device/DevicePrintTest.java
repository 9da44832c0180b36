package com.qd.emalls_retail.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cylalix.smartpos.typrintermanager.PrinterService;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.mpos.reader.device.ReaderDevice;
import com.qd.emalls_retail.AppTestSupport;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.activity.WebViewHostActivity;
import com.qd.emalls_retail.common.AppConfig;
import com.qd.emalls_retail.common.WebViewInterface;
import com.qd.emalls_retail.common.constant.SpConstant;
import com.qd.qdcode.deivce.constants.DeviceTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's devicePrint prints on the device the app is set to (system property qd.device.type). */
@RunWith(RobolectricTestRunner.class)
public class DevicePrintTest {

    /**
     * Package name of the printer service; the bind intent's class name and action in p30Printer
     * are both built from it.
     */
    private static final String P30_PRINTER = "com.cylalix.smartpos.typrintermanager";

    @Before
    public void setUp() throws Exception {
        // Only the gateway's reset matters here; these tests keep no handle on it.
        AppTestSupport.freshGateway();
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so without clearing, a later test would
        // inherit this device type and reader address.
        System.clearProperty(AppConfig.DEVICE_TYPE_PROPERTY);
        System.clearProperty(AppConfig.READER_ADDRESS_PROPERTY);
    }

    /** Starts the web host as the app does: the device the app is set to is made at start. */
    private static WebViewHostActivity start(String deviceType) throws Exception {
        // Set before buildActivity, since the device is chosen when the activity starts.
        System.setProperty(AppConfig.DEVICE_TYPE_PROPERTY, deviceType);
        // Same preference write as the policy acceptance in the web host tests, committed at once
        // so start-up sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("system_info", Context.MODE_PRIVATE)
                .edit().putBoolean(SpConstant.IS_FIRST_RUN, true).commit();
        WebViewHostActivity activity = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();
        AppTestSupport.await(() -> shadowOf(webView(activity)).getLastLoadedUrl() != null
                && shadowOf(webView(activity)).getLastLoadedUrl().endsWith("/index.html"));
        return activity;
    }

    private static WebView webView(WebViewHostActivity activity) {
        return (WebView) ((RelativeLayout) activity.findViewById(R.id.parent_web_layout)).getChildAt(0);
    }

    /** The page calls devicePrint on its JavaBridge thread. */
    private static WebViewHostActivity printFromPage(WebViewHostActivity activity, String data) throws Exception {
        // QDPayWebBase is the name the activity registers its interface under; the cast assumes a
        // WebViewInterface sits there.
        WebViewInterface page = (WebViewInterface) shadowOf(webView(activity)).getJavascriptInterface("QDPayWebBase");
        // The call runs on a separate thread named like the page's bridge thread. The join waits
        // up to 10 seconds, then the main looper is idled so that work the call posted back runs.
        Thread bridge = new Thread(() -> page.devicePrint(data), "JavaBridge");
        bridge.start();
        bridge.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PrinterService p30Printer(int paperMm) {
        PrinterService printer = PrinterService.get();
        // Sets the paper size in mm; printerOutOfPaperShowsTheDeviceMessage passes 0.
        printer.loadPaper(paperMm);
        Intent bind = new Intent().setClassName(P30_PRINTER, P30_PRINTER + ".PrinterService")
                .setAction(P30_PRINTER + ".PrinterService.ACTION_BIND");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(P30_PRINTER, P30_PRINTER + ".PrinterService"), printer.binder());
        return printer;
    }

    @Test
    public void p30PrintsThePageText() throws Exception {
        PrinterService printer = p30Printer(PrinterService.ROLL_MM);
        printFromPage(start(DeviceTypes.EQUI_P30), "小票 合计 12.00");
        // Waits for one rendered page before reading its width.
        AppTestSupport.await(() -> printer.getPage().size() == 1);
        // the text, rendered at the full paper width
        assertEquals(384, printer.getPage().get(0).getWidth());
    }

    @Test
    public void a8PrintsThePageText() throws Exception {
        // The page buffer is static, so it is cleared first to keep earlier output out of this
        // check.
        Printer.clearPage();
        printFromPage(start(DeviceTypes.EQUI_LANDI_A8), "Thank you");
        // The page counts as finished once the form feed arrives. The expected text is the data
        // with four newlines before and after, ending in "\f".
        assertEquals("\n\n\n\nThank you\n\n\n\n\f", AppTestSupport.await(() -> Printer.getPage().endsWith("\f") ? Printer.getPage() : null));
    }

    /** The app pairs the reader at the address of the setting before the device's first use. */
    @Test
    public void mposPrintsThePageTextOnTheReaderTheAppPairs() throws Exception {
        ReaderDevice reader = ReaderDevice.powerOn("02:00:00:00:00:09", "M35000009", "");
        try {
            System.setProperty(AppConfig.READER_ADDRESS_PROPERTY, "02:00:00:00:00:09");
            printFromPage(start(DeviceTypes.EQUI_LANDI_M35), "小票\n合计 12.00");
            List<String> pages = AppTestSupport.await(() -> reader.getPrintedPages().isEmpty() ? null : reader.getPrintedPages());
            // The printed page is the data followed by one added newline.
            assertEquals("小票\n合计 12.00\n", pages.get(0));
        } finally {
            reader.powerOff();
        }
    }

    @Test
    public void mposAtAWrongReaderAddressAnswersTheFailure() throws Exception {
        ReaderDevice reader = ReaderDevice.powerOn("02:00:00:00:00:09", "M35000009", "");
        try {
            // This address differs from the powered-on reader's, so nothing is paired and the
            // failure comes back with errorCode 1.
            System.setProperty(AppConfig.READER_ADDRESS_PROPERTY, "02:00:00:00:00:99");
            printFromPage(start(DeviceTypes.EQUI_LANDI_M35), "小票\n合计 12.00");
            assertEquals("设备未连接[errorCode:1]", AppTestSupport.message(AppTestSupport.awaitTextDialog(null)));
            assertTrue(reader.getPrintedPages().isEmpty());
        } finally {
            reader.powerOff();
        }
    }

    @Test
    public void printerOutOfPaperShowsTheDeviceMessage() throws Exception {
        // With 0 mm of paper the print fails with errorCode -2 and the out_of_paper text, and the
        // page stays empty.
        PrinterService printer = p30Printer(0);
        WebViewHostActivity activity = printFromPage(start(DeviceTypes.EQUI_P30), "小票 合计 12.00");
        assertEquals(activity.getString(R.string.out_of_paper) + "[errorCode:-2]", AppTestSupport.message(AppTestSupport.awaitTextDialog(null)));
        assertTrue(printer.getPage().isEmpty());
    }
}
