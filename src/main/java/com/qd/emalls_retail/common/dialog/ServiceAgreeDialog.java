/*
 * Shows a url's page in a web view 360 dp tall with one confirm button, which calls OnSure on the
 * listener.
 */
package com.qd.emalls_retail.common.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.listener.OnAgreementListener;

/**
 * @描述: 服务协议弹窗：显示url页面，确定
 */
public class ServiceAgreeDialog extends BaseDialog {

    public ServiceAgreeDialog(Context context, String url, final OnAgreementListener listener) {
        super(context);
        WebView webView = new WebView(context);
        webView.loadUrl(url);
        addContentView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (360 * context.getResources().getDisplayMetrics().density)));
        // Unlike the policy dialog this one stays cancelable, so the back key closes it without
        // calling the listener; the listener is called unchecked.
        setPositiveButton(context.getString(R.string.sure), new ButtonClickListener() {
            @Override
            public void onButtonClick(int which, View v) {
                listener.OnSure();
            }
        });
    }
}
