/*
 * Stand-in for the print service client library's PrinterResult (result of a v30 print call).
 */
package com.cylalix.smartpos.printerreceipt;

public enum PrinterResult {
    PRINTER_OK(0, "ok"),
    ERROR_PRINTER_DRIVER_OUT_OF_PAPER(-1001, "out of paper"),
    ERROR_PRINTER_DRIVER_PRINT_LOW_POWER(-1002, "low power"),
    ERROR_PRINTER_DRIVER_PRINT_OVERHEATED(-1003, "overheated"),
    ERROR_PRINTER_INVALID_RECEIPT(-1004, "invalid receipt");

    private final int error;
    private final String message;

    PrinterResult(int error, String message) {
        this.error = error;
        this.message = message;
    }

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
