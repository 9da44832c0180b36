/*
 * Holds the outcome of one PIN entry: the result code and the PIN block as a string; pinBlock
 * stays null unless a setter fills it, whatever the code.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pinpad;

/**
 * 密码输入结果：0 已输入，1 无密码（直接确认），-1 取消，-2 超时，-3 其它错误
 */
public class PinPadResult {

    private int resultCode;
    private String pinBlock;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }
}
