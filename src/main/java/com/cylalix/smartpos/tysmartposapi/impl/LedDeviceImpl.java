/*
 * Lets callers switch a light on or off through a lazily created singleton that forwards each
 * request to the LedHelper obtained from the terminal API.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.inner.helper.LedHelper;
import com.cylalix.smartpos.tysmartposapi.modules.led.LedDevice;

/**
 * 提供灯的开关处理
 *
 */
public class LedDeviceImpl extends BasePos implements LedDevice {
    private final String TAG = "LedDeviceImpl";
    private final LedHelper mLedHelper;
    private static LedDeviceImpl ledDevice;

    private LedDeviceImpl() {
        mLedHelper = LedHelper.getInstance(getTerminalApi());
    }

    /**
     * The outer null test skips locking once the instance exists, and the inner test stops two
     * racing threads from both constructing it.
     */
    public static LedDeviceImpl getInstance() {
        if (ledDevice == null) {
            synchronized (LedDeviceImpl.class) {
                if (ledDevice == null) {
                    ledDevice = new LedDeviceImpl();
                }
            }
        }
        return ledDevice;
    }



    @Override
    public boolean setLed(int light,boolean isLightOn) {
        boolean flag = false;
        // Returns true whenever the helper exists, whatever the helper call does; false only when
        // the helper is null.
        if (mLedHelper != null) {
            mLedHelper.setLed(light,isLightOn);
            flag = true;
        }
        return flag;
    }
}
