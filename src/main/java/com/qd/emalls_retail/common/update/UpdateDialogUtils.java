/*
 * Shows download progress in a dialog. show() or backround() starts a DownloadThread, and a
 * Handler turns its messages into a percent label, a 0–100 progress bar and StateListener calls.
 * setParams and setStateListener must come first, since show reads downloadUrl and fileName at
 * once and completion calls listener. The negative button marks the dialog cancelled and stops the
 * thread before the caller's own listener runs, which lets callers tell a user cancel from a
 * failure through isCancelled().
 */
package com.qd.emalls_retail.common.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.dialog.BaseDialog;

import java.io.File;

public class UpdateDialogUtils extends BaseDialog {

    private TextView msgText;
    private TextView pctText;
    private ProgressBar pb;
    private DownloadThread thread;
    private String downloadUrl;
    private String fileName;
    private StateListener listener;
    private boolean cancelled;
    /**
     * Only set back to 1 by resetDownloadCount; this class never reads it.
     */
    public int downloadCount = 1;

    /**
     * Bound to the looper of the thread that builds the dialog, so the download thread's messages
     * are handled there and may touch the views.
     */
    private Handler handler =new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what==DownloadThread.DOWNLOADING) {
                String pct=(String)msg.obj;
                // Example: obj "42" shows "42%" and sets the bar to 42 of its max of 100.
                pctText.setText(pct+"%");
                pb.setProgress(Integer.parseInt(pct));
            }else if(msg.what==DownloadThread.DOWNLOAD_OK){
                listener.onSucess();
            }else{
                // Every other code, including the message that cancel() posts, reaches onFailure
                // with msg.obj as its text.
                listener.onFailure((String)msg.obj);
            }
        };
    };

    public UpdateDialogUtils(Context context) {
        super(context);
        View view = getInfater().inflate(R.layout.com_dialog_progress, null);
        msgText = (TextView) view.findViewById(R.id.dialog_message);
        pctText=(TextView)view.findViewById(R.id.pct_message);
        pb = (ProgressBar) view.findViewById(R.id.progressBar1);
        pb.setMax(100);
        addContentView(view, null);
    }

    @Override
    protected void addContentView(View contentView, ViewGroup.LayoutParams layoutParams) {
        super.addContentView(contentView, layoutParams);
    }

    public void setMessage(int msgId) {
        setMessage(context.getString(msgId));
    }

    public void setMessage(CharSequence msg) {
        msgText.setText(msg);
    }

    public void setParams(String dUrl,String fileName){
        this.downloadUrl=dUrl;
        this.fileName=fileName;
    }

    public void resetDownloadCount(){
        downloadCount=1;
    }

    @Override
    public void show() {
        super.show();
        // Each show starts a fresh thread and clears the cancel flag left from any earlier run.
        cancelled=false;
        File dFile=new File(fileName);
        thread=new DownloadThread(context, downloadUrl, dFile, handler);
        thread.start();
    }

    public void show(Boolean mFlag) {
        super.show(mFlag);
        cancelled=false;
        File dFile=new File(fileName);
        thread=new DownloadThread(context, downloadUrl, dFile, handler);
        thread.start();
    }

    /**
     * Runs the download without showing the dialog. Each percent is forwarded to mHandler while
     * the bar and the StateListener are still updated.
     */
    public void backround(final Handler mHandler){
        File dFile=new File(fileName);
        Handler myHandler = new Handler(){
            public void handleMessage(Message msg) {
                if (msg.what==DownloadThread.DOWNLOADING) {
                    String pct=(String)msg.obj;
                    mHandler.sendMessage(mHandler.obtainMessage(DownloadThread.DOWNLOADING, msg.obj));
                    pb.setProgress(Integer.parseInt(pct));
                }else if(msg.what==DownloadThread.DOWNLOAD_OK){
                    listener.onSucess();
                }else{
                    listener.onFailure((String)msg.obj);
                }
            };
        };
        cancelled=false;
        thread=new DownloadThread(context, downloadUrl, dFile, myHandler);
        thread.start();
    }

    public void setNegativeButton(int textId, final ButtonClickListener clickListener) {
        setNegativeButton(context.getString(textId), clickListener);
    }

    public void setNegativeButton(CharSequence text, final ButtonClickListener clickListener) {
        super.setNegativeButton(text, new ButtonClickListener() {
            @Override
            public void onButtonClick(int which, View v) {
                // Set before cancel() so that the failure callback from cancel's DOWNLOAD_ERR sees
                // isCancelled() as true.
                cancelled=true;
                thread.cancel();
                clickListener.onButtonClick(which, v);
            }
        });
    }

    public boolean isCancelled(){
        return cancelled;
    }

    public static interface StateListener{
        void onFailure(String msg);
        void onSucess();
    }

    public void setStateListener(StateListener listener){
        this.listener=listener;
    }
}
