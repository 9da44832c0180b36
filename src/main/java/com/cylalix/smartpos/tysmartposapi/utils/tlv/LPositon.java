/*
 * Immutable pair produced during TLV parsing: vL is the length value and position is where the
 * value starts.
 */
package com.cylalix.smartpos.tysmartposapi.utils.tlv;

/**
 * TLV 解析时的长度值及值的起始位置
 */
public class LPositon {

    private final int vL;
    private final int position;

    public LPositon(int vL, int position) {
        this.vL = vL;
        this.position = position;
    }

    public int get_vL() {
        return vL;
    }

    public int get_position() {
        return position;
    }
}
