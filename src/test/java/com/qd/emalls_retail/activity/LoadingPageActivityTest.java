/*
 * Tests the launcher's version check against a gateway set up per test with setAppVersion. The
 * cases are: no gateway, an up-to-date app, a newer version that is downloaded, checked and
 * installed, the install-permission path through the system settings, a signature mismatch, and a
 * declined forced update. start() builds and sets up LoadingPageActivity. awaitStarted waits for
 * the next activity started for a result.
 */
package com.qd.emalls_retail.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.gateway.GatewayServer;
import com.qd.emalls_retail.AppTestSupport;
import com.qd.emalls_retail.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.qd.emalls_retail.common.utils.WebResourceUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadingPageActivityTest {

    /**
     * These bytes are served as the update package, and the file the app writes must match them
     * exactly.
     */
    private static final byte[] APK = "apk 1.0.25".getBytes(StandardCharsets.UTF_8);
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = AppTestSupport.freshGateway();
    }

    private LoadingPageActivity start() {
        return Robolectric.buildActivity(LoadingPageActivity.class).setup().get();
    }

    private Intent awaitStarted(LoadingPageActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult returns null until something is started, so await keeps
        // looping. Once it returns an entry, that entry is removed from the queue.
        return AppTestSupport.await(shadow::getNextStartedActivityForResult).intent;
    }

    /** No gateway: the version check fails with the network error; retry checks again, exit leaves. */
    @Test
    public void startWithoutGatewayOffersRetryAndExit() throws Exception {
        // stopGateway makes sure a gateway exists first, so the URL setting names its port, and
        // then stops it. The app therefore reaches a closed port.
        AppTestSupport.stopGateway();
        ActivityController<LoadingPageActivity> controller = Robolectric.buildActivity(LoadingPageActivity.class).setup();

        Dialog failure = AppTestSupport.awaitTextDialog(null);
        // the SDK's own network error (code 000105, or 000201 when the key exchange is what fails)
        assertTrue(AppTestSupport.message(failure).startsWith(controller.get().getString(R.string.net_error) + "(0002")
                || AppTestSupport.message(failure).startsWith(controller.get().getString(R.string.net_error) + "(000105"));

        AppTestSupport.click(failure, android.R.id.button1);   // 重试
        // Passing failure makes sure the retry produces a new dialog rather than matching the one
        // already shown. The message must be identical.
        Dialog again = AppTestSupport.awaitTextDialog(failure);
        assertEquals(AppTestSupport.message(failure), AppTestSupport.message(again));

        AppTestSupport.click(again, android.R.id.button2);     // 退出
        // button2 (exit) finishes the launcher.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void upToDateOpensTheWebHost() throws Exception {
        // Version 1.0.20 is the app's own version (getVersionCode reports v1.0.20), so the test
        // expects no update dialog and a direct start of the web host.
        gateway.setAppVersion(20, "1.0.20", "1", "", APK);
        LoadingPageActivity activity = start();
        // peek leaves the intent queued for the assertion below.
        AppTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity());
        assertEquals(WebViewHostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Newer version: the server's text, download, MD5 check, install through the FileProvider. */
    @Test
    public void newerVersionDownloadsChecksAndInstalls() throws Exception {
        // Version code 25 triggers the update dialog. Its message must start with the version name
        // and end with a line break followed by the server's description.
        gateway.setAppVersion(25, "1.0.25", "1", "修复扫码问题", APK);
        LoadingPageActivity activity = start();
        // With install permission already granted, the flow goes straight from download to the
        // install intent without asking.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        Dialog update = AppTestSupport.awaitTextDialog(null);
        assertTrue(AppTestSupport.message(update).startsWith("发现新版本：1.0.25"));
        assertTrue(AppTestSupport.message(update).endsWith("\n修复扫码问题"));
        AppTestSupport.click(update, android.R.id.button1);

        Intent install = awaitStarted(activity);
        // The download's progress dialog is found among all shown dialogs by its progressBar1
        // view, and it must read 100 once the install starts.
        Dialog progress = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.progressBar1) != null).findFirst().get();
        assertEquals(100, ((android.widget.ProgressBar) progress.findViewById(R.id.progressBar1)).getProgress());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri apk = install.getData();
        // The package is handed over as a content uri of the app's FileProvider, not as a file
        // path.
        assertEquals("com.qd.pay.emalls.provider", apk.getAuthority());
        File file = WebResourceUtil.getDirByName(activity, "update.apk");
        assertTrue(apk.getPath().endsWith("/Android/data/com.qd.pay.emalls/src/update.apk"));
        // The file on disk must hold the exact bytes the gateway served.
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
    }

    /** No install permission yet: the app asks, opens the setting; granted there, it installs. */
    @Test
    public void installPermissionGrantedInSettingsInstalls() throws Exception {
        gateway.setAppVersion(25, "1.0.25", "1", "", APK);
        LoadingPageActivity activity = start();
        // Without the permission, an AlertDialog asks first, and its positive button opens the
        // unknown-sources setting.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AppTestSupport.click(AppTestSupport.awaitTextDialog(null), android.R.id.button1);

        AlertDialog ask = AppTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = awaitStarted(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The ask dialog must be dismissed after opening the settings.
        AppTestSupport.await(() -> !ask.isShowing());

        // the settings screen answers "cancelled" whatever the user chose there
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Permission is granted before the cancelled result arrives. The install is still
        // expected, so it depends on the permission state rather than on the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent install = awaitStarted(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The launcher stays open while the installer runs.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void md5MismatchShowsTheVerifyDialog() throws Exception {
        gateway.setAppVersion(25, "1.0.25", "1", "", APK);
        // A signature that does not match the served package makes the check after download fail.
        gateway.setAppSignature("0123456789abcdef0123456789abcdef");
        LoadingPageActivity activity = start();
        Dialog update = AppTestSupport.awaitTextDialog(null);
        AppTestSupport.click(update, android.R.id.button1);

        // Passing update keeps the earlier update dialog from satisfying the wait.
        Dialog verify = AppTestSupport.awaitTextDialog(update);
        assertEquals(activity.getString(R.string.install_pack_verify_failed), AppTestSupport.message(verify));
        AppTestSupport.click(verify, android.R.id.button1);   // option "1": on to the web host
        // No await is needed here because click already idled the main looper.
        assertEquals(WebViewHostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Option "2" forces the update: declining it closes the app instead of going on. */
    @Test
    public void forcedUpdateDeclinedCloses() throws Exception {
        // Option "2" makes the update forced.
        gateway.setAppVersion(25, "1.0.25", "2", "", APK);
        LoadingPageActivity activity = start();
        AppTestSupport.click(AppTestSupport.awaitTextDialog(null), android.R.id.button2);
        assertTrue(activity.isFinishing());
        // Declining starts nothing, so the queue of started activities is empty.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
