/*
 * onKeyDown receives only a count of keys pressed, not key values; the final code and block come
 * through onGetPinPadResult.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pinpad;

/**
 * 密码键盘监听
 */
public interface PinPadResultListener {

    void onKeyDown(int count);

    void onGetPinPadResult(PinPadResult result);
}
