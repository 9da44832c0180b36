/*
 * Same contract as Printer, but for the newer printer service interface. The service is bound by
 * explicit package, class and action, and debug output is turned on when it connects. Feed and
 * bitmap jobs are assembled into a ReceiptObject by one shared ReceiptBuilder and sent through
 * print. Each result's PrinterResult error is mapped to 0 (OK), -2 (out of paper), -3 (low power)
 * or -4 (overheated); any other code or an exception gives -1. A missing connection gives -6 and a
 * bad argument gives -5. initPrinter must succeed and the connection must arrive before any job.
 */
package com.cylalix.smartpos.support.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.cylalix.smartpos.printerreceipt.PrinterResult;
import com.cylalix.smartpos.printerreceipt.ReceiptBuilder;
import com.cylalix.smartpos.printerreceipt.ReceiptObject;
import com.cylalix.smartpos.typrintermanager.IPrinterInterface;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

public class PrinterV30 {
    private final String TAG = PrinterV30.class.getSimpleName();
    private final Context mContext;
    private IPrinterInterface mPrinterService;
    private PrinterInitListener mInitListener;
    /**
     * One builder is reused for every job. Each job adds its content, builds, and clears it in a
     * finally block, so each job relies on starting from an empty builder.
     */
    private ReceiptBuilder mBuilder;
    /**
     * Set from bindService's return value; releasePrinter unbinds only while this is true.
     */
    private boolean mBound;
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            TYLog.e(TAG, "onServiceDisconnected");
            mPrinterService = null;
            if(mInitListener != null){
                mInitListener.onPrinterInit(false);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            try {
                TYLog.i(TAG, "onServiceConnected");
                mPrinterService = IPrinterInterface.Stub.asInterface(service);
                // This runs before the listener is told. If it throws, the proxy is already
                // stored, so calls work, but the catch skips onPrinterInit and the caller gets no
                // callback.
                mPrinterService.enableDebug(true);
                if(mInitListener != null){
                    mInitListener.onPrinterInit(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public PrinterV30(Context context) {
        mContext = context;
        mBuilder = new ReceiptBuilder();
    }

    /**
     * 初始化打印机
     *
     * @param listener 初始化结果回调监听
     * @return 初始化结果
     */
    public boolean initPrinter(PrinterInitListener listener) {
        mInitListener = listener;
        // conn is a final field initialized at construction, so in practice this only tests
        // whether the proxy is missing.
        if (mPrinterService == null && conn != null) {
            TYLog.d(TAG, "print service bind");
            Intent i = new Intent();
            // Targets the service by explicit component plus action, unlike Printer, which binds
            // by package and action only.
            i.setClassName("com.cylalix.smartpos.typrintermanager","com.cylalix.smartpos.typrintermanager.PrinterService");
            i.setAction("com.cylalix.smartpos.typrintermanager.PrinterService.ACTION_BIND");
            mBound = mContext.getApplicationContext().bindService(i, conn,
                    Context.BIND_AUTO_CREATE);
            return mBound;
        } else {
            TYLog.d(TAG, "print service has bound");
            return true;
        }
    }

    /**
     * 释放打印机
     */
    public void releasePrinter() {
        // Unbinding happens whenever a bind request succeeded, even before onServiceConnected.
        if (mBound) {
            TYLog.d(TAG, "print service unbind");
            mContext.getApplicationContext().unbindService(conn);
            mBound = false;
            mPrinterService = null;
        } else {
            TYLog.d(TAG, "print service not bound");
        }
    }

    /**
     * 走纸
     *
     * @param mm 走纸长度
     * @return 走纸结果
     */
    public int feedPaper(int mm) {
        // The connection check comes before the argument check, so a negative mm with no
        // connection returns -6, not -5.
        if (mPrinterService == null) {
            return -6;
        }
        int ret = -1;
        if (mm < 0) {
            TYLog.e(TAG, "params error !");
            return -5;
        }
        try {
            ReceiptObject robj = mBuilder.setFeedPaperMm(mm).build();
            PrinterResult result = mPrinterService.print(robj);

            int errcode = result.getError();
            result.getMessage();
            // Only the four listed errors are recognized. For example, an out-of-paper result
            // gives -2, and an unlisted error code leaves ret at -1.
            if (errcode == PrinterResult.PRINTER_OK.getError()){
                ret = 0;
            }
            else if (errcode == PrinterResult.ERROR_PRINTER_DRIVER_OUT_OF_PAPER.getError()){
                ret = -2;
            }
            else if (errcode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_LOW_POWER.getError()){
                ret = -3;
            }
            else if (errcode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_OVERHEATED.getError()){
                ret = -4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on exception, so a failed feed leaves nothing in the builder for
            // the next job.
            mBuilder.clearBuilder();
        }
        return ret;
    }

    /**
     * 打印图片信息
     *
     * @param bitmap 图片
     * @param labelEnable 是否以标签纸形式打印
     * @return 打印结果
     */
    public int printBitmap(Bitmap bitmap, boolean labelEnable) {
        // Like feedPaper, this reports -6 before checking for a null bitmap.
        if (mPrinterService == null) {
            return -6;
        }
        int ret = -1;
        if (bitmap == null) {
            TYLog.e(TAG, "params is null !");
            return -5;
        }
        try {
            // The bitmap and the label flag are written into the shared builder and built into one
            // receipt for a single print call.
            ReceiptObject robj = mBuilder.writeToBuf(0, bitmap, labelEnable).build();
            PrinterResult result = mPrinterService.print(robj);

            int errcode = result.getError();
            result.getMessage();
            if (errcode == PrinterResult.PRINTER_OK.getError()){
                ret = 0;
            }
            else if (errcode == PrinterResult.ERROR_PRINTER_DRIVER_OUT_OF_PAPER.getError()){
                ret = -2;
            }
            else if (errcode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_LOW_POWER.getError()){
                ret = -3;
            }
            else if (errcode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_OVERHEATED.getError()){
                ret = -4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing here keeps this bitmap out of the next job, whatever the outcome.
            mBuilder.clearBuilder();
        }
        return ret;
    }


    /**
     * 使用adcBuf设置标签纸adc黑色阈值
     * @param adcBuf 阈值数组
     * @param adcBufLen 数组长度
     * @return 设置结果
     */
    public boolean setLableAdcThreshold(int[] adcBuf, int adcBufLen){
        if (mPrinterService == null) {
            return false;
        }
        try {
            // The service's boolean is returned as is. False also covers no connection and an
            // exception.
            return mPrinterService.setLableAdcThreshold(adcBuf, adcBufLen);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取打印机状态
     *
     * @return 状态信息
     */
    public int getPrinterStatus() {
        int ret = -1;
        if (mPrinterService == null) {
            TYLog.e(TAG, "print service not bound !");
            return -6;
        }
        try {
            // This queries status directly and does not use the builder, so no clearing is needed.
            // The mapping matches the print paths, and unrecognized codes give -1.
            PrinterResult result = mPrinterService.checkPrinterStatus();
            int errcode = result.getError();
            if (errcode == PrinterResult.PRINTER_OK.getError()){
                ret = 0;
            }
            else if (errcode == PrinterResult.ERROR_PRINTER_DRIVER_OUT_OF_PAPER.getError()){
                ret = -2;
            }
            else if (errcode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_LOW_POWER.getError()){
                ret = -3;
            }
            else if (errcode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_OVERHEATED.getError()){
                ret = -4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
