/*
 * Scanner module contract: startScan takes options and a result listener, and stopScan ends the
 * scan.
 */
package com.cylalix.smartpos.tysmartposapi.modules.scanner;

/**
 * 扫码模块接口
 */
public interface ScannerDevice {

    void startScan(ScannerConfig scannerConfig, ScanResultListener scanResultListener);

    void stopScan();
}
