/*
 * Base AppCompatActivity for the app's pages. onCreate initialises ResourceUtil and AppConfig with
 * the application context, registers the page with AppManager, sets the layout, then calls the
 * subclass hooks. onDestroy dismisses the progress dialog and unregisters the page. The toast,
 * progress and URL helpers run their work through runOnUiThread, so they can be called from any
 * thread.
 */
package com.qd.common.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.Toast;

import com.qd.common.baseapp.AppManager;
import com.qd.common.commonutils.ResourceUtil;
import com.qd.emalls_retail.common.AppConfig;

/**
 * 页面基类：setContentView(getLayoutId())，再依次 initView、initPresenter、initListener
 */
public abstract class BaseActivity extends AppCompatActivity {

	protected Context mContext;
	/**
	 * Never assigned here. A subclass sets it, and openUrl does nothing while it is null.
	 */
	protected WebView webView;
	private ProgressDialog progressDialog;

	public abstract int getLayoutId();

	public abstract void initPresenter();

	public abstract void initView();

	protected abstract void initListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the hooks run, so subclasses can use it in initView.
		mContext = this;
		ResourceUtil.init(getApplicationContext());
		AppConfig.getInstance().init(getApplicationContext());
		AppManager.getAppManager().addActivity(this);
		setContentView(getLayoutId());
		// Views are created before the presenter, and listeners are attached last, after both
		// exist.
		initView();
		initPresenter();
		initListener();
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before destruction so no window stays attached to a destroyed
		// activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 在UI线程加载url（JS回调由桥接线程和线程池发起）
	 */
	public void openUrl(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.loadUrl(url);
				}
			}
		});
	}

	/**
	 * Shorthand that builds an explicit Intent for the target class.
	 */
	public void startActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	public void startActivityForResult(Class<?> cls, int requestCode) {
		startActivityForResult(new Intent(this, cls), requestCode);
	}

	public void showShortToast(String text) {
		toast(text, Toast.LENGTH_SHORT);
	}

	public void showShortToast(int resId) {
		toast(getString(resId), Toast.LENGTH_SHORT);
	}

	public void showLongToast(String text) {
		toast(text, Toast.LENGTH_LONG);
	}

	public void showLongToast(int resId) {
		toast(getString(resId), Toast.LENGTH_LONG);
	}

	private void toast(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, duration).show();
			}
		});
	}

	public void startProgressDialog() {
		startProgressDialog(null);
	}

	public void startProgressDialog(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Avoids showing a dialog for an activity that is closing.
				if (isFinishing()) {
					return;
				}
				// One dialog is created on first use and reused for later calls, with back-key
				// cancelling turned off.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(BaseActivity.this);
					progressDialog.setCancelable(false);
				}
				progressDialog.setMessage(msg);
				progressDialog.show();
			}
		});
	}

	public void stopProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a showing dialog is dismissed, so calling this without a start does
				// nothing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}
}
