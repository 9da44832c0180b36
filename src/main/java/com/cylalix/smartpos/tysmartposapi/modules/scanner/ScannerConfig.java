/*
 * Fluent builder that stores scan options in one Bundle under fixed string keys, each setter
 * returning this for chaining.
 */
package com.cylalix.smartpos.tysmartposapi.modules.scanner;

import android.os.Bundle;

/**
 * 扫码配置，getConfig() 的 Bundle 传给扫码界面
 */
public class ScannerConfig {

    /**
     * Options never set are simply absent from the Bundle, so whatever reads it must supply its
     * own defaults.
     */
    private final Bundle bundle = new Bundle();

    public static ScannerConfig create() {
        return new ScannerConfig();
    }

    public ScannerConfig setScanCameraId(int cameraId) {
        bundle.putInt("cameraId", cameraId);
        return this;
    }

    public ScannerConfig isFlashOn(boolean on) {
        bundle.putBoolean("flashOn", on);
        return this;
    }

    public ScannerConfig setTimeout(int timeout) {
        bundle.putInt("timeout", timeout);
        return this;
    }

    public ScannerConfig isShowCamaraIcon(boolean show) {
        bundle.putBoolean("showCameraIcon", show);
        return this;
    }

    /**
     * Returns the live Bundle, not a copy, so setter calls made later still change it.
     */
    public Bundle getConfig() {
        return bundle;
    }
}
