/*
 * Takes a one-time snapshot of serial number, model, service version, Android release and inner
 * build description when constructed. All fields are final, so seeing changes needs a new
 * instance, which getInstance makes on every call. innerVersion has no getter and appears only in
 * toString.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.inner;

import android.os.Build;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;

/**
 * 终端信息：序列号、型号、POS 服务版本、系统版本
 */
public class DeviceInformation {

    private final String serialNumber;
    private final String model;
    private final String serviceVersion;
    private final String androidVersion;
    private final String innerVersion;

    private DeviceInformation(DeviceApi deviceApi, TerminalApi terminalApi) {
        // With deviceApi present, the serial comes from it. Otherwise getDeviceInfo() is called up
        // to twice, once for the null check and once for getAndroidSN, and a null result gives a
        // null serial. terminalApi is used without a check in both cases.
        this.serialNumber = deviceApi != null ? deviceApi.getDeviceSN()
                : (terminalApi.getDeviceInfo() != null ? terminalApi.getDeviceInfo().getAndroidSN() : null);
        // The null default means model is null when the property is unset.
        this.model = terminalApi.getProperties("ro.config.ty_model", null);
        this.serviceVersion = terminalApi.getVersionName();
        this.androidVersion = Build.VERSION.RELEASE;
        this.innerVersion = new VersionInfoController(deviceApi, terminalApi).getInner_Ver();
    }

    /**
     * 每次调用重新读取
     */
    public static DeviceInformation getInstance(DeviceApi deviceApi, TerminalApi terminalApi) {
        return new DeviceInformation(deviceApi, terminalApi);
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    @Override
    public String toString() {
        return "DeviceInformation{sn=" + serialNumber + ", model=" + model + ", service=" + serviceVersion
                + ", android=" + androidVersion + ", inner=" + innerVersion + "}";
    }
}
