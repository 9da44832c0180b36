/*
 * Two-outcome callback; onSuccess or onFail reports the result of a permission request.
 */
package com.qd.emalls_retail.common.listener;

/**
 * @描述: 权限监听器
 */
public interface PermListener {
    void onSuccess();

    void onFail();
}
