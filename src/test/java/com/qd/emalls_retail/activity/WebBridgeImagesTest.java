/*
 * Tests the bridge's image-saving calls with real image decoding. saveAsImage takes base64 data,
 * while saveAsQRImage and saveImages download from a local HTTP server. Each call is made through
 * WebBridgeTest's helpers, and success is judged by the save_success toast and the number of files
 * in the saveImg directory.
 */
package com.qd.emalls_retail.activity;

import android.Manifest;
import android.content.Context;
import android.util.Base64;

import com.qd.emalls_retail.AppTestSupport;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.utils.WebResourceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static com.qd.emalls_retail.activity.WebBridgeTest.fromPage;
import static com.qd.emalls_retail.activity.WebBridgeTest.grant;
import static com.qd.emalls_retail.activity.WebBridgeTest.host;
import static com.qd.emalls_retail.activity.WebBridgeTest.page;
import static com.qd.emalls_retail.activity.WebBridgeTest.png;
import static org.junit.Assert.assertEquals;

/** The bridge's image jobs: decoded and saved to the gallery (real image decoding: native graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebBridgeImagesTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts against a gateway in its initial state, which host() needs in order to
        // load the page.
        AppTestSupport.freshGateway();
    }

    private static int savedImages(Context context) {
        File[] files = WebResourceUtil.getDirByName(context, "saveImg").listFiles();
        // listFiles gives null when the directory does not exist, which counts as no images.
        return files == null ? 0 : files.length;
    }

    @Test
    public void saveAsImageFromBase64() throws Exception {
        WebViewHostActivity activity = host();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // NO_WRAP keeps the base64 text on one line.
        String base64 = Base64.encodeToString(png(), Base64.NO_WRAP);
        fromPage(() -> page(activity).saveAsImage(base64, ""));
        assertEquals(activity.getString(R.string.save_success), WebViewHostActivityTest.awaitToast());
        // Exactly one file is written by a single save.
        assertEquals(1, savedImages(activity));
    }

    /** saveAsQRImage and saveImages download from an image host and save to the gallery. */
    @Test
    public void saveImagesFromUrls() throws Exception {
        byte[] png = png();
        // Port 0 lets the system pick a free loopback port, and backlog 0 uses the default.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same PNG, so qr.png, a.png and b.png all resolve.
        images.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        images.start();
        try {
            String base = "http://127.0.0.1:" + images.getAddress().getPort() + "/";
            WebViewHostActivity activity = host();
            grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Clearing earlier toasts makes the toast awaited below the one from this call.
            ShadowToast.reset();
            fromPage(() -> page(activity).saveAsQRImage(base + "qr.png"));
            assertEquals(activity.getString(R.string.save_success), WebViewHostActivityTest.awaitToast());

            ShadowToast.reset();
            fromPage(() -> page(activity).saveImages("[\"" + base + "a.png\",\"" + base + "b.png\"]"));
            assertEquals(activity.getString(R.string.save_success), WebViewHostActivityTest.awaitToast());
            // Three files are expected: the QR image plus the two from the list.
            assertEquals(3, savedImages(activity));
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            images.stop(0);
        }
    }

}
