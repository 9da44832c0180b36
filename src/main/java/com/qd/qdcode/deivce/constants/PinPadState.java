/*
 * Integer PIN pad entry results from 8000 to 8005. They are declared out of numeric order, so
 * cancel is 8002, PIN is 8001 and timeout is 8003 whatever their position.
 */
package com.qd.qdcode.deivce.constants;

public class PinPadState {

    /**
     * 密码校验成功
     */
    public static final int PINPAD_INPUT_PASSWORD_SUCESS = 8000;
    /**
     * 取消输入密码
     */
    public static final int PINPAD_INPUT_PASSWORD_CANCEL = 8002;
    /**
     * 输入密码错误
     */
    public static final int PINPAD_INPUT_PASSWORD_ERROR = 8004;
    /**
     * PIN (暂不是真实含义，等待 SDK 提供)
     */
    public static final int PINPAD_INPUT_PASSWORD_PIN = 8001;
    /**
     * 密码校验超时
     */
    public static final int PINPAD_INPUT_PASSWORD_TIMEOUT = 8003;
    /**
     * 输入密码异常
     */
    public static final int PINPAD_INPUT_PASSWORD_EXCEPTION = 8005;
}
