package com.qd.emalls_retail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.gateway.GatewayServer;
import com.qd.emalls_retail.common.constant.AppConstant;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: one gateway stand-in per test JVM, reached through the app's own setting
 * (system property qd.gateway.url, read once by AppConstant), and waiting for the app's pool threads.
 */
public final class AppTestSupport {

    private static GatewayServer gateway;
    private static int port;

    private AppTestSupport() {
    }

    /**
     * Stops whichever stand-in holds the port. Each Robolectric sandbox has its own copy of this
     * class, so the stopper is kept in the JVM's system properties (as a plain Runnable).
     */
    private static void stopHolder() {
        Object stopper = System.getProperties().remove(STOPPER);
        if (stopper != null) {
            ((Runnable) stopper).run();
        }
        gateway = null;
    }

    private static final String STOPPER = "qd.test.gateway.stopper";

    /** The running gateway stand-in (started on first use, on the port the setting names). */
    public static synchronized GatewayServer gateway() throws Exception {
        if (gateway == null) {
            stopHolder();
            String url = System.getProperty(AppConstant.GATEWAY_URL_PROPERTY);
            if (port == 0 && url != null) {
                port = URI.create(url).getPort();
            }
            final GatewayServer started = new GatewayServer(port).start();
            System.getProperties().put(STOPPER, (Runnable) started::stop);
            gateway = started;
            port = gateway.getPort();
            if (url == null) {
                System.setProperty(AppConstant.GATEWAY_URL_PROPERTY, gateway.getBaseUrl() + "api");
            }
        }
        return gateway;
    }

    /**
     * A stand-in in its initial state, on the same port. Also forgets FileProvider's cached roots:
     * they outlive a Robolectric test, whose storage directories are new each time.
     */
    public static synchronized GatewayServer freshGateway() throws Exception {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        stopHolder();
        return gateway();
    }

    /** Stops the stand-in: the setting then points at a closed port. */
    public static synchronized void stopGateway() throws Exception {
        gateway();
        stopHolder();
    }

    /** Runs the main looper until the condition holds (the app answers on pool threads). */
    public static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a shown app dialog (BaseDialog family, not a progress dialog) other than the given one. */
    public static Dialog awaitDialog(final Dialog notThis) throws Exception {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != notThis && d.isShowing() && !(d instanceof AlertDialog) ? d : null;
        });
    }

    /** Waits for a shown text dialog (DialogUtils / TextDialog) other than the given one. */
    public static Dialog awaitTextDialog(final Dialog notThis) throws Exception {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != notThis && d.isShowing() && !(d instanceof AlertDialog)
                    && d.findViewById(android.R.id.message) != null ? d : null;
        });
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
