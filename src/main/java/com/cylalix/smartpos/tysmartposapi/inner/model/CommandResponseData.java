/*
 * Result object shared by DeviceApi calls and the helpers. TagHelper and
 * CardReaderHelper.verifyKey test getStatusCode() == 0x9000, while CardReaderHelper.isOk looks
 * only at whether data is Boolean.TRUE.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

/**
 * 指令执行结果：状态码（0x9000 成功）及数据（十六进制字符串、Boolean 或 byte[]）
 * 无响应时状态码保持默认值 -32
 */
public class CommandResponseData {

    private int statusCode = -32;
    private Object data;

    /**
     * Leaves statusCode at -32 and data null until the setters are called.
     */
    public CommandResponseData() {
    }

    public CommandResponseData(int statusCode, Object data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
