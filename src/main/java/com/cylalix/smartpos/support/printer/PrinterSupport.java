/*
 * Facade that picks one of two printer backends in init and forwards every call to it. The older
 * Printer is used when DeviceSupport.isOldVersion() is true, otherwise PrinterV30. After init
 * exactly one backend field is set. init must run before anything else; until then the int methods
 * return -1, initPrinter and setLableAdcThreshold return false, and releasePrinter does nothing.
 * Label printing options reach only PrinterV30.
 */
package com.cylalix.smartpos.support.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.cylalix.smartpos.support.DeviceSupport;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;

public class PrinterSupport {
    private Printer  mPrinter;
    private PrinterV30 mPrinterV30;

    public PrinterSupport() {
    }

    /**
     * Chooses the backend once; the other field stays null, which is how every later method finds
     * the active backend.
     */
    public void init(Context context){
        if (DeviceSupport.isOldVersion()) {
            mPrinter = new Printer(context);
        } else {
            mPrinterV30 = new PrinterV30(context);
        }
    }

    /**
     * Returns false when init has not run.
     */
    public boolean initPrinter(PrinterInitListener listener){
        if (mPrinter != null) {
            return mPrinter.initPrinter(listener);
        } else if (mPrinterV30 != null){
            return mPrinterV30.initPrinter(listener);
        }
        return false;
    }

    public void releasePrinter(){
        // Two separate checks, not else-if, so whichever backend exists is released.
        if (mPrinter != null) {
            mPrinter.releasePrinter();
        }
        if (mPrinterV30 != null){
            mPrinterV30.releasePrinter();
        }
    }

    public int getPrinterStatus(){
        if (mPrinter != null) {
            return mPrinter.getPrinterStatus();
        } else if (mPrinterV30 != null){
            return mPrinterV30.getPrinterStatus();
        }
        // Without a backend this gives -1, the general failure code, not the -6 "not connected"
        // code the backends use.
        return -1;
    }

    public int feedPaper(int mm){
        if (mPrinter != null) {
            return mPrinter.feedPaper(mm);
        } else if (mPrinterV30 != null){
            return mPrinterV30.feedPaper(mm);
        }
        return -1;
    }


    /**
     * 打印图片
     * @param bitmap 图片
     * @param LabelEnable 是否以标签纸形式打印（仅新版打印服务支持）
     * @return 打印结果
     */
    public int printBitmap(Bitmap bitmap, boolean LabelEnable){
        if (mPrinter != null) {
            // LabelEnable is dropped here because the older Printer has no label mode.
            return mPrinter.printBitmap(bitmap);
        } else if (mPrinterV30 != null){
            return mPrinterV30.printBitmap(bitmap, LabelEnable);
        }
        return -1;
    }

    /**
     * 使用adcBuf设置标签纸adc黑色阈值（仅新版打印服务支持）
     * @param adcBuf 阈值数组
     * @param adcBufLen 数组长度
     * @return 设置结果
     */
    public boolean setLableAdcThreshold(int[] adcBuf, int adcBufLen){
        // False both before init and on the older backend, indistinguishable from a failed
        // setting.
        if (mPrinterV30 != null){
            return mPrinterV30.setLableAdcThreshold(adcBuf, adcBufLen);
        }
        return false;
    }
}
