/*
 * Reads Android system properties through GPMethods to report the device's model string, whether
 * it is an older model and whether an SE is present.
 */
package com.cylalix.smartpos.support;

import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

/**
 * @Function: 设备工具类
 */
public class DeviceSupport {
    /**
     * 是否是老款设备
     *
     * @return true：老款设备  false：新款设备
     */
    public static boolean isOldVersion() {
        String model = GPMethods.getProperty("ro.config.ty_model", "P20L");
        TYLog.i("DeviceSupport", "model : " + model);
        // Older means the model contains P20L but not P20LS: "P20L" gives true, "P20LS" false and
        // "P20" false; a missing property defaults to "P20L", so it counts as older.
        return model.contains("P20L") && !model.contains("P20LS");
    }

    /**
     * 是否支持SE
     *
     * @return true：支持  false:不支持
     */
    public static boolean isSeExist() {
        String model = GPMethods.getProperty("ro.config.se_exists", "true");
        TYLog.i("DeviceSupport", "is SE exist : " + model);
        // parseBoolean is true only for "true" in any letter case, so a missing property (default
        // "true") means present, and any other value means absent.
        return Boolean.parseBoolean(model);
    }

    /**
     * 获取SE子板型号P20，P20L
     */
    public static String getDevicePn() {
        return GPMethods.getProperty("ro.config.ty_model", "");
    }
}
