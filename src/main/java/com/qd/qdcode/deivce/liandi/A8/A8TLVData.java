package com.qd.qdcode.deivce.liandi.A8;

import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.TLVData;

/**
 * A8 参数串中的一个 TLV 项（解析和取值同引擎的 TLVData）
 */
public class A8TLVData extends TLVData {

    private A8TLVData(byte[] data, int offset) {
        super(data, offset);
    }

    /** 从 data 的 offset 处解析一项 */
    public static A8TLVData fromRawData(byte[] data, int offset) {
        return new A8TLVData(data, offset);
    }

    /** BCD 金额值的 GBK 数字串，如 000000100000 */
    public byte[] getGBKNumberValue() {
        return ByteUtil.toGBK(getValue());
    }
}
