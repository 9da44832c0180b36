/*
 * Holds a screen signature or key status reply as four fields set one by one. It has no getters,
 * so its values can be read back only through toString, which prints all four; needLoop is an int,
 * not a boolean, and nothing here limits its range.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * K21 屏幕签名/按键状态
 */
public class GetSignResponseEntity {

    private int buttonID;
    private String resCode;
    private int needLoop;
    private int signCount;

    public void setButtonID(int buttonID) {
        this.buttonID = buttonID;
    }

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }

    public void setNeedLoop(int needLoop) {
        this.needLoop = needLoop;
    }

    public void setSignCount(int signCount) {
        this.signCount = signCount;
    }

    @Override
    public String toString() {
        return "GetSignResponseEntity{buttonID=" + buttonID + ", resCode=" + resCode + ", needLoop=" + needLoop + ", signCount=" + signCount + "}";
    }
}
