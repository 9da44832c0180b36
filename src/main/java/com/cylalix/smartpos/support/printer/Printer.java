/*
 * Wraps a bound Android print service that exposes IPrinter. initPrinter binds to it by package
 * and action, and the shared ServiceConnection stores the proxy and reports the outcome to the
 * caller's listener. The feed, bitmap and status calls each call startPrint on the proxy before
 * their own request, then turn the service's codes into one result scheme through checkStatus. In
 * that scheme 0 is success, -5 is a bad argument and -6 means no connection. Callers are expected
 * to call initPrinter and wait for onPrinterInit(true) before printing, and to call releasePrinter
 * when done.
 */
package com.cylalix.smartpos.support.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.cylalix.smartpos.typrintermanager.aidl.IPrinter;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

public class Printer {
    private final String TAG = Printer.class.getSimpleName();
    private final Context mContext;
    /**
     * Proxy set in onServiceConnected. It is null before the connection arrives, after a
     * disconnect and after release, and getPrinterStatus treats null as "not connected" (-6).
     */
    private IPrinter mPrinter;
    private PrinterInitListener mInitListener;
    /**
     * Holds the result of the last bindService call, and only this decides whether releasePrinter
     * unbinds.
     */
    private boolean mBound;

    /**
     * One connection object is kept for the instance because unbindService must receive the same
     * object that was passed to bindService.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            TYLog.e(TAG, "onServiceDisconnected");
            // Clearing the proxy makes later status and feed calls return -6, and lets a later
            // initPrinter issue a new bind.
            mPrinter = null;
            if (mInitListener != null) {
                mInitListener.onPrinterInit(false);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            try {
                TYLog.i(TAG, "onServiceConnected");
                // If anything in this block throws, the listener gets no callback at all.
                mPrinter = IPrinter.Stub.asInterface(service);
                if (mInitListener!= null) {
                    mInitListener.onPrinterInit(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public Printer(Context context) {
        mContext = context;
    }

    /**
     * 初始化打印机
     *
     * @param listener 初始化结果回调监听
     * @return 初始化结果
     */
    public boolean initPrinter(PrinterInitListener listener) {
        // The listener is replaced on every call. When a proxy already exists, the method returns
        // true without invoking it, so callers should not wait for a callback then.
        mInitListener = listener;
        if (mPrinter == null) {
            TYLog.d(TAG, "print service bind");
            Intent i = new Intent();
            i.setPackage("com.cylalix.smartpos.typrintermanager");
            i.setAction("com.cylalix.smartpos.typrintermanager.PRINT_SERVICE");
            // True only means the bind request was accepted; the proxy arrives later through conn.
            // The application context keeps the binding independent of any activity.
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
        // Unbinding happens whenever a bind request was accepted, connected or not.
        if (mBound) {
            TYLog.d(TAG, "print service unbind");
            mContext.getApplicationContext().unbindService(conn);
            mBound = false;
            mPrinter = null;
        } else {
            TYLog.w(TAG, "print service not bound");
        }
    }

    /**
     * 走纸
     *
     * @param mm 走纸长度
     * @return 走纸结果
     */
    public int feedPaper(int mm) {
        int ret = -1;
        // A zero length passes; a negative one returns -5 before the service is touched.
        if (mm < 0) {
            TYLog.e(TAG, "params error !");
            return -5;
        }
        try {
            // The status check runs first, and any nonzero result is returned unchanged. For
            // example, a device status of 1 becomes -2 in checkStatus and is returned without
            // feeding, and no proxy gives -6.
            int result = getPrinterStatus();
            if (result != 0) {
                return result;
            }
            mPrinter.startPrint();
            mPrinter.feedPaper(mm);
            // Reached only if both remote calls succeed; an exception leaves -1.
            ret = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 打印图片信息
     *
     * @param bitmap 图片
     * @return 打印结果
     */
    public int printBitmap(Bitmap bitmap) {
        int ret = -1;
        if (bitmap == null) {
            TYLog.e(TAG, "params is null !");
            return -5;
        }
        try {
            // No status check or null check is done here. If the proxy is null or the call throws,
            // ret stays -1, which checkStatus keeps as -1.
            mPrinter.startPrint();
            ret = mPrinter.printBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkStatus(ret);
    }

    /**
     * 获取打印机状态
     *
     * @return 状态信息
     */
    public int getPrinterStatus() {
        int status = 0;
        if (mPrinter == null) {
            return -6;
        }
        try {
            mPrinter.startPrint();
            status = mPrinter.getPrinterDeviceStatus();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from either remote call is reported as general failure.
            status = -1;
        }
        status = checkStatus(status);
        return status;
    }

    // 将打印服务返回的状态码转换为统一的结果码
    private int checkStatus(int status){
        int result;
        if (status == 0){
            result = 0;
        }else if (status == 1){
            result = -2;
        } else if (status == -1
                || status == -2
                || status == -3){
            result = -1;
        }else if (status == -11){
            result = -3;
        } else if (status == -12){
            result = -4;
        } else{
            result = status;
        }
        return result;
    }
}
