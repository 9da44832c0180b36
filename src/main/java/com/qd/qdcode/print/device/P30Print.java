/*
 * Prints text through an ITYSmartPosApi printer, initialising the printer before each job and
 * turning the numeric print result into a PrintListener call. Nothing is printed unless the init
 * callback reports true. Payment prints split the data on the separator, print the first part, and
 * if that returns 0 and a second part exists, print the second part three seconds later through a
 * Handler. The barcode variant also prints a barcode of the order id after the second part.
 * handleResult releases the printer and reports the final code.
 */
package com.qd.qdcode.print.device;

import android.graphics.Bitmap;
import android.os.Handler;

import com.qd.common.commonutils.ResourceUtil;
import com.qd.qdcode.print.BaseDevicePrint;
import com.qd.qdcode.print.listener.PrintListener;
import com.qd.qdcode.print.utils.PrintUtil;
import com.qd.qdcode.print.utils.QrUtil;
import com.qd.qdcode.utils.StringUtil;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;

/**
 * P30设备打印
 */
public class P30Print extends BaseDevicePrint {
    private static volatile P30Print instance;
    /**
     * 设备接口
     */
    private ITYSmartPosApi tyApi;

    /**
     * 获取单例实例
     */
    public static P30Print getInstance(ITYSmartPosApi tyApi) {
        // The API passed on any later call is ignored once the instance exists.
        synchronized (P30Print.class) {
            if (instance == null) {
                synchronized (P30Print.class) {
                    if (instance == null) {
                        instance = new P30Print(tyApi);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * 实例化
     */
    P30Print(ITYSmartPosApi tyApi) {
        this.tyApi = tyApi;
    }


    /**
     * 自定义打印
     */
    public void printCustom(final String printData, final PrintListener listener) {
        tyApi.initPrinter(new PrinterInitListener() {
            @Override
            public void onPrinterInit(boolean bln) {
                // If init reports false, nothing prints, the printer is not released and the
                // listener is never called.
                if (bln) {
                    // The fixed arguments are the same for every text print in this class; the
                    // returned code decides success or failure.
                    int result = tyApi.printText(printData, (byte) 1, (short) 3, false);
                    handleResult(tyApi, result, listener);
                }
            }
        });
    }

    /**
     * 智能化普通打印
     */
    public void printPayment(final String printData, final PrintListener listener) {
        final String[] printArray = PrintUtil.getOtherPrintInfoArray(SEPARATOR_STAR, printData);
        tyApi.initPrinter(new PrinterInitListener() {
            @Override
            public void onPrinterInit(boolean bln) {
                if (bln) {
                    final String printStr0 = printArray[0];
                    // Only the first two parts are used.
                    final String printStr1 = printArray.length > 1 ? printArray[1] : null;

                    int result_1 = tyApi.printText(printStr0, (byte) 1, (short) 3, false);
                    // A slip without a second part is done after the first.
                    if (result_1 == 0 && printStr1 != null) {
                        // The no-argument Handler binds to the looper of the thread delivering
                        // onPrinterInit, and its construction throws if that thread has none.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int result_2 = tyApi.printText(printStr1, (byte) 1, (short) 3, false);
                                // Only the second part's result is reported to the listener.
                                handleResult(tyApi, result_2, listener);
                            }
                        }, 3000);
                    } else {
                        // Reached when the first print returned nonzero or there is no second
                        // part; the first result is reported.
                        handleResult(tyApi, result_1, listener);
                    }
                }
            }
        });
    }


    /**
     * 智能化条码打印
     */
    public void printPayment(final String printData, final String payOrderId, final PrintListener listener) {
        final String[] printArray = PrintUtil.getOtherPrintInfoArray(SEPARATOR_STAR, printData);
        tyApi.initPrinter(new PrinterInitListener() {
            @Override
            public void onPrinterInit(boolean bln) {
                if (bln) {
                    final String printStr0 = printArray[0];
                    final String printStr1 = printArray.length > 1 ? printArray[1] : null;

                    int result_1 = tyApi.printText(printStr0, (byte) 1, (short) 3, false);
                    // A slip without a second part is done after the first.
                    if (result_1 == 0 && printStr1 != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int result_2 = tyApi.printText(printStr1, (byte) 1, (short) 3, false);
                                // The barcode prints only after a second part printed with 0 and
                                // with a non-empty order id; the results of printBitmap and
                                // feedPaper are not checked, so the reported code is still
                                // result_2.
                                if (!StringUtil.isEmpty(payOrderId) && result_2 == 0) {
                                    //生成条码
                                    Bitmap bitmap = QrUtil.createBarCode(payOrderId, 380, 56);
                                    //打印条码
                                    tyApi.printBitmap(bitmap);
                                    //最后进纸
                                    tyApi.feedPaper(12);
                                }
                                handleResult(tyApi, result_2, listener);
                            }
                        }, 3000);
                    } else {
                        // With no second part, no barcode is printed even when an order id is
                        // given.
                        handleResult(tyApi, result_1, listener);
                    }
                }
            }
        });
    }

    /**
     * 处理结果
     */
    private void handleResult(ITYSmartPosApi tyApi, int result, PrintListener listener) {
        // The printer is released before any result is reported, whatever the code.
        tyApi.releasePrinter();
        // A code outside -6 to 0 releases the printer but calls neither listener method.
        switch (result) {
            case -6:
                listener.OnFail(ResourceUtil.getStringById("unbind_server"), "-6");
                break;
            case -5:
                listener.OnFail(ResourceUtil.getStringById("print_params_error"), "-5");
                break;
            case -4:
                listener.OnFail(ResourceUtil.getStringById("high_temperature"), "-4");
                break;
            case -3:
                listener.OnFail(ResourceUtil.getStringById("low_battery_level"), "-3");
                break;
            case -2:
                listener.OnFail(ResourceUtil.getStringById("out_of_paper"), "-2");
                break;
            case -1:
                listener.OnFail(ResourceUtil.getStringById("abnormal_printing"), "-1");
                break;
            case 0:
                // Only 0 counts as success.
                listener.OnSuccess();
                break;
        }
    }
}
