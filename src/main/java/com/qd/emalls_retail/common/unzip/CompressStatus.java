/*
 * Bundle keys and Message.what codes passed from ZipUtil's progress thread to the handler in
 * UnZipDialogUtils.
 */
package com.qd.emalls_retail.common.unzip;

/**
 * @描述: 压缩解压的状态
 */
public class CompressStatus {
    public static final String PERCENT = "PERCENT";
    public static final String ERROR_COM = "ERROR";
    public static final int START = 10000;
    public static final int HANDLING = 10001;
    public static final int COMPLETED = 10002;
    public static final int ERROR = 10003;
}
