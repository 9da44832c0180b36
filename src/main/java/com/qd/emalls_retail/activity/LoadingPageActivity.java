/*
 * Runs a startup version check and then either sends the user on to the web host page or takes
 * them through downloading, verifying and installing a newer APK. The check's success callback
 * posts to handlerUI, which hands the returned params to versionDialog; a failure with any code
 * other than "0" shows a retry/exit dialog instead. Accepting the update leads through
 * showDownloadDialog, the signature comparison, setInstallPermission and installAPK, and
 * onActivityResult resumes installation after the unknown-sources settings screen. The cancel,
 * mismatch and download-failure dialogs end in finish() or navWebViewHost(), chosen by the
 * server's option value.
 */
package com.qd.emalls_retail.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.qd.common.base.BaseActivity;
import com.qd.common.baseapp.AppManager;
import com.qd.common.commonutils.LogUtils;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.constant.AppConstant;
import com.qd.emalls_retail.common.dialog.BaseDialog;
import com.qd.emalls_retail.common.dialog.DialogUtils;
import com.qd.emalls_retail.common.http.HttpCallBack;
import com.qd.emalls_retail.common.http.HttpUtil;
import com.qd.emalls_retail.common.update.UpdateDialogUtils;
import com.qd.emalls_retail.common.update.UpdateUtils;
import com.qd.emalls_retail.common.utils.WebResourceUtil;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.List;

import privador.sdk.api.msg.IntfBusiMsg;

public class LoadingPageActivity extends BaseActivity {

    /**
     * The what codes understood by handlerUI: MSG_FAIL carries a display string in obj, and
     * MSG_NEW_VERSION carries the IntfBusiMsg returned by the version check.
     */
    private static final int MSG_FAIL = 1;
    private static final int MSG_NEW_VERSION = 2;

    /**
     * Request code for the unknown-sources settings screen. onActivityResult installs only for
     * this code, so any other result, including the installer's 102, finishes the activity.
     */
    private final int INSTALL_PERMISSION_CODE = 5;//权限请求码


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_emalls_loading;
    }

    @Override
    public void initPresenter() {
        // The version check starts here, so the loading page waits on the server's answer before
        // moving anywhere.
        checkAppUpdate();
    }


    @Override
    protected void initListener() {
    }

    /**
     * 检查应用是否有更新
     */
    private void checkAppUpdate() {
        // Success goes through handlerUI so that the dialog is built on the handler's thread.
        // Failure with state code "0" goes straight to the host page; any other code is appended
        // to the message, e.g. "timeout" with "500" becomes "timeout(500)", and shown with retry
        // and exit buttons.
        HttpUtil.getInstance().versionCheck("10001", "00", AppConstant.VERSION_CODE, new HttpCallBack() {
            @Override
            public void success(IntfBusiMsg msg) {
                handlerUI.obtainMessage(MSG_NEW_VERSION, msg).sendToTarget();
            }

            @Override
            public void fail(String stateCode, String msg) {
                if (!stateCode.equalsIgnoreCase("0")) {
                    msg = msg + "(" + stateCode + ")";
                    handlerUI.obtainMessage(MSG_FAIL, msg).sendToTarget();
                }else{
                    //状态码为0时直接进入web宿主页面
                    navWebViewHost();
                }

            }
        });
    }

    /**
     * 开启web宿主页面
     */
    private void navWebViewHost() {
        startActivity(WebViewHostActivity.class);
        // Finishing removes the loading page, so going back from the host page does not return
        // here.
        finish();
    }

    /**
     * 版本更新弹框
     *
     * @param msg
     */
    private void versionDialog(IntfBusiMsg msg) {
        // Every value is read as a string from the returned params. version must parse as an int,
        // or parseInt throws NumberFormatException before any dialog is shown.
        final String option = msg.getParams().getString("option");
        final String signature = msg.getParams().getString("signature");
        final String verName = msg.getParams().getString("verName");//新可显示的应用版本号，例如1.0.0
        String version = msg.getParams().getString("version");//新可用的应用版本号
        String size = msg.getParams().getString("size");//升级包的大小，例如： size="40.2M"
        String date = msg.getParams().getString("date");//升级包的日期
        final String downloadUrl = msg.getParams().getString("downloadUrl");//下载新apk安装包的地址
        final String updateContent = msg.getParams().getString("updateContent");//更新的内容

        // The dialog is offered only when UpdateUtils reports the server version as newer;
        // otherwise the user moves straight on to the host page.
        if (UpdateUtils.hasNewVersion(mContext, Integer.parseInt(version))) {
            BaseDialog.ButtonClickListener listener = new BaseDialog.ButtonClickListener() {
                @Override
                public void onButtonClick(int index, View view) {
                    // Button 0 starts the download. Any other button cancels, and an option of "2"
                    // then closes the activity instead of continuing to the host page.
                    if (index == 0) {
                        showDownloadDialog(LoadingPageActivity.this, signature, downloadUrl, option);
                    } else {//取消更新
                        if ("2".equalsIgnoreCase(option)) {
                            finish();
                        } else {
                            navWebViewHost();
                        }
                    }
                }
            };
            // The format string receives verName, size, and the date joined to the update notes by
            // a newline, e.g. "1.0.1", "40.2M", then the date line followed by the notes; the 3 is
            // passed to DialogUtils as given.
            DialogUtils.showTextDialog(this,
                    String.format(getResources().getString(R.string.app_new_version), verName, size,
                            date + "\n" + updateContent),
                    3,
                    listener);
        } else {
            navWebViewHost();
        }
    }

    private void setPermission(final Activity activity, final String signature, final String updateUrl, final String option) {
        AndPermission.with(activity)
                .requestCode(0)
                .permission(Permission.STORAGE)
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, List<String> grantPermissions) {
                        showDownloadDialog(activity, signature, updateUrl, option);
                    }

                    @Override
                    public void onFailed(int requestCode, List<String> deniedPermissions) {
                        if (AndPermission.hasPermission(activity, deniedPermissions)) {
                            showDownloadDialog(activity, signature, updateUrl, option);
                        } else {
                            startActivity(WebViewHostActivity.class);
                            finish();
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        rationale.resume();
                    }
                }).start();
    }

    /**
     * 显示下载
     *
     * @param activity
     * @param signature
     */
    private void showDownloadDialog(final Activity activity, final String signature, final String downloadUrl, final String option) {
        // The APK is saved under the fixed name "update.apk", which getLocalApkFileSign and
        // installAPK later read back, so all three must use the same name.
        UpdateUtils.downloadApk(activity, downloadUrl, "update.apk",
                signature, new UpdateDialogUtils.StateListener() {
                    @Override
                    public void onSucess() {
                        LogUtils.logd("新apk包下载成功,开始校验..");
                        //新包下载成功，校验签名后安装
                        String sign = UpdateUtils.getLocalApkFileSign(activity, "update.apk");
                        // Installation goes ahead only when the local signature is non-empty and
                        // exactly equals the one sent by the server. Anything else shows a failure
                        // dialog that exits or moves on according to option.
                        if (TextUtils.isEmpty(sign) || !sign.equals(signature)) {
                            //新包校验失败
                            DialogUtils.showTextSingleDialog(activity,
                                    activity.getResources().getString(R.string.install_pack_verify_failed),
                                    new BaseDialog.ButtonClickListener() {
                                        @Override
                                        public void onButtonClick(int index, View view) {
                                            if ("2".equals(option)) {
                                                finish();
                                            } else {
                                                navWebViewHost();
                                            }
                                        }
                                    });
                        } else {
                            LogUtils.logd("新apk包校验通过");
                            setInstallPermission(activity);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A download failure shows the given message and follows the same option
                        // rule as a signature mismatch.
                        DialogUtils.showTextSingleDialog(activity, msg, new BaseDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick(int index, View view) {
                                if ("2".equals(option)) {
                                    finish();
                                } else {
                                    navWebViewHost();
                                }
                            }
                        });

                    }
                });
    }

    /**
     * Below Android 8.0, or when the app may already install packages, installation starts at
     * once; otherwise a confirmation dialog leads the user to the system setting.
     */
    public void setInstallPermission(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstallPermission = getPackageManager().canRequestPackageInstalls();
            //8.0及以后版本
            if (!canInstallPermission) {
                //开启安装权限
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The thread gets its own Looper so the dialog has a message loop to run
                        // on. Looper.loop() blocks until the positive button calls quitSafely, and
                        // the thread then ends.
                        Looper.prepare();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getResources().getString(R.string.install_permission));
                        builder.setMessage(activity.getResources().getString(R.string.permission_install_msg));
                        builder.setPositiveButton(activity.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    toInstallPermissionSettingIntent();
                                }
                                Looper.myLooper().quitSafely();
                            }
                        });
                        // The dialog cannot be cancelled, so the positive button is the only way
                        // to close it, and the same press also ends the thread's loop.
                        builder.setCancelable(false);
                        builder.create().show();
                        Looper.loop();
                    }
                }).start();
            } else {
                installAPK();
            }
        } else {
            installAPK();
        }
    }

    /**
     * 开启#安装未知来源#权限
     */
    private void toInstallPermissionSettingIntent() {
        Uri packageUri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        // The result returns to onActivityResult, which checks the permission again before
        // installing.
        startActivityForResult(intent, INSTALL_PERMISSION_CODE);
    }

    /**
     * 开始安装
     */
    private void installAPK() {
        // If the file is missing, the method returns without starting the installer and without
        // finishing the activity.
        File file = WebResourceUtil.getDirByName(mContext, "update.apk");
        if (!file.exists()) {
            //下载失败安装文件不存在
            return;
        } else {
            UpdateUtils.setPermission(file.getAbsolutePath());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Build.VERSION.SDK_INT >= 24) { //Android 7.0及以上
            Uri apkUri = FileProvider.getUriForFile(mContext, "com.qd.pay.emalls.provider", file);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            Uri uri = Uri.parse("file://" + file.toString());
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        // 102 does not match INSTALL_PERMISSION_CODE, so when the installer returns,
        // onActivityResult finishes this activity.
        startActivityForResult(intent, 102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Installs only when returning from the settings screen on 8.0 or later with the
        // permission now granted. A denial, or any other request code, closes the page.
        if (requestCode == INSTALL_PERMISSION_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()) {
            installAPK();
        } else {
            finish();
        }
    }


    /**
     * Created as a field during construction, so it is bound to the main thread and handles there
     * the messages posted from the version-check callbacks.
     */
    private Handler handlerUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FAIL:
                    // Retry runs the whole version check again, and exit calls AppExit with false.
                    DialogUtils.showTextDialog(LoadingPageActivity.this, msg.obj.toString(), new BaseDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(int index, View view) {
                            checkAppUpdate();
                        }
                    }, new BaseDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(int index, View view) {
                            AppManager.getAppManager().AppExit(mContext, false);
                        }
                    }, getResources().getString(R.string.retry), getResources().getString(R.string.exit));
                    break;
                case MSG_NEW_VERSION:
                    versionDialog((IntfBusiMsg) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (handlerUI != null) {
            // Drops pending messages so that a late version-check result cannot open dialogs on a
            // destroyed activity.
            handlerUI.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns false without calling super, so the default back handling does not run and
        // back cannot leave the loading page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 这里重写返回键
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
