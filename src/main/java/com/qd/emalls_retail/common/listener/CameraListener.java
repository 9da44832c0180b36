/*
 * Callback that hands a captured Bitmap to its implementer through onCaptured.
 */
package com.qd.emalls_retail.common.listener;

import android.graphics.Bitmap;

/**
 * @ 描述:照相机回调监听
 */
public interface CameraListener {
    void onCaptured(Bitmap bitmap);
}
