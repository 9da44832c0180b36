/*
 * Mutable int holder that lets a method hand back a number through its argument. It starts at 0.
 */
package com.landicorp.pinpad;

/**
 * 整数输出参数（密码键盘接口回填数值用）
 */
public class IntWraper {
    private int value;

    public IntWraper() {
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
