/*
 * A progress dialog that starts extracting a zip file when it is shown and displays the progress
 * that ZipUtil reports. Call setParams and setStateListener before either show overload, because
 * show passes fileName and destPath to ZipUtil, and both the handler and the start-failure path
 * call the listener. ZipUtil's polling thread posts HANDLING, COMPLETED or ERROR messages to the
 * handler. The handler updates the percent label and bar, or passes the outcome to StateListener.
 */
package com.qd.emalls_retail.common.unzip;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qd.common.commonutils.ResourceUtil;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.dialog.BaseDialog;

import net.lingala.zip4j.exception.ZipException;

/**
 * @描述: 解压缩对话框
 */
public class UnZipDialogUtils extends BaseDialog {

    /**
     * Counter that resetDownloadCount sets back to 1.
     */
    public int count = 1;
    private TextView msgText;
    private TextView pctText;
    private ProgressBar pb;
    private String fileName;
    private String destPath;
    private StateListener listener;
    /**
     * 解压进度处理
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data;
            switch (msg.what) {
                //解压进度
                case CompressStatus.HANDLING:
                    data = msg.getData();
                    // The same value drives the label and the bar. With the bar max at 100, a
                    // value of 42 shows "42%" and fills 42 of 100.
                    int percent = data.getInt(CompressStatus.PERCENT);
                    pctText.setText(percent + "%");
                    pb.setProgress(percent);
                    break;
                //解压完成
                case CompressStatus.COMPLETED:
                    // The COMPLETED bundle is ignored here. The handler only notifies the listener
                    // and does not dismiss the dialog itself.
                    listener.onSuccess();
                    break;
                //解压出错
                case CompressStatus.ERROR:
                    // The text comes from the exception message that ZipUtil caught, so it may be
                    // null if the sleep was interrupted.
                    String errorMsg = msg.getData().getString(CompressStatus.ERROR_COM);
                    listener.onFailure(errorMsg);
                    break;
            }

        }
    };

    public UnZipDialogUtils(Context context) {
        super(context);
        View v = getInfater().inflate(R.layout.com_dialog_progress, null);
        msgText = (TextView) v.findViewById(R.id.dialog_message);
        pctText = (TextView) v.findViewById(R.id.pct_message);
        pb = (ProgressBar) v.findViewById(R.id.progressBar1);
        // A maximum of 100 matches the 0 to 100 percent that zip4j's monitor reports.
        pb.setMax(100);
        addContentView(v, null);
    }

    protected void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);

    }

    /**
     * 设置信息提示
     *
     * @param resId
     */
    public void setMessage(int resId) {
        setMessage(context.getString(resId));
    }

    /**
     * 设置信息提示
     *
     * @param text
     */
    public void setMessage(CharSequence text) {
        this.msgText.setText(text);
    }

    public void setParams(String fileName, String destPath) {
        this.destPath = destPath;
        this.fileName = fileName;
    }

    /**
     * 重置下载次数
     */
    public void resetDownloadCount() {
        this.count = 1;
    }

    @Override
    public void show() {
        super.show();
        try {
            // Extraction starts only after super.show, so the dialog is already visible. This call
            // returns quickly because zip4j extracts on its own thread; progress arrives later
            // through the handler.
            ZipUtil.unZipFileWithProgress(fileName, destPath, handler, true);
        } catch (ZipException e) {
            e.printStackTrace();
            listener.onFailure(ResourceUtil.getStringById("resource_unzip_error"));
        }

    }

    /**
     * 显示信息提示框
     *
     * @param cancelable 是否可取消
     */
    public void show(Boolean cancelable) {
        super.show(cancelable);
        try {
            ZipUtil.unZipFileWithProgress(fileName, destPath, handler, true);
        } catch (ZipException e) {
            e.printStackTrace();
            // Both show overloads report a start failure to the listener.
            listener.onFailure(ResourceUtil.getStringById("resource_unzip_error"));
        }
    }


    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * 解压状态
     */
    public interface StateListener {
        /**
         * 完成
         */
        void onSuccess();

        /**
         * 错误
         */
        void onFailure(String errorMsg);
    }
}
