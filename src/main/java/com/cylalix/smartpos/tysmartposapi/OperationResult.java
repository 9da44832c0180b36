/*
 * Mutable holder pairing an int status code with a string payload.
 */
package com.cylalix.smartpos.tysmartposapi;

/**
 * 操作结果：状态码 0 成功，1 无设备或无响应，2 参数错误，其它为设备状态字；数据为十六进制字符串
 */
public class OperationResult {

    /**
     * Starts at 1, so a result never filled in reports no device or response rather than success.
     */
    private int statusCode = 1;
    private String data;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
