/*
 * Plain holder with public mutable fields for an error code and message, set by the constructor.
 */
package com.landicorp.test.mpayresponse;

/**
 * 通讯出错回调的错误码与错误信息
 */
public class OnErrorResp {
    public int code;
    public String msg;

    public OnErrorResp(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
