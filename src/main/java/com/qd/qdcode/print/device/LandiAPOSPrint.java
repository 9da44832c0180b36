/*
 * Runs print jobs for a PrinterSample on a background AsyncTask and reports each outcome to a
 * PrintListener. One shared instance keeps the context given when it is first created. Each print
 * call stores its new task in asyncTask, and each job's callbacks clear that field only if it
 * still holds that job's task, so a finishing older job cannot cancel a newer one. Payment prints
 * split the data on the separator before handing the parts to the printer.
 */
package com.qd.qdcode.print.device;

import android.content.Context;
import android.os.AsyncTask;

import com.qd.qdcode.deivce.liandi.A8.PrinterSample;
import com.qd.qdcode.print.BaseDevicePrint;
import com.qd.qdcode.print.listener.PrintListener;
import com.qd.qdcode.print.utils.PrintUtil;

/**
 * 联迪-APOS
 */
public class LandiAPOSPrint extends BaseDevicePrint {

    private static volatile LandiAPOSPrint instance;
    private Context mContext;
    private PrinterSample printerSample;

    /**
     * 获取单例实例
     */
    public static LandiAPOSPrint getInstance(Context context) {
        // Both checks run under the class lock, so the instance is created once; the context
        // passed on any later call is ignored.
        synchronized (LandiAPOSPrint.class) {
            if (instance == null) {
                synchronized (LandiAPOSPrint.class) {
                    if (instance == null) {
                        instance = new LandiAPOSPrint(context);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * 实例化
     */
    LandiAPOSPrint(Context context) {
        mContext = context;
    }


    /**
     * 自定义打印
     */
    public void printCustom(final String printData, final PrintListener listener) {
        // The previous task reference is overwritten without being cancelled, so an earlier job
        // keeps running.
        asyncTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                // A job cancelled before its background work begins prints nothing and never calls
                // the listener.
                if (isCancelled()) {
                    return null;
                }
                // Each outcome is reported through these overrides: the listener is called once,
                // then this job's task, if still the current one, is cancelled and cleared.
                final AsyncTask<Object, Object, Object> self = this;
                // The shared printerSample field is replaced by each job, so it refers to the most
                // recently started one.
                printerSample = new PrinterSample(mContext){
                    @Override
                    protected void displayPrinterInfo(String info) {
                        // Any info other than SUCCESS, in any letter case, goes to OnFail as the
                        // message with an empty code.
                        if("SUCCESS".equalsIgnoreCase(info)) {
                            listener.OnSuccess();
                        } else {
                            listener.OnFail(info,"");
                        }
                        destroyAsyncTask(self);
                    }

                    @Override
                    protected void onDeviceServiceCrash() {
                        listener.OnFail("打印失败","");
                        destroyAsyncTask(self);
                    }
                };
                printerSample.startCustomPrint(printData);

                // The return value is unused; results reach the caller only through the overridden
                // callbacks.
                return null;
            }
        };
        // THREAD_POOL_EXECUTOR lets this job run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 智能化打印
     */
    public void printPayment(final String printData, final PrintListener listener) {
        asyncTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                if (isCancelled()) {
                    return null;
                }
                // The whole resulting array goes to startPayPint, which decides how the parts are
                // printed.
                String[] strings = PrintUtil.getOtherPrintInfoArray(SEPARATOR_STAR, printData);
                final AsyncTask<Object, Object, Object> self = this;
                printerSample = new PrinterSample(mContext){
                    @Override
                    protected void displayPrinterInfo(String info) {
                        if("SUCCESS".equalsIgnoreCase(info)) {
                            listener.OnSuccess();
                        } else {
                            listener.OnFail(info,"");
                        }
                        destroyAsyncTask(self);
                    }

                    @Override
                    protected void onDeviceServiceCrash() {
                        listener.OnFail("打印失败","");
                        destroyAsyncTask(self);
                    }
                };
                printerSample.startPayPint(strings);

                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 销毁线程
     */
    private void destroyAsyncTask() {
        // cancel(true) may interrupt the worker thread if it is running; a task that is already
        // cancelled is left alone.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
        asyncTask = null;
    }

    private void destroyAsyncTask(AsyncTask<Object, Object, Object> task) {
        // This is an identity check, so only the task that is still current can clear the field.
        if (asyncTask == task) {
            destroyAsyncTask();
        }
    }

    protected AsyncTask<Object, Object, Object> asyncTask;
}
