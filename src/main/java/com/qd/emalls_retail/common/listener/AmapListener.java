/*
 * Single no-argument callback that signals success through onSuccess.
 */
package com.qd.emalls_retail.common.listener;

/**
 * @描述: 高德缓存监听回调
 */
public interface AmapListener {
    void onSuccess();
}
