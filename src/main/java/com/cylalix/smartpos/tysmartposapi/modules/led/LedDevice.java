/*
 * One call switches a numbered light on or off and reports success as a boolean.
 */
package com.cylalix.smartpos.tysmartposapi.modules.led;

/**
 * LED模块接口
 */
public interface LedDevice {

    boolean setLed(int light,boolean isLightOn);
}
