/*
 * Single-method callback; OnSure is invoked with no arguments on confirmation.
 */
package com.qd.emalls_retail.common.listener;

/**
 * @ 描述: 公告按钮点击回调
 *
 **/
public interface OnAgreementListener {
    void OnSure();
}
