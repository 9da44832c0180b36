package com.qd.emalls_retail.common;

import com.qd.qdcode.deivce.IDeviceBlock;

/**
 * 应用配置：持有当前终端设备
 */
public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    private IDeviceBlock deviceBlock;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public IDeviceBlock getDeviceBlock() {
        return deviceBlock;
    }
}
