/*
 * Reports firmware upgrade progress as a message with a percent, then the final success flag.
 */
package com.cylalix.smartpos.tysmartposapi.modules.upgrade;

/**
 * 固件升级进度监听
 */
public interface FirmwareUpgradeListener {

    void onProgress(String message, int percent);

    void onResult(boolean isSuccess, String message);
}
