/*
 * Applies each SettingsOptions pair through TerminalApi.switchSettingsConfig in insertion order.
 * It stops at the first failure, so switches made before it stay applied when false is returned.
 * Null or empty options return false without any call.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.settings;

import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;

import java.util.Map;

/**
 * 按设置项逐一下发开关，全部成功才返回 true
 */
public class SettingsUtils {

    private final TerminalApi mTerminalApi;

    public SettingsUtils(TerminalApi terminalApi) {
        this.mTerminalApi = terminalApi;
    }

    public boolean settingsConfiguration(SettingsOptions options) {
        if (options == null || options.getOptions().isEmpty()) {
            return false;
        }
        for (Map.Entry<Integer, Boolean> e : options.getOptions().entrySet()) {
            if (!mTerminalApi.switchSettingsConfig(e.getKey(), e.getValue())) {
                return false;
            }
        }
        return true;
    }
}
