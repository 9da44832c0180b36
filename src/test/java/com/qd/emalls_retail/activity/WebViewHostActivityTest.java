/*
 * Runs the web host activity under Robolectric against a gateway that is made fresh before each
 * test. It checks the camera permission given to pages, the download and unpacking of the H5
 * resource, the error dialog for a corrupt zip, and the native login form. The static helpers
 * build on each other. policyAccepted marks the policy as accepted, loginForm starts the activity
 * and waits for index.html before filling in the form, and login then clicks the button and waits
 * for the page call. permission passes a made-up camera request straight to the WebChromeClient
 * the activity installed.
 */
package com.qd.emalls_retail.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gateway.GatewayServer;
import com.qd.common.commonutils.ACache;
import com.qd.emalls_retail.AppTestSupport;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.constant.SpConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewHostActivityTest {

    /**
     * Assigned again in setUp before every test; tests register users and resource versions on it
     * before starting the activity.
     */
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = AppTestSupport.freshGateway();
    }

    /** The policy was accepted on an earlier run. */
    static void policyAccepted() {
        // Writes true under IS_FIRST_RUN in the "system_info" preferences. It uses commit, which
        // writes at once, so the value is stored before the activity is built and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("system_info", Context.MODE_PRIVATE)
                .edit().putBoolean(SpConstant.IS_FIRST_RUN, true).commit();
    }

    static WebView webView(WebViewHostActivity activity) {
        // The WebView is taken as the first child of parent_web_layout rather than from a field,
        // so this cast fails if another view ever comes before it.
        return (WebView) ((RelativeLayout) activity.findViewById(R.id.parent_web_layout)).getChildAt(0);
    }

    /**
     * Polls the WebView's last loaded URL and returns it once it ends with suffix. An earlier load
     * with a different ending does not count, because only the latest URL is checked.
     */
    static String awaitLoaded(WebViewHostActivity activity, String suffix) throws Exception {
        return AppTestSupport.await(() -> {
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            return url != null && url.endsWith(suffix) ? url : null;
        });
    }

    /** Starts the web host with the H5 resource in place and types into the login form. */
    static WebViewHostActivity loginForm(String phone, String password, boolean agreed) throws Exception {
        // Marked before the activity is built, so start-up loads the page without waiting on the
        // consent dialog.
        policyAccepted();
        WebViewHostActivity activity = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();
        // Waiting for index.html makes sure start-up has finished before the form fields are set.
        awaitLoaded(activity, "/index.html");
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cb_agreement)).setChecked(agreed);
        // Clears toasts raised during start-up, so the latest toast afterwards is the one produced
        // by the login click.
        ShadowToast.reset();
        return activity;
    }

    /** Logs in through the form; returns the activity once the page was told (initWebData). */
    static WebViewHostActivity login(String phone, String password) throws Exception {
        WebViewHostActivity activity = loginForm(phone, password, true);
        activity.findViewById(R.id.btn_login).performClick();
        // A successful login ends with the form loading javascript:initWebData() into the WebView,
        // which is what this waits for.
        awaitLoaded(activity, "javascript:initWebData()");
        return activity;
    }

    static String awaitToast() throws Exception {
        return AppTestSupport.await(ShadowToast::getTextOfLatestToast);
    }

    /** What the page's camera request gets from the web host for a page of this origin. */
    static String permission(WebViewHostActivity activity, String origin) {
        // Reaches the client through the Robolectric shadow, so no real page has to make the
        // request.
        WebChromeClient client = shadowOf(webView(activity)).getWebChromeClient();
        // A one-element array lets the anonymous request record grant or deny; it stays null if
        // the client answers neither during the call.
        String[] answer = {null};
        client.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            // Only video capture is requested, so the answer reflects the camera decision alone.
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "granted"; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test
    public void cameraIsGrantedToTheLocalPagesAlone() throws Exception {
        policyAccepted();
        WebViewHostActivity activity = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();
        awaitLoaded(activity, "/index.html");
        assertEquals("granted", permission(activity, "file:///"));
        assertEquals("denied", permission(activity, "https://other.example/"));
    }

    /** First run: policy accepted, the newer H5 zip is downloaded, checked, unzipped and index.html loaded. */
    @Test
    public void newResourceIsDownloadedUnzippedAndLoaded() throws Exception {
        // Version 3 is registered before the activity starts, so the first resource check already
        // sees it.
        gateway.setResourceVersion(3, GatewayServer.h5Zip("<html><body>H5 v3</body></html>"));
        WebViewHostActivity activity = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();
        AppTestSupport.click(AppTestSupport.awaitDialog(null), android.R.id.button1);   // 同意

        String url = awaitLoaded(activity, "/index.html");
        File index = new File(url.substring("file://".length()));
        assertEquals("<html><body>H5 v3</body></html>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        // The local version number stored in shared preferences follows the downloaded resource,
        // here 3.
        assertEquals(3, com.qd.common.commonutils.SPUtils.getSharedIntData(activity, "localZipVer"));
    }

    /**
     * A zip whose last entry is corrupt ends in the code's error dialog: zip4j has read every byte
     * (100 %) when the CRC check fails.
     */
    @Test
    public void corruptZipEndsInTheErrorDialog() throws Exception {
        byte[] js = "var broken = true;".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // index.html uses the default deflate method, while app.js is stored; a STORED entry needs
        // its size and CRC set before putNextEntry, or ZipOutputStream rejects it.
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("index.html"));
            z.write("<html><body>broken</body></html>".getBytes(StandardCharsets.UTF_8));
            ZipEntry last = new ZipEntry("app.js");   // stored, so its bytes lie as written
            last.setMethod(ZipEntry.STORED);
            last.setSize(js.length);
            CRC32 crc = new CRC32();
            crc.update(js);
            last.setCrc(crc.getValue());
            z.putNextEntry(last);
            z.write(js);
        }
        byte[] zip = out.toByteArray();
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset. The
        // only plain-text match is the stored app.js data. Offset +4 is the "b" of "broken", and
        // XOR 0x20 turns it into "B", so the data no longer matches the CRC set above.
        zip[new String(zip, StandardCharsets.ISO_8859_1).indexOf("var broken") + 4] ^= 0x20;   // Broken: the CRC no longer matches
        gateway.setResourceVersion(4, zip);
        // With the policy already accepted, the first text dialog to appear is the unzip error.
        policyAccepted();
        WebViewHostActivity activity = Robolectric.buildActivity(WebViewHostActivity.class).setup().get();

        Dialog error = AppTestSupport.awaitTextDialog(null);
        assertEquals(activity.getString(R.string.resource_unzip_error), AppTestSupport.message(error));
        // Confirming the error dialog finishes the activity.
        AppTestSupport.click(error, android.R.id.button1);
        assertTrue(activity.isFinishing());
    }

    /** Login: the token is kept, the page is told, the phone is remembered in the drop-down list. */
    @Test
    public void loginKeepsTokenTellsThePageAndRemembersThePhone() throws Exception {
        // The user must exist on the gateway for the form's login to succeed.
        gateway.addUser("13800000001", "Abc12345x");
        WebViewHostActivity activity = login("13800000001", "Abc12345x");
        // The saved token is checked only for its length of 32 characters.
        assertEquals(32, ACache.get(activity).getAsString(SpConstant.APP_TOKEN).length());

        // Called directly, as the page would after taking initWebData. Only after this is the
        // WebView visible and the login layout gone.
        activity.afterInitWebData();   // the page has taken the user data
        AppTestSupport.await(() -> webView(activity).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.lay_login).getVisibility());

        // The arrow opens a popup of remembered phone numbers; one successful login leaves exactly
        // one entry.
        activity.findViewById(R.id.arrow_pull_image).performClick();
        AppTestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout list = (LinearLayout) pop.getContentView();
        assertEquals(1, list.getChildCount());
        assertEquals("13800000001", ((TextView) list.getChildAt(0).findViewById(R.id.phone_num_text)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersText() throws Exception {
        gateway.addUser("13800000002", "Abc12345x");
        // Uses loginForm rather than login, because a failed login never loads initWebData and
        // login's wait would not finish.
        WebViewHostActivity activity = loginForm("13800000002", "Wrong9876x", true);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("用户名或密码错误(100001)", awaitToast());
        // A refused login stores no token.
        assertEquals(null, ACache.get(activity).getAsString(SpConstant.APP_TOKEN));
    }

    /** The code's own checks: empty fields, then an unchecked agreement box; nothing is sent. */
    @Test
    public void emptyFieldsAndUncheckedBoxAreRefused() throws Exception {
        // The box is checked but both fields are empty, so the empty-field check is what answers.
        WebViewHostActivity activity = loginForm("", "", true);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.login_input), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800000003");
        ((EditText) activity.findViewById(R.id.et_password)).setText("Abc12345x");
        ((CheckBox) activity.findViewById(R.id.cb_agreement)).setChecked(false);
        // The fields are now filled but the box is unchecked, so the agreement check answers
        // instead.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.first_read), ShadowToast.getTextOfLatestToast());
        // The last URL is still a page rather than a javascript: call, so neither click got as far
        // as calling into the page.
        assertFalse(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("javascript:"));
    }
}
