/*
 * Reads the inner version string for DeviceInformation from the system property
 * ro.build.description through TerminalApi.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.inner;

import android.os.Build;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;

/**
 * 终端版本信息
 */
public class VersionInfoController {

    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;

    public VersionInfoController(DeviceApi deviceApi, TerminalApi terminalApi) {
        this.mDeviceApi = deviceApi;
        this.mTerminalApi = terminalApi;
    }

    /**
     * 系统内部版本（构建描述，调试版含 "userdebug"）
     */
    public String getInner_Ver() {
        String ver = mTerminalApi.getProperties("ro.build.description", null);
        // When the property is missing, Build.FINGERPRINT is returned instead, so the string then
        // has the fingerprint's format, not the description's.
        return ver != null ? ver : Build.FINGERPRINT;
    }
}
