/*
 * Receives the ScanResult of a scan started through ScannerDevice.
 */
package com.cylalix.smartpos.tysmartposapi.modules.scanner;

/**
 * 扫码结果监听
 */
public interface ScanResultListener {

    void onScanResult(ScanResult result);
}
