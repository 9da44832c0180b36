/*
 * Tests the JavaScript interface registered as "QDPayWebBase" on the web host's WebView, calling
 * its methods from a separate thread as a page would. Each test then checks the activity's
 * reaction: the javascript: URLs it loads back into the WebView, dialogs, started activities and
 * results. The static helpers host, page, fromPage, grant and png are shared with
 * WebBridgeImagesTest. The gateway is reset before each test, and tests that need a session add a
 * user and log in through WebViewHostActivityTest.
 */
package com.qd.emalls_retail.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gateway.GatewayServer;
import com.qd.emalls_retail.AppTestSupport;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.WebViewInterface;
import com.qd.emalls_retail.common.utils.AppManager;
import com.qd.emalls_retail.common.utils.WebResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JS bridge QDPayWebBase, called as the page calls it: on a thread of its own. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * Reset in setUp, so users and app-version settings apply only to the current test.
     */
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = AppTestSupport.freshGateway();
    }

    static WebViewHostActivity host() throws Exception {
        // The policy is marked accepted beforehand so that no privacy dialog blocks the host. The
        // method returns once index.html has loaded.
        WebViewHostActivityTest.policyAccepted();
        WebViewHostActivity activity = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();
        WebViewHostActivityTest.awaitLoaded(activity, "/index.html");
        return activity;
    }

    static WebViewInterface page(WebViewHostActivity activity) {
        // The bridge object is the one the activity registered on its WebView under the page's
        // name.
        return (WebViewInterface) shadowOf(WebViewHostActivityTest.webView(activity)).getJavascriptInterface("QDPayWebBase");
    }

    /** Runs a bridge call on a JavaBridge-like thread, then lets the UI thread catch up. */
    static void fromPage(Runnable call) throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The thread is named like WebView's bridge thread, so code that checks whether it runs
        // off the main thread sees the same situation as in the app.
        Thread t = new Thread(call, "JavaBridge");
        // Without this handler an exception in the bridge thread would only be printed. Here it is
        // kept and rethrown on the test thread below.
        t.setUncaughtExceptionHandler((th, e) -> failure.set(e));
        t.start();
        // The wait is bounded at 10 seconds. Idling the main looper then runs whatever the call
        // posted to the UI thread before the assertions.
        t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        if (failure.get() != null) {
            throw new AssertionError("bridge call failed", failure.get());
        }
    }

    private static String awaitSent(WebViewHostActivity activity, String prefix) throws Exception {
        return AppTestSupport.await(() -> {
            // Only the latest loaded URL is checked, so a matching load that a later one replaced
            // is missed.
            String url = shadowOf(WebViewHostActivityTest.webView(activity)).getLastLoadedUrl();
            return url != null && url.startsWith(prefix) ? url : null;
        });
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is an 8 by 8 RGB picture encoded as PNG, which is enough for the image
        // decoders to accept.
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void sendRequestAnswersThePageCallback() throws Exception {
        gateway.addUser("13700000001", "Abc12345x");
        WebViewHostActivity activity = WebViewHostActivityTest.login("13700000001", "Abc12345x");
        fromPage(() -> page(activity).sendRequest(1, "queryOrders", "", "{\"page\":1}", "onOrders", 0));
        String js = awaitSent(activity, "javascript:onOrders(");
        // The gateway does not serve queryOrders, and its error reply (code 004002) is passed as a
        // JSON literal to the named callback.
        assertEquals("javascript:onOrders({\"code\":\"004002\",\"msg\":\"不支持的接口方法:queryOrders\"})", js);

        // a method the stand-in serves: code, msg and the reply's params as data
        fromPage(() -> page(activity).sendRequest(1, "clientVersion", "", "{\"appId\":\"10001\",\"os\":\"02\"}", "onVersion", 0));
        // The regex strips the "javascript:onVersion(" wrapper and the closing parenthesis,
        // leaving the JSON argument.
        org.json.JSONObject reply = new org.json.JSONObject(awaitSent(activity, "javascript:onVersion(")
                .replaceAll("^javascript:onVersion\\((.*)\\)$", "$1"));
        assertEquals("000000", reply.getString("code"));
        // The reply's data carries the gateway's resource MD5 as signature.
        assertEquals(gateway.getResourceMd5(), reply.getJSONObject("data").getString("signature"));
    }

    @Test
    public void reLoginShowsTheLoginFormAgain() throws Exception {
        gateway.addUser("13700000002", "Abc12345x");
        WebViewHostActivity activity = WebViewHostActivityTest.login("13700000002", "Abc12345x");
        // afterInitWebData, with an idle to apply it, puts the host in the state where the web
        // page is shown instead of the login form.
        activity.afterInitWebData();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) activity.findViewById(R.id.seepsw_text)).setChecked(true);

        fromPage(() -> page(activity).reLogin());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_login).getVisibility());
        assertEquals(View.GONE, WebViewHostActivityTest.webView(activity).getVisibility());
        assertFalse(((CheckBox) activity.findViewById(R.id.seepsw_text)).isChecked());
        awaitSent(activity, "file://");
    }

    /** autoLogin on a later start logs in with the remembered phone and password. */
    @Test
    public void autoLoginUsesTheRememberedAccount() throws Exception {
        gateway.addUser("13700000003", "Abc12345x");
        WebViewHostActivityTest.login("13700000003", "Abc12345x");
        // A second host instance represents a later start, with the account stored by the first
        // login.
        WebViewHostActivity again = host();
        fromPage(() -> page(again).autoLogin());
        awaitSent(again, "javascript:initWebData()");
    }

    @Test
    public void setItemAndGetItem() throws Exception {
        gateway.addUser("13700000004", "Abc12345x");
        WebViewHostActivity activity = WebViewHostActivityTest.login("13700000004", "Abc12345x");
        fromPage(() -> page(activity).setItem("cart", "{\"n\":2}", "b1"));
        fromPage(() -> page(activity).getItem("cart", "onCart"));
        // getItem answers with the stored value unchanged, as a JSON literal argument.
        assertEquals("javascript:onCart({\"n\":2})", awaitSent(activity, "javascript:onCart("));

        fromPage(() -> page(activity).getItem("userinfo", "onUser"));
        // The phone may appear inside an escaped JSON string or as plain JSON, and either form
        // passes.
        assertTrue(awaitSent(activity, "javascript:onUser(").contains("\\\"mobilePhone\\\":\\\"13700000004\\\"")
                || awaitSent(activity, "javascript:onUser(").contains("\"mobilePhone\":\"13700000004\""));
    }

    /** The page may name the user key "userInfo": getItem reads it where setItem put it. */
    @Test
    public void userInfoKeyIsMatchedTheSameWayBothWays() throws Exception {
        WebViewHostActivity activity = host();
        fromPage(() -> page(activity).setItem("userInfo", "{\"shop\":\"A1\"}", "b1"));
        // The key in the mixed-case "userInfo" spelling must read back the value stored under it.
        fromPage(() -> page(activity).getItem("userInfo", "cb"));
        assertEquals("javascript:cb({\"shop\":\"A1\"})", awaitSent(activity, "javascript:cb("));
    }

    /** requestPermission("1") takes a fix; getPhoneInfo then sends it to the page. */
    @Test
    public void locationFixReachesPhoneInfo() throws Exception {
        // The static instance is cleared, so AppManager starts fresh for this test's activity.
        ReflectionHelpers.setStaticField(AppManager.class, "instance", null);   // one per process
        WebViewHostActivity activity = host();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        fromPage(() -> page(activity).requestPermission("1"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(5f);
        // The fix arrives after the request, so the bridge must wait for a location update before
        // answering onLocationResult('0').
        shadowOf(lm).simulateLocation(fix);
        awaitSent(activity, "javascript:onLocationResult('0')");

        fromPage(() -> page(activity).getPhoneInfo());
        String js = awaitSent(activity, "javascript:phoneInfo(");
        // Latitude and longitude are sent as strings, and osname as "00".
        assertTrue(js, js.contains("\"latitude\":\"31.23\"") && js.contains("\"longitude\":\"121.47\"") && js.contains("\"osname\":\"00\""));
    }

    /** requestPermission("1") with GPS off: the code's dialog opens the location settings (38), then asks again. */
    @Test
    public void gpsOffOpensTheLocationSettings() throws Exception {
        WebViewHostActivity activity = host();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the bridge shows its location dialog instead of taking a fix.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        fromPage(() -> page(activity).requestPermission("1"));
        Dialog gps = AppTestSupport.awaitTextDialog(null);
        assertEquals(activity.getString(R.string.permission_location_msg), AppTestSupport.message(gps));
        AppTestSupport.click(gps, android.R.id.button1);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The settings screen is started for a result with request code 38.
        assertEquals(38, settings.requestCode);

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);   // back from settings
        // Passing gps keeps the first dialog from matching. Without location permission, the
        // return from settings leads to the permission dialog.
        Dialog ask = AppTestSupport.awaitTextDialog(gps);   // no location permission yet: the code asks for it
        assertEquals(activity.getString(R.string.permission_shipments_msg), AppTestSupport.message(ask));
    }

    @Test
    public void requestAudioPermission() throws Exception {
        WebViewHostActivity activity = host();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fromPage(() -> page(activity).requestPermission("4"));
        // With audio and storage granted, type "4" answers onAudioResult('0') without asking.
        awaitSent(activity, "javascript:onAudioResult('0')");
    }

    @Test
    public void getVersionCode() throws Exception {
        WebViewHostActivity activity = host();
        fromPage(() -> page(activity).getVersionCode());
        // The page gets the version name prefixed with "v".
        assertEquals("javascript:getVersionCodeHC('v1.0.20')", awaitSent(activity, "javascript:getVersionCodeHC("));
    }

    /** checkUpdate from the page: the update dialog, download, check, install of the same file. */
    @Test
    public void checkUpdateInstallsTheDownloadedApk() throws Exception {
        byte[] apk = "apk 1.0.26".getBytes(StandardCharsets.UTF_8);
        gateway.setAppVersion(26, "1.0.26", "1", "新功能", apk);
        WebViewHostActivity activity = host();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        fromPage(() -> page(activity).checkUpdate());
        Dialog update = AppTestSupport.awaitTextDialog(null);
        assertTrue(AppTestSupport.message(update).startsWith("发现新版本：1.0.26"));
        AppTestSupport.click(update, android.R.id.button1);

        Intent install = AppTestSupport.await(() -> {
            // Entries that are not ACTION_VIEW are taken off the queue and skipped, so the loop
            // ends at the install intent even if other activities were started first.
            Intent i = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).getNextStartedActivityForResult().intent;
            return i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
        });
        // The installed file is the same src/update.apk the launcher's update uses, served through
        // the app's FileProvider.
        assertTrue(install.getData().getPath().endsWith("/src/update.apk"));
        assertEquals("com.qd.pay.emalls.provider", install.getData().getAuthority());
    }

    @Test
    public void showExitDialogExits() throws Exception {
        WebViewHostActivity activity = host();
        fromPage(() -> page(activity).showExitDialog());
        Dialog exit = AppTestSupport.awaitTextDialog(null);
        assertEquals(activity.getString(R.string.is_exit), AppTestSupport.message(exit));
        // The positive button of the exit dialog finishes the host.
        AppTestSupport.click(exit, android.R.id.button1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitMain() throws Exception {
        WebViewHostActivity activity = host();
        fromPage(() -> page(activity).exitMain());
        // exitMain finishes the host without asking.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openUrlByBroswer() throws Exception {
        WebViewHostActivity activity = host();
        fromPage(() -> page(activity).openUrlByBroswer("https://shop.example/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL is passed unchanged to an ACTION_VIEW intent.
        assertEquals("https://shop.example/help", view.getDataString());
    }

    @Test
    public void openUrlByNewWebOpensWebViewActivity() throws Exception {
        WebViewHostActivity activity = host();
        fromPage(() -> page(activity).openUrlByNewWeb("https://shop.example/notice", "公告"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        // The new activity is built from the started intent to check that the title and URL travel
        // with it.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("公告", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        assertEquals("https://shop.example/notice", shadowOf((WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl());
    }

    /** codeScannerSC opens the scanner; its text comes back to the page, a cancel as onPayResult(0). */
    @Test
    public void codeScannerResultReachesThePage() throws Exception {
        WebViewHostActivity activity = host();
        grant(Manifest.permission.CAMERA);
        fromPage(() -> page(activity).codeScannerSC());
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(B2CActivity.class.getName(), scan.intent.getComponent().getClassName());
        // With the camera granted, the scanner starts at once with request code 16.
        assertEquals(16, scan.requestCode);

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "6222'02\n"));
        // The single quote is escaped as \' and the line break is dropped, so the text cannot
        // break out of the JavaScript string literal.
        assertEquals("javascript:codeScannerCS('6222\\'02')", awaitSent(activity, "javascript:codeScannerCS("));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan reports onPayResult(0) instead of a code.
        assertEquals("javascript:onPayResult(0)", awaitSent(activity, "javascript:onPayResult("));
    }

    /** Without the camera permission: the code's dialog, the system request, granted, then the scanner. */
    @Test
    public void codeScannerAsksForTheCamera() throws Exception {
        WebViewHostActivity activity = host();
        fromPage(() -> page(activity).codeScannerSC());
        // Without the camera permission, the code's own dialog comes first, and its positive
        // button leads to the system request.
        AppTestSupport.click(AppTestSupport.awaitTextDialog(null), android.R.id.button1);   // 去设置

        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // Activity.requestPermissions starts an activity with this action, so the test feeds the
        // answer back as that activity's result.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        // The permission is granted before the answer arrives, so any check made while handling
        // the result sees it.
        grant(Manifest.permission.CAMERA);
        Intent answer = new Intent()
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(B2CActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The page's file input: the chooser, then the picked file handed back as a FileProvider uri. */
    @Test
    public void fileChooserHandsThePickedImageToThePage() throws Exception {
        WebViewHostActivity activity = host();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AtomicReference<Uri[]> handed = new AtomicReference<>();
        ValueCallback<Uri[]> callback = handed::set;
        shadowOf(WebViewHostActivityTest.webView(activity)).getWebChromeClient()
                .onShowFileChooser(WebViewHostActivityTest.webView(activity), callback, null);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser is started with request code 473.
        assertEquals(473, chooser.requestCode);

        File picked = new File(WebResourceUtil.getDirByName(activity, "saveImg"), "picked.jpg");
        // The picked file is placed in the app's saveImg directory, which the FileProvider can map
        // to a content uri.
        picked.getParentFile().mkdirs();
        java.nio.file.Files.write(picked.toPath(), png());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(handed.get());
        assertEquals("content", handed.get()[0].getScheme());
        assertEquals("com.qd.pay.emalls.provider", handed.get()[0].getAuthority());
    }

    /** Back: the exit dialog on the login form, the page's performBack() once it shows. */
    @Test
    public void backKey() throws Exception {
        gateway.addUser("13700000005", "Abc12345x");
        WebViewHostActivity activity = WebViewHostActivityTest.login("13700000005", "Abc12345x");
        // On the login form, back is consumed (true) and shows the exit dialog. button2 declines
        // it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog exit = AppTestSupport.awaitTextDialog(null);
        assertEquals(activity.getString(R.string.is_exit), AppTestSupport.message(exit));
        AppTestSupport.click(exit, android.R.id.button2);

        activity.afterInitWebData();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the web page shows, back is forwarded to the page's performBack().
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:performBack()", awaitSent(activity, "javascript:performBack("));
    }
}
