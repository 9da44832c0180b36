/*
 * Upgrade contract: firmware from a main and a child file with progress callbacks, or the Android
 * OS from a single file.
 */
package com.cylalix.smartpos.tysmartposapi.modules.upgrade;

/**
 * 升级模块接口
 */
public interface UpgradeDevice {

    boolean upgradeFirmware(String mainFilePath, String childFilePath, FirmwareUpgradeListener listener);

    boolean upgradeAndroidOS(String filePath);
}
