/*
 * Collects setting code to on/off pairs through chained set calls in a LinkedHashMap. Setting a
 * code twice keeps its first position but takes the last value, and getOptions hands out the live
 * map.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 系统设置项开关：设置项代码 -> 是否允许
 */
public class SettingsOptions {

    private final Map<Integer, Boolean> options = new LinkedHashMap<>();

    public SettingsOptions set(int code, boolean enable) {
        options.put(code, enable);
        return this;
    }

    public Map<Integer, Boolean> getOptions() {
        return options;
    }
}
