/*
 * Two-choice callback; onConfirm or onCancel reports which of the two buttons was taken.
 */
package com.qd.emalls_retail.common.listener;

/**
 * @ 描述: 政策变更提示弹窗按钮回调
 */
public interface OnPolicyAgreeListener {
    void onConfirm();
    void onCancel();
}
