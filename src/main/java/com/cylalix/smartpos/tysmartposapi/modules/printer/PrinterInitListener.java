/*
 * Reports, as one boolean, whether binding the print service succeeded.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

/**
 * 打印机初始化（绑定打印服务）结果监听
 */
public interface PrinterInitListener {

    void onPrinterInit(boolean isSuccess);
}
