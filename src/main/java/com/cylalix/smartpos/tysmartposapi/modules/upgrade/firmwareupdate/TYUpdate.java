package com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate;

/**
 * 固件升级状态
 */
public class TYUpdate {

    /**
     * 安全芯片已启动（升级后重启完成）
     */
    public static boolean isSecurityChipStart;
}
