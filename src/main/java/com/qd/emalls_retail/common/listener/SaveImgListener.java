/*
 * Two-outcome callback reporting whether saving an image locally succeeded or failed.
 */
package com.qd.emalls_retail.common.listener;

/**
 * @ 描述:保存图片至本地回调
 */
public interface SaveImgListener {
    void onSuccess();
    void onFail();
}
