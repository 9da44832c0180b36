/*
 * Holds nothing but a lazily created singleton. getInstance returns the same instance on every
 * call, and the class has no other members.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

/**
 * 扫码辅助类（扫码由扫码应用完成，结果经广播返回）
 */
public class ScannerHelper {

    private static ScannerHelper mScannerHelper;

    private ScannerHelper() {
    }

    public static synchronized ScannerHelper getInstance() {
        if (mScannerHelper == null) {
            mScannerHelper = new ScannerHelper();
        }
        return mScannerHelper;
    }
}
