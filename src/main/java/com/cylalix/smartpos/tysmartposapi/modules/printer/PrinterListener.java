/*
 * Receives a print job's start and end by name, paper running out, and errors given as a code and
 * message.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

/**
 * 打印过程监听
 */
public interface PrinterListener {

    void onPrinterStart(String name);

    void onPrinterEnd(String name);

    void onPrinterOutOfPaper();

    void onPrinterError(int code, String message);
}
