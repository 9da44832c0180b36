/*
 * Singleton that forwards LED requests to TerminalApi.setLed. The light number passes through
 * unchanged, and the on/off flag becomes the service's flash parameter. The TerminalApi from the
 * first getInstance call is kept for all later calls.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;

/**
 * LED 控制，经 POS 服务
 */
public class LedHelper {

    private static LedHelper mLedHelper;
    private final TerminalApi mTerminalApi;

    private LedHelper(TerminalApi terminalApi) {
        this.mTerminalApi = terminalApi;
    }

    public static synchronized LedHelper getInstance(TerminalApi terminalApi) {
        if (mLedHelper == null) {
            mLedHelper = new LedHelper(terminalApi);
        }
        return mLedHelper;
    }

    public void setLed(int light, boolean isLightOn) {
        mTerminalApi.setLed(light, isLightOn);
    }
}
