/*
 * Holds the outcome of one scan: a result code, whose values are listed above, and the scanned
 * content string.
 */
package com.cylalix.smartpos.tysmartposapi.modules.scanner;

/**
 * 扫码结果：0 成功，-1 结束，-2 超时，-3 错误
 */
public class ScanResult {

    private int resultCode;
    private String qrContent;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getQrContent() {
        return qrContent;
    }

    public void setQrContent(String qrContent) {
        this.qrContent = qrContent;
    }
}
