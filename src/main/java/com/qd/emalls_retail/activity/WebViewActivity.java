/*
 * Shows one web page in its own screen with a title bar and a back control. initView enables
 * JavaScript and DOM storage. initPresenter reads the title, type and url extras and loads the
 * page. The back key walks back through the page history before it leaves the screen.
 */
package com.qd.emalls_retail.activity;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qd.common.base.BaseActivity;
import com.qd.emalls_retail.R;

/**
 * 新窗口打开网页（H5 openUrlByNewWeb），extras：type（1 为网页地址）、url、title
 */
public class WebViewActivity extends BaseActivity {

    public static final int TYPE_URL = 1;

    private LinearLayout ll_back;
    private TextView titleText;

    @Override
    public int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initView() {
        ll_back = findViewById(R.id.ll_back);
        titleText = findViewById(R.id.web_title);
        webView = findViewById(R.id.web_content);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void initPresenter() {
        titleText.setText(getIntent().getStringExtra("title"));
        // A missing type extra defaults to TYPE_URL, so the url is still loaded.
        if (getIntent().getIntExtra("type", TYPE_URL) == TYPE_URL) {
            webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }

    @Override
    protected void initListener() {
        // The on-screen back control closes the screen at once, unlike the hardware back key
        // below.
        ll_back.setOnClickListener(v -> finish());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
