/*
 * Callback that delivers a single String code through onResult.
 */
package com.qd.emalls_retail.common.listener;

/**
 * @描述: 微信广播回调
 */
public interface WXBroadcastListener {
    void onResult(String code);
}
