/*
 * Declares beeper control: a default beep, beeps with loop, rate and voice values and an optional
 * source id, and a release call.
 */
package com.cylalix.smartpos.tysmartposapi.modules.beeper;

/**
 * 蜂鸣器模块接口
 */
public interface BeeperDevice {

    void beep();

    void beep(int loop, float rate, float voice);

    void beep(int sourceId, int loop, float rate, float voice);

    void releaseBeeper();
}
