/*
 * Single callback that receives the chip's byte array when notified.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.listener;

/**
 * 安全芯片启动监听
 */
public interface TYSecurityChipStartedListener {

    void onSecurityChipStarted(byte[] data);
}
