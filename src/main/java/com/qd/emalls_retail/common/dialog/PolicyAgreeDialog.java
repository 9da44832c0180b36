/*
 * Shows a page loaded from a url in a fixed-height web view, with refuse and agree buttons that
 * pass the choice to an OnPolicyAgreeListener.
 */
package com.qd.emalls_retail.common.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.qd.emalls_retail.common.listener.OnPolicyAgreeListener;

/**
 * @描述: 隐私政策弹窗：显示url页面，拒绝/同意
 */
public class PolicyAgreeDialog extends BaseDialog {

    public PolicyAgreeDialog(Context context, String url, String negativeText, String positiveText, final OnPolicyAgreeListener listener) {
        super(context);
        WebView webView = new WebView(context);
        webView.loadUrl(url);
        // The height is fixed at 360 dp, e.g. 1080 pixels at density 3.0.
        addContentView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (360 * context.getResources().getDisplayMetrics().density)));
        // Not cancelable, so the back key cannot close it without a choice; listener must be
        // non-null since both callbacks call it unchecked.
        setCancelable(false);
        setPositiveButton(positiveText, new ButtonClickListener() {
            @Override
            public void onButtonClick(int which, View v) {
                listener.onConfirm();
            }
        });
        setNegativeButton(negativeText, new ButtonClickListener() {
            @Override
            public void onButtonClick(int which, View v) {
                listener.onCancel();
            }
        });
    }
}
