/*
 * Single-method callback with no arguments, invoked through onPress.
 */
package com.qd.emalls_retail.common.listener;

/**
 * @描述:协议链接点击监听
 */
public interface AgreeLinkListener {
    void onPress();
}
