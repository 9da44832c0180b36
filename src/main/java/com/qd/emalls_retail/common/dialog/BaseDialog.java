/*
 * Builds a dialog from code: a vertical root holds a content area that subclasses fill and a
 * button row aligned to the end. The Android Dialog is created on the first show and reuses the
 * same root view after that. show, show(Boolean) and dismiss all go through runOnUi, so they can
 * be called from any thread. Button clicks dismiss the dialog before they call the listener.
 */
package com.qd.emalls_retail.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * @描述: 对话框基类：内容区 + 按钮栏，内部持有一个Dialog（在UI线程创建和显示）
 */
public class BaseDialog {

    /**
     * 按钮回调，which 0 为确定，1 为取消
     */
    public interface ButtonClickListener {
        void onButtonClick(int which, View v);
    }

    protected Context context;
    private final LinearLayout rootView;
    private final LinearLayout contentLayout;
    private final LinearLayout buttonLayout;
    private Dialog dialog;
    /**
     * Stored so that a cancelable setting made before the Dialog exists is applied when showNow
     * creates it.
     */
    private boolean cancelable = true;

    public BaseDialog(Context context) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        rootView.setPadding(pad, pad, pad, pad);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.END);
        rootView.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int v) {
        // Converts dp to pixels and truncates, e.g. 16 at density 1.5 gives 24 and 15 at density
        // 1.33 gives 19.
        return (int) (v * context.getResources().getDisplayMetrics().density);
    }

    protected LayoutInflater getInfater() {
        return LayoutInflater.from(context);
    }

    protected void addContentView(View view, ViewGroup.LayoutParams params) {
        if (params == null) {
            // A null params fills the width and wraps the height.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        contentLayout.addView(view, params);
    }

    protected void setPositiveButton(CharSequence text, ButtonClickListener listener) {
        addButton(android.R.id.button1, 0, text, listener);
    }

    public void setNegativeButton(CharSequence text, ButtonClickListener listener) {
        addButton(android.R.id.button2, 1, text, listener);
    }

    private void addButton(int id, final int which, CharSequence text, final ButtonClickListener listener) {
        // Reusing the same id replaces an earlier button of that kind, so each kind appears at
        // most once.
        View old = buttonLayout.findViewById(id);
        if (old != null) {
            buttonLayout.removeView(old);
        }
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so a listener that opens another dialog or closes the screen
                // does not leave this one showing.
                dismiss();
                if (listener != null) {
                    listener.onButtonClick(which, v);
                }
            }
        });
        // 确定按钮在右
        if (which == 0) {
            buttonLayout.addView(button);
        } else {
            // Inserting at index 0 keeps cancel to the left of confirm, whatever order the two
            // setters run in.
            buttonLayout.addView(button, 0);
        }
    }

    public BaseDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
        return this;
    }

    public void show() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        });
    }

    /**
     * 显示，cancelable 为是否可取消（子类以 show(Boolean) 覆盖，开始下载或解压）
     */
    public void show(Boolean cancelable) {
        // The Boolean is unboxed here, so null throws a NullPointerException.
        setCancelable(cancelable);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        });
    }

    private void showNow() {
        // Skips showing for a finishing activity, whose window can no longer host a dialog.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rootView);
        }
        dialog.setCancelable(cancelable);
        // Touches outside never cancel, even when cancelable lets the back key do so.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void dismiss() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Does nothing if the dialog was never created or is already hidden.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void runOnUi(Runnable r) {
        // On the main thread the work runs at once; on other threads it is posted through the
        // activity or through a main-looper Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(r);
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
