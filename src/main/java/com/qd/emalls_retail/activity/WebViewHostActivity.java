/*
 * Runs a login form and a hidden WebView in one screen, and exposes the activity to the page's
 * JavaScript as a bridge. At startup, initPresenter may show a one-time policy dialog and then
 * calls checkZipUpdate. That method compares the server's static resource package version with the
 * stored one, downloads the package if needed, and openEntry then loads its index.html into the
 * WebView. A successful requestLogin stores the token, userId and merchantId and calls
 * initWebData() in the page. The page answers through afterInitWebData, which posts
 * MSG_LOGIN_SUCCESS to swap the login layer for the WebView. Bridge methods reply by handing
 * "javascript:callback(json)" URLs to openUrl, and request codes tie each startActivityForResult
 * call to its branch in onActivityResult.
 */
package com.qd.emalls_retail.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.luoxudong.app.threadpool.ThreadPoolHelp;
import com.qd.common.base.BaseActivity;
import com.qd.common.commonutils.ACache;
import com.qd.common.commonutils.JsonUtils;
import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.ResourceUtil;
import com.qd.common.commonutils.SPUtils;
import com.qd.common.commonutils.StringUtils;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.AppConfig;
import com.qd.emalls_retail.common.WebViewInterface;
import com.qd.emalls_retail.common.constant.AppConstant;
import com.qd.emalls_retail.common.constant.PermissionConstant;
import com.qd.emalls_retail.common.constant.SpConstant;
import com.qd.emalls_retail.common.dialog.BaseDialog.ButtonClickListener;
import com.qd.emalls_retail.common.dialog.DialogUtils;
import com.qd.emalls_retail.common.dialog.PolicyAgreeDialog;
import com.qd.emalls_retail.common.dialog.ServiceAgreeDialog;
import com.qd.emalls_retail.common.dialog.TextDialog;
import com.qd.emalls_retail.common.http.HttpCallBack;
import com.qd.emalls_retail.common.http.HttpUtil;
import com.qd.emalls_retail.common.listener.AgreeLinkListener;
import com.qd.emalls_retail.common.listener.AmapListener;
import com.qd.emalls_retail.common.listener.OnAgreementListener;
import com.qd.emalls_retail.common.listener.OnPolicyAgreeListener;
import com.qd.emalls_retail.common.listener.PermListener;
import com.qd.emalls_retail.common.listener.SaveImgListener;
import com.qd.emalls_retail.common.update.UpdateDialogUtils;
import com.qd.emalls_retail.common.update.UpdateUtils;
import com.qd.emalls_retail.common.utils.AppManager;
import com.qd.emalls_retail.common.utils.AppUtils;
import com.qd.emalls_retail.common.utils.BitmapUtils;
import com.qd.emalls_retail.common.utils.GpsUtil;
import com.qd.emalls_retail.common.utils.PhotoFileUtil;
import com.qd.emalls_retail.common.utils.SystemUtil;
import com.qd.emalls_retail.common.utils.WebResourceUtil;
import com.qd.emalls_retail.common.view.NoLineClickSpan;
import com.qd.qdcode.deivce.IDeviceBlock;
import com.qd.qdcode.print.listener.PrintListener;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import privador.sdk.api.msg.IntfBusiMsg;
import privador.sdk.api.msg.convertor.IntfBusiMsgJson;

/**
 * webview宿主容器
 */
public class WebViewHostActivity extends BaseActivity implements WebViewInterface {

    /**
     * Request codes handed to AppUtils.setPermission. 302 is also reused for the location request
     * in getLocationPermission and for the storage step of the audio flow.
     */
    public final static int REQUEST_CODE_ASK_CAMERA = 301;
    public final static int REQUEST_CODE_ASK_STORAGE = 302;
    public final static int REQUEST_RECORD_AUDIO = 303;
    /**
     * Dropdown toggle beside the phone field. Its background is swapped between arrow_up_big while
     * the popup is open and arrow_down_big after it closes.
     */
    ImageView mPullImage;
    /**
     * Set in initPresenter and passed as the Activity argument inside anonymous listeners, where
     * "this" would refer to the listener rather than the activity.
     */
    private WebViewHostActivity mInstance = null;
    /**
     * In-memory store for the "userinfo" item. requestLogin writes it, setItem can overwrite it,
     * and getItem reads it back. It is not persisted, so it lasts only as long as this activity.
     */
    JSONObject userInfo;//保存用户信息
    /**
     * Mirrors whether the phone-number popup is showing. The popup's dismiss listener resets it,
     * so a dismissal by an outside touch also brings it back to false.
     */
    boolean isShowPop = false;//是否显示登录手机选项弹窗
    /**
     * Time of the last popup dismissal. A tap on the arrow within 120 ms of it is ignored, so the
     * outside touch that dismissed the popup does not reopen it at once.
     */
    long mLastDismiss = 0;

    private TextView txt_agreement;

    /**
     * Filled from the login response and sent with every sendRequest call. It stays null until the
     * first successful login.
     */
    private String userId;//用户id
    /**
     * Taken from mchNo in the login response. It is only overwritten when mchNo is non-empty, so a
     * response without mchNo keeps the earlier value.
     */
    private String merchantId;//门店id

    /**
     * Pending file-chooser callback from onShowFileChooser. It must receive exactly one
     * onReceiveValue call (an array of URIs, or null on cancel) and then be cleared before the
     * WebView will start another chooser.
     */
    private ValueCallback<Uri[]> uploadMessage;

    private RelativeLayout parent_web_layout;

    //UI————登录部分
    private WebViewInterface webInterfaceObject;
    /**
     * Login layer. It is visible while the WebView is hidden and the reverse after
     * MSG_LOGIN_SUCCESS. onKeyDown uses its visibility to decide what the back key does.
     */
    private RelativeLayout loginLay;
    EditText mPhoneNumberEt;
    private EditText mPasswordEt;
    private CheckBox mSeePswTv;
    private Button mSubmitBtn;
    private TextView btn_register;
    private TextView mFindPswTv;
    private CheckBox mCb_conceal;
    private TextView emalls_app_name;
    /**
     * Absolute path the camera intent was told to write to. handleChooserPhoto falls back to it
     * when the chooser returns no data URI, and resets it to "" when the upload ends without a
     * result.
     */
    private String mCameraFilePath;

    /**
     * Preference file "allPhoneNum" holds each remembered phone number as both key and value. Its
     * keys become the rows of the dropdown.
     */
    private SharedPreferences mPhoneNumSharedPre;
    private LinearLayout mSpinnerLayout;
    /**
     * Dropdown showing remembered numbers. Its content is mSpinnerLayout, which is rebuilt on
     * every opening.
     */
    PopupWindow pop;

    /**
     * Message codes understood by handlerUI. They let JavaScript bridge threads and delayed tasks
     * change views on the UI thread.
     */
    private final int MSG_LOGIN_SUCCESS = 1;
    private final int MSG_LOGIN_OUT = 2;
    private final int MSG_BTN_ABLE = 4;//登录按钮可点击

    private final int MSG_PWD_CLEAN = 20;
    /**
     * Checked before the password is saved or restored. When it is false, reLogin and autoLogin
     * post MSG_PWD_CLEAN to blank the password field instead.
     */
    private boolean isRememberPwd = true;

    /**
     * Created without an explicit Looper, so it binds to the thread that builds the activity (the
     * main thread). Messages posted from bridge threads therefore run their view changes on the UI
     * thread.
     */
    private Handler handlerUI = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Sent by afterInitWebData once the page has finished its own initialisation after
                // login. It closes the "loading" progress dialog that requestLogin left open.
                case MSG_LOGIN_SUCCESS:
                    stopProgressDialog();
                    //1.显示首页
                    webView.setVisibility(View.VISIBLE);
                    //2.隐藏登录界面
                    loginLay.setVisibility(View.GONE);
                    //3.登录按钮处于可点击状态
                    mSubmitBtn.setClickable(true);
                    //4.退出全屏
                    exitFullScreen();
                    break;

                // Sent by reLogin and autoLogin to return to the login form. Only visibility
                // changes here; the entry page is reloaded separately by openEntry.
                case MSG_LOGIN_OUT:
                    webView.setVisibility(View.GONE);
                    loginLay.setVisibility(View.VISIBLE);
                    break;
                case MSG_BTN_ABLE:
                    // Posted 800 ms after the entry page starts loading in checkZipUpdate and
                    // showAppDownloadDialog, and re-enables the login button.
                    mSubmitBtn.setClickable(true);
                    break;
                case MSG_PWD_CLEAN:
                    // Blanks only the password field; the stored PASSWORD value is left untouched.
                    mPasswordEt.setText("");
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        // One layout holds both the login form (lay_login) and the container parent_web_layout
        // that createWebView fills.
        return R.layout.activity_login;
    }

    @Override
    public void initPresenter() {
        // mInstance and userInfo must be set before any dialog callback or bridge call can use
        // them.
        mInstance = this;
        userInfo = new JSONObject();
        // A false value, including the first launch when nothing is stored yet, means the policy
        // dialog is shown.
        boolean isFirstRunBoolean = SystemUtil.getInstance(mContext).getInfoBoolean(SpConstant.IS_FIRST_RUN);
        if (!isFirstRunBoolean) {
            final String agreementStr = "https://www.shopmall.example/privacyPolicy";
            PolicyAgreeDialog policyAgreeDialog = new PolicyAgreeDialog(mContext, agreementStr,
                    getResources().getString(R.string.reject), getResources().getString(R.string.accept), new OnPolicyAgreeListener() {
                @Override
                public void onConfirm() {
                    // Accepting and rejecting both mark the first run as done and continue to
                    // checkZipUpdate. The dialog therefore appears once, and the resource check
                    // runs whichever button is pressed.
                    SystemUtil.getInstance(mContext).rememberInfo(SpConstant.IS_FIRST_RUN, true);
                    //获取静态资源包版本
                    checkZipUpdate();
                }

                @Override
                public void onCancel() {
                    SystemUtil.getInstance(mContext).rememberInfo(SpConstant.IS_FIRST_RUN, true);
                    //获取静态资源包版本
                    checkZipUpdate();
                }
            });
            policyAgreeDialog.show();
        } else {
            //获取静态资源包版本
            checkZipUpdate();
        }
    }

    /**
     * 记住别名
     *
     * @param str :别名字符串
     */
    private void rememberAlias(String str) {
        // Reads the stored alias set, creates an empty one when nothing is stored, adds str (a set
        // ignores a duplicate) and writes the whole set back.
        Set setString = SystemUtil.getInstance(mContext).getSetString("JPUSH_ALIAS");
        if (setString == null) {
            setString = new HashSet();
        }
        setString.add(str);
        LogUtils.logd("别名add后的集合：" + JSON.toJSONString(setString));
        SystemUtil.getInstance(mContext).rememberInfo("JPUSH_ALIAS", setString);
    }

    @Override
    public void initView() {
        // Order matters: createWebView adds to parent_web_layout, so the container must be found
        // first, and setupWebview configures the webView that createWebView creates.
        initLoginView();
        parent_web_layout = (RelativeLayout)findViewById(R.id.parent_web_layout);
        createWebView();//创建webView
        setupWebview();
    }

    /**
     * 初始化登录部分UI
     */
    private void initLoginView() {
        isRememberPwd = true;
        // Private to this app. Its entries are added in remPhoneNum and removed from the
        // dropdown's delete button.
        mPhoneNumSharedPre = getSharedPreferences("allPhoneNum", Context.MODE_PRIVATE);
        loginLay = (RelativeLayout) findViewById(R.id.lay_login);
        emalls_app_name = findViewById(R.id.emalls_app_name);
        mPhoneNumberEt = (EditText) findViewById(R.id.et_phone);
        mPasswordEt = (EditText) findViewById(R.id.et_password);
        mSubmitBtn = (Button) findViewById(R.id.btn_login);
        mPullImage = (ImageView) findViewById(R.id.arrow_pull_image);
        mCb_conceal = (CheckBox) findViewById(R.id.cb_agreement);
        txt_agreement = (TextView) findViewById(R.id.txt_agreement);
        mFindPswTv = (TextView) findViewById(R.id.findpsw_text);
        mSeePswTv = (CheckBox) findViewById(R.id.seepsw_text);
        btn_register = (TextView) findViewById(R.id.btn_regist);
        // Appends the clickable agreement text after whatever text the layout already gave
        // txt_agreement.
        setAgreementStyle(txt_agreement);

        // Prefills the number of the last successful login, which remPhoneNum stored as
        // PHONE_NUMBER.
        String phone_number = SystemUtil.getInstance(mContext).getInfoString("PHONE_NUMBER");
        if (!TextUtils.isEmpty(phone_number)) {
            mPhoneNumberEt.setText(phone_number);
        }
        boolean infoBoolean = SystemUtil.getInstance(mContext).getInfoBoolean("SERVICE_AGREEMENT_LOGIN");
        // remPwd only ever stores true for SERVICE_AGREEMENT_LOGIN, so once the box has been
        // checked at a login it starts checked on every later launch.
        mCb_conceal.setChecked(infoBoolean);

        if (isRememberPwd) {
            String password = SystemUtil.getInstance(mContext).getInfoString("PASSWORD");
            // Restores the password that remPwd saved at the last login. It is null or empty when
            // none was stored.
            mPasswordEt.setText(password);
        }
        // Inflated without a parent because it becomes the content view of the PopupWindow built
        // by initPopupWindow.
        mSpinnerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_spinner_layout, null);
        initPopupWindow();
    }

    /**
     * 初始化事件侦听器
     */
    @Override
    protected void initListener() {

        mSubmitBtn.setOnClickListener(v -> {
            // Reads the fields at click time. login validates them before any network call.
            login(mPhoneNumberEt.getText().toString(), mPasswordEt.getText().toString());
        });
        mFindPswTv.setOnClickListener(v -> {
            startActivity(FindPasswordActivity.class);
        });

        btn_register.setOnClickListener(v -> {
            startActivity(RegisterActivity.class);
        });
        //点击眼睛显示密码
        mSeePswTv.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Plain text is shown while the box is checked and masked text while it is unchecked.
            if (mSeePswTv.isChecked()) {
                //显示密码
                mPasswordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                //隐藏密码
                mPasswordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // Moves the cursor back to the end of the password, since swapping the transformation
            // method can move the selection.
            mPasswordEt.setSelection(mPasswordEt.getText().toString().length());
        });
        mPullImage.setOnClickListener(v -> {
            // Posted to the phone field so its measured width is known, which lets the popup match
            // the field's width.
            mPhoneNumberEt.post(new Runnable() {
                @Override
                public void run() {
                    pop.setWidth(mPhoneNumberEt.getMeasuredWidth());
                    // Ignores a tap that arrives within 120 ms of the last dismissal (see
                    // mLastDismiss), so the same touch does not close and reopen the popup.
                    if (System.currentTimeMillis() - mLastDismiss < 120) {
                        return;
                    }
                    final List<String> allPhoneNum = getAllPhoneNums();
                    // getAllPhoneNums returns null rather than an empty list when nothing is
                    // remembered, and that case only shows a toast.
                    if (allPhoneNum == null) {
                        showShortToast(getResources().getString(R.string.client_user_id_none));
                    } else {
                        //显示
                        if (!isShowPop) {
                            isShowPop = true;

                            mPullImage.setBackgroundResource(R.mipmap.arrow_up_big);
                            showPhoneNumLayout(allPhoneNum);

                        } else {
                            //隐藏
                            isShowPop = false;
                            pop.dismiss();
                        }
                    }
                }
            });
        });
    }

    /**
     * H5发起网络请求，结果回调给callback
     */
    @Override
    @JavascriptInterface
    public void sendRequest(int type, String actionName, String url, String jsonStr, String callback, int showType) {

        // Only actionName and jsonStr reach the server, through sendVueRequest together with the
        // cached token, userId and merchantId; type, url and showType are just logged. The reply
        // is reshaped to {code, msg, data} from QDMSG.CODE, QDMSG.DESC and
        // IntfBusi.IntfBusiParams, and passed to the JavaScript function named by callback.
        LogUtils.logd("sendRequest 实参 type-->" + type);
        LogUtils.logd("sendRequest 实参 actionName-->" + actionName);
        LogUtils.logd("sendRequest 实参 url-->" + url);
        LogUtils.logd("sendRequest 实参 jsonStr-->" + jsonStr);
        LogUtils.logd("sendRequest 实参 callback-->" + callback);
        LogUtils.logd("sendRequest 实参 showType-->" + showType);
        // The token is put into ACache by requestLogin, so calls made before the first login send
        // whatever is cached, possibly null.
        String token = ACache.get(mContext).getAsString(SpConstant.APP_TOKEN);
        HttpUtil.getInstance().sendVueRequest("10001", actionName, jsonStr, token, userId, merchantId, new HttpCallBack() {

            @Override
            public void success(IntfBusiMsg intfBusiMsg) {
                // The reply is handled on the UI thread so that the WebView is only touched from
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = JsonUtils.stringToJSONObject(IntfBusiMsgJson.toJSONString(intfBusiMsg));
                        // out is created before parsing and filled only after every field has been
                        // read. If any read fails (for example, no QDMSG object), the catch block
                        // calls callback({}) with an empty object.
                        JSONObject out = new JSONObject();
                        try {

                            JSONObject qdmsg = jsonObject.getJSONObject("QDMSG");
                            String code = qdmsg.getString("CODE");
                            String desc = qdmsg.getString("DESC");
                            JSONObject intfBusi = jsonObject.getJSONObject("IntfBusi");
                            JSONObject info = intfBusi.getJSONObject("IntfBusiParams");
                            out.put("code", code);
                            out.put("msg", desc);
                            out.put("data", info);
                            // callback is used as a function name and the JSON text as an object
                            // literal argument, for example
                            // "javascript:onList({"code":"0","msg":"ok","data":{...}})".
                            openUrl("javascript:" + callback + "(" + out.toString() + ")");
                        } catch (Exception e) {
                            e.printStackTrace();
                            openUrl("javascript:" + callback + "(" + out.toString() + ")");
                        }
                    }
                });
            }

            @Override
            public void fail(String code, String msg) {
                // A failed request gives the page only code and msg, with no data field.
                runOnUiThread(() -> {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", code);
                        jsonObject.put("msg", msg);
                        openUrl("javascript:" + callback + "(" + jsonObject.toString() + ")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    @Override
    @JavascriptInterface
    public void beforeInitWebData() {
        // Only logs; the page calls this before its initialisation.
        LogUtils.logd("监测beforeInitWebData");
    }

    @Override
    @JavascriptInterface
    public void afterInitWebData() {
        // Called by the page after initWebData has run. WebView calls bridge methods on a
        // background thread, so the view swap goes through handlerUI.
        LogUtils.logd("监测afterInitWebData");

        handlerUI.sendEmptyMessage(MSG_LOGIN_SUCCESS);
    }

    @Override
    @JavascriptInterface
    public void showExitDialog() {
        // The positive button exits the whole app through appExit. Dialogs are not cancelable, so
        // the user must pick a button.
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onButtonClick(int which, View view) {
                appExit();
            }
        };
        TextDialog.createDialog(mContext).setMessage(getResources().getString(R.string.is_exit)).setCancelable(false).setPositiveButton(listener).setNegativeButton(null)
                .show();

    }

    @Override
    @JavascriptInterface
    public void reLogin() {
        //1.显示登录界面
        //2.隐藏webView
        //3.重新openEntry()
        handlerUI.sendEmptyMessage(MSG_LOGIN_OUT);
        // Reloads index.html so the page starts fresh behind the login form.
        openEntry();
        //4.checkbox 复原
        if (mSeePswTv.isChecked()) {
            // Posted to the UI thread because bridge methods do not run there; unchecking also
            // re-masks the password through the checkbox listener.
            runOnUiThread(() -> mSeePswTv.setChecked(false));
        }
        if (!isRememberPwd) {
            handlerUI.sendEmptyMessage(MSG_PWD_CLEAN);
        }

    }


    @Override
    @JavascriptInterface
    public void getPhoneInfo() {
        // Builds a device description and pushes it to the page's phoneInfo(). If the package
        // lookup fails, only outversion is left out. The location fields come from AppManager's
        // cached map; with Android's org.json, putting a null value removes the key, so missing
        // entries are simply absent.
        PackageManager pm = mContext.getPackageManager();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("osname", "00");
            try {
                PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                jsonObject.put("outversion", pi.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            jsonObject.put("innerversion", AppConstant.VERSION_CODE);
            jsonObject.put("phoneVender", Build.MANUFACTURER);
            jsonObject.put("infoCpu", Build.CPU_ABI);
            jsonObject.put("phoneModel", Build.MODEL);
            jsonObject.put("latitude", AppManager.getInstance(mContext).getLocHm().get("Latitude"));
            jsonObject.put("longitude", AppManager.getInstance(mContext).getLocHm().get("Longitude"));
            jsonObject.put("address", AppManager.getInstance(mContext).getLocHm().get("AddrStr"));
            jsonObject.put("Province", AppManager.getInstance(mContext).getLocHm().get("Province"));
            jsonObject.put("City", AppManager.getInstance(mContext).getLocHm().get("City"));
            jsonObject.put("AdCode", AppManager.getInstance(mContext).getLocHm().get("AdCode"));
            jsonObject.put("projectName", ResourceUtil.getApplicationName(mContext));
            LogUtils.logd("终端信息：" + jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        openUrl("javascript:phoneInfo(" + jsonObject.toString() + ")");

    }

    @Override
    @JavascriptInterface
    public void codeScannerSC() {
        // The scanner returns through onActivityResult with request code 16, which is handled by
        // codeScannerResult. From Android 6.0 (API 23), the camera permission is checked first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AndPermission.hasPermission(mContext, Permission.CAMERA)) {
                startActivityForResult(B2CActivity.class, 16);
            } else {
                // Refusing, or a failed permission request, sends nothing back to the page, so the
                // page never receives codeScannerCS for that attempt.
                DialogUtils.showTextDialog(WebViewHostActivity.this, getResources().getString(R.string.permission_photo_msg), new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {
                        //获取拍照权限
                        AppUtils.setPermission(mInstance, REQUEST_CODE_ASK_CAMERA, Permission.CAMERA, PermissionConstant.FAILE_TIP_PERMISSION, PermissionConstant.RATIONALE_TIP_PERMISSION, new PermListener() {
                            @Override
                            public void onSuccess() {
                                startActivityForResult(B2CActivity.class, 16);
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                }, new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {

                    }
                }, getResources().getString(R.string.to_set), getResources().getString(R.string.refuse));
            }
        } else {
            // Below API 23, permissions are granted at install time, so the scanner opens
            // directly.
            startActivityForResult(B2CActivity.class, 16); // 跳转到简单的扫码页面
        }
    }

    @Override
    @JavascriptInterface
    public void getVersionCode() {
        // Sends a fixed version string to the page's getVersionCodeHC, not a value read from the
        // package.
        openUrl("javascript:getVersionCodeHC('" + "v1.0.20" + "')");
    }

    @Override
    @JavascriptInterface
    public void devicePrint(String data) {
        // Printing runs on a cached thread pool so the bridge thread is not blocked. Only a
        // failure reaches the user, as a dialog on the UI thread; success reports nothing to the
        // page.
        final IDeviceBlock deviceBlock = AppConfig.getInstance().getDeviceBlock();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                deviceBlock.print(data, null, 1, new PrintListener() {
                    @Override
                    public void OnFail(final String msg, final String code) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String errorCode = "";
                                // The code is appended only when it is non-empty, for example msg
                                // "no paper" with code "E1" gives "no paper[errorCode:E1]".
                                if (!StringUtils.isNullOrEmpty(code)) {
                                    errorCode = "[errorCode:" + code + "]";
                                }
                                DialogUtils.showTextDialog(WebViewHostActivity.this, msg + errorCode, new ButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int which, View view) {

                                    }
                                }, new ButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int which, View view) {

                                    }
                                }, getResources().getString(R.string.retry), getResources().getString(R.string.cancel));
                            }
                        });
                    }

                    @Override
                    public void OnSuccess() {

                    }
                });
            }
        };
        ThreadPoolHelp.Builder.cached().builder().execute(task);
    }

    @Override
    @JavascriptInterface
    public void exitMain() {
        // Lets the page close the whole app with no confirmation, unlike showExitDialog.
        appExit();
    }

    @Override
    @JavascriptInterface
    public void checkUpdate() {
        // A progress dialog stays up until either callback arrives. The server's version is
        // compared with the installed one through UpdateUtils.hasNewVersion. The signature and
        // downloadUrl from the reply travel into showDownloadDialog, which checks the downloaded
        // file against that signature.
        startProgressDialog();
        HttpUtil.getInstance().versionCheck("10001", "00", AppConstant.VERSION_CODE, new HttpCallBack() {

            @Override
            public void success(IntfBusiMsg intfBusiMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                        String option = intfBusiMsg.getParams().getString("option");
                        String signature = intfBusiMsg.getParams().getString("signature");
                        String version = intfBusiMsg.getParams().getString("version");
                        String verName = intfBusiMsg.getParams().getString("verName");
                        String size = intfBusiMsg.getParams().getString("size");
                        String date = intfBusiMsg.getParams().getString("date");
                        String downloadUrl = intfBusiMsg.getParams().getString("downloadUrl");
                        String updateContent = intfBusiMsg.getParams().getString("updateContent");
                        // version is parsed with Integer.parseInt, so the reply must carry it as a
                        // decimal string.
                        if (UpdateUtils.hasNewVersion(mContext, Integer.parseInt(version))) {
                            ButtonClickListener listener = new ButtonClickListener() {
                                @Override
                                public void onButtonClick(int which, View view) {
                                    // Only the button reported as which == 0 starts the download.
                                    if (which == 0) {
                                        showDownloadDialog(mInstance, signature, downloadUrl, option);
                                    }
                                }
                            };
                            // The format string receives verName, size, and date joined to
                            // updateContent by a newline as its three arguments.
                            DialogUtils.showTextDialog(mInstance, String.format(getResources().getString(R.string.app_new_version), verName, size, date + "\n" + updateContent), 3, listener);
                        } else {
                            showLongToast(getResources().getString(R.string.latest_version));
                        }
                    }
                });
            }

            @Override
            public void fail(String code, String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                        DialogUtils.showTextSingleDialog(mInstance, msg + "(" + code + ")", new ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, View view) {

                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    @JavascriptInterface
    public void openUrlByBroswer(String url) {
        // Hands the URL to whatever app handles ACTION_VIEW for it, outside this WebView.
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    @Override
    @JavascriptInterface
    public void openUrlByNewWeb(String url, String title) {
        // Opens the URL in a separate WebViewActivity screen, passing type 1, the URL and the
        // title as extras.
        Intent intent = new Intent();
        intent.setClass(mContext, WebViewActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * 保存到本地
     */
    @Override
    @JavascriptInterface
    public void setItem(String key, String data, String businessId) {
        // A key equal to "userinfo" in any letter case goes into the in-memory userInfo under the
        // key exactly as passed. requestLogin writes the lowercase form, so only that spelling
        // finds it again in getItem. Every other key is written to shared preferences and survives
        // restarts. businessId is not used.
        if ("userinfo".equalsIgnoreCase(key)) {
            try {
                userInfo.put(key, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SPUtils.setSharedStringData(mContext, key, data);//保存sp
        }
    }

    /**
     * 获取本地存储数据
     *
     * @param key      保存本地的key
     * @param callBack JS回调函数名
     */
    @Override
    @JavascriptInterface
    public void getItem(String key, String callBack) {
        if ("userinfo".equalsIgnoreCase(key)) {
            // The stored text is spliced into the call unquoted, so it must itself be a JavaScript
            // expression such as JSON. When userinfo is absent the call becomes callBack() with no
            // argument.
            openUrl("javascript:" + callBack + "(" + (userInfo.has(key) ? userInfo.optString(key) : "") + ")");
        } else {
            // Same unquoted splicing for values kept in shared preferences.
            openUrl("javascript:" + callBack + "(" + SPUtils.getSharedStringData(mContext, key) + ")");
        }
    }

    @Override
    @JavascriptInterface
    public void saveAsQRImage(final String qrImg) {
        // Follows the pattern shared by the other save methods. From API 23, storage permission is
        // checked; if it is missing, an explanation dialog offers to request it, and the save runs
        // only once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AndPermission.hasPermission(mContext, Permission.STORAGE)) {
                localSaveQRImg(qrImg);
            } else {
                DialogUtils.showTextDialog(WebViewHostActivity.this, getResources().getString(R.string.permission_storage_msg), new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {
                        //申请存储权限
                        AppUtils.setPermission(mInstance, REQUEST_CODE_ASK_STORAGE, Permission.STORAGE, PermissionConstant.FAILE_TIP_PERMISSION, PermissionConstant.RATIONALE_TIP_PERMISSION, new PermListener() {
                            @Override
                            public void onSuccess() {
                                localSaveQRImg(qrImg);
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                }, new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {

                    }
                }, getResources().getString(R.string.to_set), getResources().getString(R.string.refuse));
            }
        } else {
            localSaveQRImg(qrImg);
        }
    }

    @Override
    @JavascriptInterface
    public void saveAsImage(String base64Img, String imgUrl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AndPermission.hasPermission(mContext, Permission.STORAGE)) {
                localSaveAsImage(base64Img, imgUrl);
            } else {
                DialogUtils.showTextDialog(WebViewHostActivity.this, getResources().getString(R.string.permission_save_img_msg), new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {
                        //申请存储权限
                        AppUtils.setPermission(mInstance, REQUEST_CODE_ASK_STORAGE, Permission.STORAGE, PermissionConstant.FAILE_TIP_PERMISSION, PermissionConstant.RATIONALE_TIP_PERMISSION, new PermListener() {
                            @Override
                            public void onSuccess() {
                                localSaveAsImage(base64Img, imgUrl);
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                }, new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {

                    }
                }, getResources().getString(R.string.to_set), getResources().getString(R.string.refuse));
            }
        } else {
            localSaveAsImage(base64Img, imgUrl);
        }
    }

    @Override
    @JavascriptInterface
    public void saveImages(final String imgUrls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AndPermission.hasPermission(mContext, Permission.STORAGE)) {
                localSaveImages(imgUrls);
            } else {
                DialogUtils.showTextDialog(WebViewHostActivity.this, getResources().getString(R.string.permission_save_img_msg), new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {
                        //申请存储权限
                        AppUtils.setPermission(mInstance, REQUEST_CODE_ASK_STORAGE, Permission.STORAGE, PermissionConstant.FAILE_TIP_PERMISSION, PermissionConstant.RATIONALE_TIP_PERMISSION, new PermListener() {
                            @Override
                            public void onSuccess() {
                                localSaveImages(imgUrls);
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                }, new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {

                    }
                }, getResources().getString(R.string.to_set), getResources().getString(R.string.refuse));
            }
        } else {
            localSaveImages(imgUrls);
        }
    }

    @Override
    @JavascriptInterface
    public void requestPermission(final String permissionArray) {
        // Codes are split on commas with no trimming. "1,4" starts the location flow and then the
        // audio flow, while "1, 4" starts only location because " 4" matches nothing. Codes other
        // than "1" and "4" are ignored, and a repeated code runs its flow again.
        if (TextUtils.isEmpty(permissionArray)) {
            return;
        }
        String[] sourceStrArray = permissionArray.split(",");
        for (int i = 0; i < sourceStrArray.length; i++) {
            if ("1".equalsIgnoreCase(sourceStrArray[i])) //获取位置
            {
                boolean isOpen = GpsUtil.isOPen(mContext);
                if (!isOpen) {
                    // With location services off, the confirm button (which == 0) hands the full
                    // permission string to GpsUtil.openGPS. onActivityResult answers request code
                    // 38 by retrying getLocationPermission.
                    DialogUtils.showTextDialog(mInstance, getResources().getString(R.string.permission_location_msg), Gravity.CENTER, new ButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View view) {
                            if (which == 0) {
                                GpsUtil.openGPS(mInstance, permissionArray);
                            }
                        }
                    });
                } else {
                    getLocationPermission();
                }
            }
            if ("4".equalsIgnoreCase(sourceStrArray[i])) //录音权限
            {
                getAudioPermission();
            }
        }
    }

    @Override
    @JavascriptInterface
    public void autoLogin() {
        // Returns to the login form and reloads the entry page, then logs in again with the field
        // contents. This skips login()'s password-format and agreement checks and happens only
        // when both fields hold text.
        handlerUI.sendEmptyMessage(MSG_LOGIN_OUT);
        openEntry();
        //1.获取呢称和密码
        String phone = mPhoneNumberEt.getText().toString();
        String pwd = mPasswordEt.getText().toString();
        if (isRememberPwd) {
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
                requestLogin(phone, pwd, "4");
            }
        } else {
            handlerUI.sendEmptyMessage(MSG_PWD_CLEAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 38 restarts the location flow whatever the result code.
        if (requestCode == 38) {
            getLocationPermission();
        }
        if (requestCode == 473) {
            // resultCode 0 is RESULT_CANCELED, so the pending upload callback receives null and is
            // cleared. Any other result is passed to handleChooserPhoto, and the method returns so
            // later branches are not checked.
            if (resultCode == 0) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            } else {
                // Nothing to deliver if the chooser callback was already answered or cleared.
                if (uploadMessage == null)
                    return;
                handleChooserPhoto(data, resultCode);
            }
            return;
        }
        if (requestCode == 16) {
            // Anything other than RESULT_OK from the scanner tells the page onPayResult(0) instead
            // of delivering a code.
            if (resultCode == RESULT_OK) {
                codeScannerResult(requestCode, data);
            } else if (resultCode == 1 || data == null || resultCode == RESULT_CANCELED) {
                webView.loadUrl("javascript:onPayResult(0)");
            }

        }
        //授权结果
        if (requestCode == 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()) {
            // Request code 5 comes back from the unknown-sources settings screen. The APK is
            // installed only if that permission is now granted.
            installAPK(UpdateUtils.getApkSourcePath());
        }
    }


    private void localSaveQRImg(String QRImg) {
        // An empty string shows save_data_empty and starts no save. Listener callbacks may arrive
        // off the UI thread, hence the runOnUiThread calls for each toast.
        if (!TextUtils.isEmpty(QRImg)) {
            BitmapUtils.saveImage(mContext, QRImg, new SaveImgListener() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShortToast(getResources().getString(R.string.save_success));
                        }
                    });

                }

                @Override
                public void onFail() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShortToast(getResources().getString(R.string.save_failed));
                        }
                    });
                }
            });
        } else {
            showShortToast(getResources().getString(R.string.save_data_empty));
        }

    }

    private void localSaveAsImage(String base64Img, String imgUrl) {
        // When both arguments are empty, nothing is saved and no toast is shown.
        if (!TextUtils.isEmpty(base64Img)) {
            BitmapUtils.base64ToPicture(mContext, base64Img, new SaveImgListener() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShortToast(getResources().getString(R.string.save_success));
                        }
                    });

                }

                @Override
                public void onFail() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShortToast(getResources().getString(R.string.save_failed));
                        }
                    });
                }
            });
        } else if (!TextUtils.isEmpty(imgUrl)) {
            BitmapUtils.saveImage(mContext, imgUrl, new SaveImgListener() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShortToast(getResources().getString(R.string.save_success));
                        }
                    });
                }

                @Override
                public void onFail() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShortToast(getResources().getString(R.string.save_failed));
                        }
                    });
                }
            });
        }
    }

    private void localSaveImages(String imgUrls) {
        // The progress dialog is shown before parsing, and is closed only by the save listener's
        // callbacks.
        startProgressDialog(getResources().getString(R.string.img_saving));
        JSONArray jsonArray = com.alibaba.fastjson.JSONArray.parseArray(imgUrls);
        if (jsonArray != null) {
            // toArray copies the parsed list into a String array of the same size for
            // BitmapUtils.saveImages.
            String[] buffer = new String[jsonArray.size()];
            String[] toArray = jsonArray.toArray(buffer);
            BitmapUtils.saveImages(mContext, toArray, new SaveImgListener() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgressDialog();
                            showShortToast(getResources().getString(R.string.save_success));
                        }
                    });
                }

                @Override
                public void onFail() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgressDialog();
                            showShortToast(getResources().getString(R.string.save_failed));
                        }
                    });
                }
            });
        }
    }

    /**
     * 设置协议样式
     */
    private void setAgreementStyle(TextView tv) {
        // The text is left bracket + agreement name + right bracket. The span covers the whole
        // string (0 to length), so a tap anywhere on it opens the policy page in
        // ServiceAgreeDialog.
        Resources resources = getResources();
        String leftStr = resources.getString(R.string.book_name_left);
        String agreementStr = resources.getString(R.string.agreement_privacy);
        String rightStr = resources.getString(R.string.book_name_right);
        String agreementContent = leftStr + agreementStr + rightStr;
        SpannableString spannableString = new SpannableString(
                agreementContent);
        NoLineClickSpan myClickSpan = new NoLineClickSpan(spannableString.toString(), new AgreeLinkListener() {

            @Override
            public void onPress() {
                startServiceAgreeDialog("https://www.shopmall.example/privacyPolicy");
            }
        });
        spannableString.setSpan(myClickSpan, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.append(spannableString);
        // LinkMovementMethod is needed for the click span to receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 获取所有的手机号
     *
     * @return 手机号列表，没有时返回null
     */
    final List<String> getAllPhoneNums() {
        // Keys come from the preference map, so their order follows that map and is not the order
        // of login. An empty file returns null rather than an empty list.
        Set<String> keys = mPhoneNumSharedPre.getAll().keySet();
        List<String> phoneNums = new ArrayList<String>();
        if (keys.size() == 0) {
            return null;
        }

        for (String key : keys) {
            phoneNums.add(key);
        }
        return phoneNums;
    }


    /**
     * 显示登录过的手机号
     */
    final void showPhoneNumLayout(List<String> phoneNums) {
        // Rows from the previous opening are removed before one row is inflated per number.
        mSpinnerLayout.removeAllViews();
        for (int i = 0; i < phoneNums.size(); i++) {
            final View view = getLayoutInflater().inflate(R.layout.phone_number_item, null);
            TextView phoneNumText = (TextView) view.findViewById(R.id.phone_num_text);
            ImageView deleteImage = (ImageView) view.findViewById(R.id.delete_image);
            final String phoneNumStr = phoneNums.get(i);
            phoneNumText.setText(phoneNumStr);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a number fills the field. The password is blanked when a different
                    // number from the last-logged-in PHONE_NUMBER is picked; it is kept if that
                    // same number is picked or nothing is stored.
                    mPhoneNumberEt.setText(phoneNumStr);
                    mPullImage.setBackgroundResource(R.mipmap.arrow_down_big);
                    String infoString = SystemUtil.getInstance(mContext).getInfoString("PHONE_NUMBER");
                    if (!TextUtils.isEmpty(infoString)) {
                        if (!infoString.equalsIgnoreCase(phoneNumStr)) {
                            mPasswordEt.setText("");
                        }
                    }
                    pop.dismiss();
                }
            });
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showTextDialog(mInstance, getResources().getString(R.string.is_delete) + phoneNumStr + " ?", new ButtonClickListener() {

                        @Override
                        public void onButtonClick(int which, View dialogView) {
                            if (which == 0) {
                                // Deletion is confirmed first (which == 0), then written with
                                // commit, and the row is removed from the open popup.
                                mPhoneNumSharedPre.edit().remove(phoneNumStr).commit();
                                mSpinnerLayout.removeView(view);
                                // The popup closes once its last row is gone.
                                if (mSpinnerLayout.getChildCount() == 0) {
                                    mPullImage.setBackgroundResource(R.mipmap.arrow_down_big);
                                    pop.dismiss();
                                }
                                // If the deleted number is the one in the field, both fields are
                                // cleared so the deleted account is not left filled in.
                                if (mPhoneNumberEt.getText().toString().equals(phoneNumStr)) {
                                    mPhoneNumberEt.setText("");
                                    mPasswordEt.setText("");
                                }
                            }
                        }
                    });
                }
            });
            mSpinnerLayout.addView(view);
        }
        // Anchored below the phone field, and sized to its width by the arrow's click handler.
        pop.showAsDropDown(findViewById(R.id.et_phone));
    }

    /**
     * 初始化popuWindow
     */
    private void initPopupWindow() {
        // Not focusable. A background drawable is set together with outside-touchable so that a
        // touch outside the popup dismisses it.
        pop = new PopupWindow(mSpinnerLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setOnDismissListener(() -> {
            // Runs for every dismissal, including outside touches. It restores the arrow and
            // records the time used by the 120 ms guard.
            isShowPop = false;
            mPullImage.setBackgroundResource(R.mipmap.arrow_down_big);
            mLastDismiss = System.currentTimeMillis();
        });
    }

    /**
     * 记住手机号码
     */
    private void remPhoneNum(String phoneNumber) {
        //记住登录手机号
        SystemUtil.getInstance(mContext).rememberInfo("PHONE_NUMBER", phoneNumber);
        //保存到popuList
        Map<String, ?> allValues = mPhoneNumSharedPre.getAll();
        // Numbers are compared ignoring case against the existing keys. A number that is already
        // present is left as it is; a new number is added as a key with itself as the value.
        if (allValues.size() > 0) {
            boolean isExit = false;
            for (Map.Entry<String, ?> entry : allValues.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(phoneNumber)) {
                    isExit = true;
                }
            }
            if (!isExit) {
                //移除原来的
                mPhoneNumSharedPre.edit().remove(phoneNumber).commit();
                //保存新的
                mPhoneNumSharedPre.edit().putString(phoneNumber, phoneNumber).commit();
            }
        } else {
            mPhoneNumSharedPre.edit().putString(phoneNumber, phoneNumber).commit();
        }

    }

    /**
     * 记住密码，协议
     */

    private void remPwd(String password) {
        // The password is stored only while isRememberPwd is true. The agreement flag is written
        // only when checked, so it is never reset to false. REMEMBER_PASSWORD is written on every
        // call.
        if (isRememberPwd) {
            SystemUtil.getInstance(mContext).rememberInfo("PASSWORD", password);
        }
        boolean isChecked = mCb_conceal.isChecked();
        if (isChecked) {
            SystemUtil.getInstance(mContext).rememberInfo("SERVICE_AGREEMENT_LOGIN", isChecked);
        }
        SystemUtil.getInstance(mContext).rememberInfo("REMEMBER_PASSWORD", isRememberPwd);
    }

    /**
     * 服务协议Dialog
     *
     * @param agreementStr 服务协议URL
     */
    private void startServiceAgreeDialog(String agreementStr) {
        // The confirmation listener is empty, so closing the dialog changes nothing here.
        ServiceAgreeDialog serviceAgreeDialog = new ServiceAgreeDialog(mContext, agreementStr, new OnAgreementListener() {

            @Override
            public void OnSure() {

            }
        });
        serviceAgreeDialog.show();
    }

    /**
     * 登录
     *
     * @param mPhoneNumber 用户名
     * @param psdStr       密码
     */
    private void login(String mPhoneNumber, String psdStr) {
        // Checks run in order: both fields non-empty (else login_input),
        // AppUtils.isNewPwdUnValid(psdStr) returning true (else enter_char_any), agreement box
        // checked (else first_read). Only then is requestLogin called with user type "4".
        if (!TextUtils.isEmpty(mPhoneNumber) && !TextUtils.isEmpty(psdStr)) {
            if (!AppUtils.isNewPwdUnValid(psdStr)) {
                showLongToast(R.string.enter_char_any);
            } else {
                if (!mCb_conceal.isChecked()) {
                    showLongToast(R.string.first_read);
                } else {
                    requestLogin(mPhoneNumber, psdStr, "4");
                }
            }
        } else {
            showLongToast(R.string.login_input);
        }
    }

    /**
     * 服务端对接登录
     */
    public void requestLogin(final String mPhoneNumber, final String psdStr, String userType) {
        // A progress dialog is shown during the request. On success it is replaced by a "loading"
        // dialog that stays until the page calls afterInitWebData.
        startProgressDialog(getResources().getString(R.string.logging_in));
        HttpUtil.getInstance().login("10001", mPhoneNumber, psdStr, userType, new HttpCallBack() {
            @Override
            public void success(IntfBusiMsg intfBusiMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                        // The reply is serialised to JSON and read as IntfBusi.IntfBusiParams,
                        // which must contain appUserToken and userInfo.mchUser.
                        JSONObject jsonObject = JsonUtils.stringToJSONObject(IntfBusiMsgJson.toJSONString(intfBusiMsg));
                        try {
                            JSONObject intfBusi = jsonObject.getJSONObject("IntfBusi");
                            JSONObject info = intfBusi.getJSONObject("IntfBusiParams");
                            String appUserToken = info.getString("appUserToken");
                            // This local shadows the userInfo field, which is why the field is
                            // reached through WebViewHostActivity.this below.
                            JSONObject userInfo = info.getJSONObject("userInfo");
                            JSONObject mchUser = userInfo.getJSONObject("mchUser");
                            //记住登录用户信息
                            ACache.get(mContext).put(SpConstant.APP_TOKEN, appUserToken);

                            // getString throws when userId is missing, so the parse_failed branch
                            // runs. The token has already been cached by then.
                            userId = mchUser.getString("userId");
                            if (!TextUtils.isEmpty(mchUser.optString("mchNo"))) {
                                merchantId = mchUser.getString("mchNo");
                            }
                            //记住手机号
                            remPhoneNum(mPhoneNumber);
                            //记住密码
                            remPwd(psdStr);

                            // The whole user object is stored as text under "userinfo" so the page
                            // can read it through getItem.
                            WebViewHostActivity.this.userInfo.put("userinfo", userInfo.toString());
                            // Starts the page's own initialisation; the page answers with
                            // afterInitWebData, which completes the switch to the WebView.
                            openUrl("javascript:initWebData()");
                            //设置登录按钮不可点击
                            mSubmitBtn.setClickable(false);
                            mPhoneNumberEt.setText("");//防止用户在加载过程中点击
                            mPasswordEt.setText("");
                            startProgressDialog(getResources().getString(R.string.loading));//等H5掉事件，之后进入webView会调用一个afterInitWebData接口再隐藏
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The login layer stays visible and the button stays clickable, so the
                            // user can try again.
                            showShortToast(getResources().getString(R.string.parse_failed));
                        }
                    }
                });

            }

            @Override
            public void fail(String code, String msg) {
                LogUtils.logd("登录失败", msg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                        showLongToast(msg + "(" + code + ")");
                    }
                });
            }
        });

    }

    /**
     * 静态资源包检查更新接口
     */
    private void checkZipUpdate() {
        // Any failure here (network error, missing or non-numeric version, download failure) ends
        // in a single-button dialog that exits the app. The WebView is therefore never shown
        // without a resource package.
        HttpUtil.getInstance().staticResourceCheck("10001", new HttpCallBack() {
            @Override
            public void success(IntfBusiMsg intfBusiMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String signature = intfBusiMsg.getParams().getString("signature");
                            int version = Integer.parseInt(intfBusiMsg.getParams().getString("version"));
                            //本地version
                            int localZipVersion = SPUtils.getSharedIntData(mContext, "localZipVer");
                            String verName = intfBusiMsg.getParams().getString("version");
                            String downloadUrl = intfBusiMsg.getParams().getString("downloadUrl");

                            LogUtils.logd("本地资源包版本:" + localZipVersion);

                            // A server version above the stored "localZipVer" triggers a download;
                            // for example, server 5 against local 4 downloads. An equal or lower
                            // version reuses the unpacked directory.
                            if (version > localZipVersion) {
                                LogUtils.logd("检测到新的ZIP资源包,开始下载..");
                                //有新资源包就下载新的资源包
                                showAppDownloadDialog(mInstance, "qd_retail", verName, version, downloadUrl, signature);
                            } else {
                                LogUtils.logd(("未检测到新的ZIP资源包"));
                                File dir = WebResourceUtil.getDirByName(mContext, "qd_retail");
                                // The unpack path is set only on this branch; openEntry later
                                // builds the URL of index.html from it.
                                AppManager.getInstance(mContext).setZipUnPath(dir.getAbsolutePath());
                                LogUtils.logd("zipUnPath:" + dir.getAbsolutePath());
                                boolean fileExists = WebResourceUtil.isFileExists(mContext);
                                // Even with a current version number, a missing package on disk
                                // triggers a fresh download.
                                if (!fileExists) {//ZIP资源包不存在
                                    LogUtils.logd("文件不存在", "去下载");
                                    showAppDownloadDialog(mInstance, "qd_retail", verName, version, downloadUrl, signature);
                                } else {
                                    openEntry();
                                    // The entry page loads first, and the login button is
                                    // re-enabled 800 ms later through handlerUI.
                                    handlerUI.sendEmptyMessageDelayed(MSG_BTN_ABLE, 800);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            DialogUtils.showTextSingleDialog(mInstance, getResources().getString(R.string.parse_resource_failed), new ButtonClickListener() {
                                @Override
                                public void onButtonClick(int which, View view) {
                                    appExit();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void fail(String code, String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showTextSingleDialog(mInstance, msg + "(" + code + ")", new ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, View view) {
                                appExit();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 检测包是否有更新，提示更新信息，进行更新
     */
    public void showAppDownloadDialog(BaseActivity activity, String projectName, String size, int versionCode, String downloadUrl, String signature) {
        // The parameter named size receives the version text from checkZipUpdate. Success loads
        // the entry page; failure shows the error and exits the app when its button is pressed.
        WebResourceUtil.checkDownloadDialog(activity, projectName, size, downloadUrl, signature, versionCode, new UpdateDialogUtils.StateListener() {
            @Override
            public void onSucess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //下载成功的情况下加载index.html
                        openEntry();
                        handlerUI.sendEmptyMessageDelayed(MSG_BTN_ABLE, 800);
                    }
                });
            }

            @Override
            public void onFailure(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showTextSingleDialog(mInstance, error, new ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, View view) {
                                appExit();
                            }
                        });
                    }
                });
            }
        });
    }

    private void appExit() {
        // Delegates to the common AppManager, passing false; this is a different AppManager from
        // the retail one used for location and the unpack path.
        com.qd.common.baseapp.AppManager.getAppManager().AppExit(mContext, false);
    }

    protected void openEntry() {
        webView.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Built only for the log; loadUrl below assembles the same URL again.
                    String zipUnPath = "file://" + AppManager.getInstance(mContext).getZipUnPath() + File.separator + "index.html";
                    LogUtils.logd("加载资源包路径：" + zipUnPath);
                    webView.loadUrl("file://" + AppManager.getInstance(mContext).getZipUnPath() + File.separator + "index.html");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 创建webView
     */
    private void createWebView() {
        // The WebView fills its container and stays GONE until MSG_LOGIN_SUCCESS, so the login
        // layer is what the user sees first.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView = new WebView(mContext);
        webView.setLayoutParams(params);
        webView.setVisibility(View.GONE);
        parent_web_layout.addView(webView);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebview() {
        // The activity itself is the bridge object passed to addJavascriptInterface.
        webInterfaceObject = this;

        // Remote debugging of page content through Chrome DevTools is switched off.
        WebView.setWebContentsDebuggingEnabled(false); //WebView调试功能，可以使用chrome浏览器连接手机，并在chrome中进行调试

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);//webView与H5交界处，滑动不显示边缘阴影
        webView.requestFocus();

        WebSettings webSettings = webView.getSettings();
        // Wide viewport with overview mode fits the page to the screen width. Zoom is supported
        // but the built-in zoom controls are hidden.
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        // DOM storage gives the page localStorage, which it can use alongside the native setItem
        // and getItem.
        webSettings.setDomStorageEnabled(true);// DOM存储可用
        webSettings.supportMultipleWindows();// 支持多窗口
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 使用Javascript打开新窗口

        // The WebView saves no passwords or form data, and LOAD_NO_CACHE makes it ignore its HTTP
        // cache on loads.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setAllowFileAccess(true);//XXX: 启用或禁用WebView访问文件数据
        webSettings.setAllowFileAccessFromFileURLs(true);//允许WebView中运行的JavaScript可以访问来自文件方案URL的内容。
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        try {
            // Only methods annotated with @JavascriptInterface are reachable from the page through
            // this object.
            webView.addJavascriptInterface(webInterfaceObject, "QDPayWebBase");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP content, following the
            // WebView's own rules.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load, so pages with invalid certificates do
                // not open.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().startsWith("file://")) { // 对本地ZIP资源包，允许js调用；其他页面不允许
                    webView.getSettings().setJavaScriptEnabled(true);
                } else {
                    webView.getSettings().setJavaScriptEnabled(false);
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only logs. Page readiness after login is signalled by afterInitWebData, not by
                // this callback.
                LogUtils.logd("页面加载完成:" + url);
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // For Android < 3.0
            public void openFileChooser(ValueCallback uploadMsg) {
                // These openFileChooser overloads are not overrides of the public API and only
                // log, so no file is returned through them.
                LogUtils.logd("version < 3.0");
            }

            // For Android  >= 3.0
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                LogUtils.logd("version 3.0 +");
            }

            //For Android  >= 4.1.1
            public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
                LogUtils.logd("version > 4.1.1");
            }

            /**
             * 授权概念浏览器权限检查<br />
             * 例如：摄影头、扬声器、录音；只授予本地ZIP资源包页面，其他页面拒绝
             */
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onPermissionRequest(PermissionRequest request) {
                // Page requests for resources such as camera or microphone are granted in full
                // only when the requesting origin has the file scheme; every other origin is
                // denied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if ("file".equals(request.getOrigin().getScheme())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            /**
             * 处理JS弹窗 alert()
             */
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // alert() is confirmed at once with no dialog shown; returning true tells the
                // WebView the alert was handled.
                result.confirm();
                return true;
            }

            /**
             * 调用相机和对应的功能
             */
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A still-pending earlier callback is answered with null before the new one is
                // stored, so only one chooser is outstanding at a time.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permission = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
                    // All three permissions must already be held to skip the explanation dialog.
                    // The granted path goes to choosePictureType, whose result comes back with
                    // request code 473.
                    if (AndPermission.hasPermission(mContext, permission)) {
                        choosePictureType();
                    } else {
                        DialogUtils.showTextDialog(WebViewHostActivity.this, getResources().getString(R.string.permission_upload_msg), new ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, View view) {
                                //申请权限
                                AppUtils.setPermission(mInstance, REQUEST_CODE_ASK_CAMERA, permission, PermissionConstant.FAILE_TIP_PERMISSION, PermissionConstant.RATIONALE_TIP_PERMISSION, new PermListener() {
                                    @Override
                                    public void onSuccess() {
                                        //可以去选取相机拍照
                                        choosePictureType();
                                    }

                                    @Override
                                    public void onFail() {
                                    }
                                });
                            }
                        }, new ButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, View view) {
                                // Refusing answers the page with null so its file input is
                                // released.
                                uploadMessage.onReceiveValue(null);
                                uploadMessage = null;
                            }
                        }, getResources().getString(R.string.to_set), getResources().getString(R.string.refuse));
                    }
                } else {
                    choosePictureType();
                }
                // Returning true means this activity now owns filePathCallback and must answer it
                // later.
                return true;
            }

            /**
             * 当页面加载进度发生改变(onPageStarted/onPageFinished)
             *
             * @param view
             * @param newProgress 新的加载进度(0~100)
             */
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only defers to the default behaviour; no progress is shown.
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    private void choosePictureType() {
        StringBuilder buf;
        // The chooser offers the gallery picker as its main intent and the camera as an extra
        // initial intent. Both return through request code 473.
        Intent photoIntent = new Intent(Intent.ACTION_PICK, null);
        photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        buf = new StringBuilder();
        // The camera writes to the root of external storage as "<current millis>.jpg", a name that
        // changes on each call.
        buf.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        buf.append(File.separator);
        buf.append(System.currentTimeMillis());
        buf.append(".jpg");
        mCameraFilePath = buf.toString();
        // The output URI is a FileProvider content URI with authority package name + ".provider",
        // and that provider must cover the external storage root.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mInstance, mContext.getPackageName() + ".provider", new File(mCameraFilePath)));

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, photoIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        startActivityForResult(chooserIntent, 473);
    }

    /**
     * 处理文件上传的回调
     */
    private void handleChooserPhoto(Intent intent, int resultCode) {
        Uri result = null;
        // A data URI counts only with RESULT_OK. Otherwise, or when it is null, the camera file is
        // tried next.
        if (intent != null && resultCode == Activity.RESULT_OK) {
            result = intent.getData();
        }
        if (result == null) {
            // After a failed upload mCameraFilePath is "", and File("") never exists, so a stale
            // camera path is not reused.
            File mCameraFile = new File(mCameraFilePath);
            if (mCameraFile.exists()) {
                result = Uri.fromFile(mCameraFile);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                // The media scan broadcast makes the new photo visible to the gallery.
                this.sendBroadcast(mediaScanIntent);
            }
        }
        if (result != null) {
            // The URI is resolved to a file path and then wrapped again as this app's FileProvider
            // URI, so the page always receives a content URI of that provider.
            String photoFilePath = PhotoFileUtil.getPath(WebViewHostActivity.this, result);
            String mPackageName = mContext.getApplicationContext().getPackageName();
            if (!TextUtils.isEmpty(photoFilePath)) {
                File mAuthFile = new File(photoFilePath);
                Uri mRealUri = FileProvider.getUriForFile(mInstance, mPackageName + ".provider", mAuthFile);
                if (uploadMessage != null && mRealUri != null) {
                    uploadMessage.onReceiveValue(new Uri[]{mRealUri});
                    uploadMessage = null;
                    // Returning here skips the null answer and the path reset below.
                    return;
                }
            }
        }
        // Any case that produced no URI answers the page with null so its file input does not stay
        // pending.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        mCameraFilePath = "";
    }

    /**
     * 扫码返回结果
     */
    private void codeScannerResult(int requestCode, Intent data) {
        if (requestCode == 16) {
            if (data != null) {
                String scannerResult = data.getStringExtra("result");
                // Newlines are removed, then backslashes are escaped before quotes. For example,
                // a'b\c becomes a\'b\\c; the reverse order would double the backslash just added
                // before the quote.
                scannerResult = scannerResult.replaceAll("\n", "");
                // 转义后再拼入JS字符串，防止扫码内容注入脚本
                scannerResult = scannerResult.replace("\\", "\\\\").replace("'", "\\'");
                StringBuffer buffer = new StringBuffer();
                // The escaped text is placed between single quotes in codeScannerCS('...').
                buffer.append("javascript:codeScannerCS('").append(scannerResult).append("')");
                webView.loadUrl(buffer.toString());
            }
        }
    }

    private void getLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AndPermission.hasPermission(mContext, Permission.LOCATION)) {
                // AMap is initialised and the page is told onLocationResult('0') on success. A
                // refused or failed permission sends nothing to the page.
                AppManager.getInstance(mContext).initAmap(new AmapListener() {
                    @Override
                    public void onSuccess() {
                        openUrl("javascript:onLocationResult('0')");
                    }
                });
            } else {
                DialogUtils.showTextDialog(WebViewHostActivity.this, getResources().getString(R.string.permission_shipments_msg), new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {
                        //获取定位权限
                        AppUtils.setPermission(mInstance, REQUEST_CODE_ASK_STORAGE, Permission.LOCATION, PermissionConstant.FAILE_TIP_PERMISSION, PermissionConstant.RATIONALE_TIP_PERMISSION, new PermListener() {
                            @Override
                            public void onSuccess() {
                                AppManager.getInstance(mContext).initAmap(new AmapListener() {
                                    @Override
                                    public void onSuccess() {
                                        openUrl("javascript:onLocationResult('0')");
                                    }
                                });
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                }, new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {

                    }
                }, getResources().getString(R.string.to_set), getResources().getString(R.string.refuse));
            }
        } else {
            AppManager.getInstance(mContext).initAmap(new AmapListener() {
                @Override
                public void onSuccess() {
                    openUrl("javascript:onLocationResult('0')");
                }
            });
        }

    }

    private void getAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Microphone and storage must both be held; otherwise they are requested one after
            // another, microphone first, and onAudioResult('0') is sent only after both are
            // granted.
            if (AndPermission.hasPermission(mContext, Permission.MICROPHONE) && AndPermission.hasPermission(mContext, Permission.STORAGE)) {
                openUrl("javascript:onAudioResult('0')");
            } else {
                DialogUtils.showTextDialog(WebViewHostActivity.this, getResources().getString(R.string.permission_record_msg), new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) { //获取录音权限
                        AppUtils.setPermission(mInstance, REQUEST_RECORD_AUDIO, Permission.MICROPHONE, PermissionConstant.FAILE_TIP_PERMISSION, PermissionConstant.RATIONALE_TIP_PERMISSION, new PermListener() {
                            @Override
                            public void onSuccess() {
                                //获取存储权限
                                AppUtils.setPermission(mInstance, REQUEST_CODE_ASK_STORAGE, Permission.STORAGE, PermissionConstant.FAILE_TIP_PERMISSION, PermissionConstant.RATIONALE_TIP_PERMISSION, new PermListener() {
                                    @Override
                                    public void onSuccess() {
                                        openUrl("javascript:onAudioResult('0')");
                                    }

                                    @Override
                                    public void onFail() {
                                    }
                                });
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                }, new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {

                    }
                }, getResources().getString(R.string.to_set), getResources().getString(R.string.refuse));
            }
        } else {
            openUrl("javascript:onAudioResult('0')");
        }
    }

    private void showDownloadDialog(final Activity activity, final String signature, final String downloadUrl, final String option) {
        // Downloads to "update.apk" and then compares the signature computed from the local file
        // with the server's value. Only an exact, non-empty match goes on to installation; any
        // other result shows application_verify_failed.
        UpdateUtils.downloadApk(activity, downloadUrl, "update.apk", signature, new UpdateDialogUtils.StateListener() {
            @Override
            public void onSucess() {
                LogUtils.logd("新apk包下载成功,开始校验..");
                //1.校验新apk包的签名
                String localApkFileSign = UpdateUtils.getLocalApkFileSign(activity, "update.apk");
                LogUtils.logd("本地摘要：" + localApkFileSign);
                if (!TextUtils.isEmpty(localApkFileSign) && localApkFileSign.equals(signature)) {
                    LogUtils.logd("新apk包校验通过");
                    //2.弹框进行安装
                    setInstallPermission(activity);
                } else {
                    DialogUtils.showTextSingleDialog(activity, getResources().getString(R.string.application_verify_failed), new ButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View view) {

                        }
                    });
                }
            }

            @Override
            public void onFailure(String error) {
                DialogUtils.showTextSingleDialog(activity, error, new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {

                    }
                });
            }
        });
    }

    public void setInstallPermission(final Activity activity) {
        // From Android 8.0 (API 26), the app needs permission to install unknown apps. Without it,
        // a dialog leads to the settings screen and the install resumes through request code 5 in
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = getPackageManager().canRequestPackageInstalls();
            if (!b) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is built on a new thread with its own Looper, and
                        // Looper.loop() keeps that thread processing the dialog's events.
                        Looper.prepare();
                        AlertDialog.Builder b = new AlertDialog.Builder(activity);
                        b.setTitle(getResources().getString(R.string.permission_install));
                        b.setMessage(getResources().getString(R.string.permission_install_msg));
                        b.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    toInstallPermissionSettingIntent();
                                }
                            }
                        });
                        b.setCancelable(false);
                        // Quitting the Looper on dismiss ends Looper.loop(), so the thread can
                        // finish instead of blocking forever.
                        b.setOnDismissListener(dialog -> Looper.myLooper().quit());
                        b.create().show();
                        Looper.loop();
                    }
                }).start();
            } else {
                installAPK(UpdateUtils.getApkSourcePath());
            }
        } else {
            installAPK(UpdateUtils.getApkSourcePath());
        }
    }

    /**
     * 开启设置安装未知来源应用权限界面
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void toInstallPermissionSettingIntent() {
        // The package: URI opens the unknown-sources setting for this app only.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 5);
    }

    /**
     * 安装APK文件
     */
    private void installAPK(String filePath) {
        // A missing APK file returns without any message.
        File file = new File(filePath);
        if (!file.exists())
            return;

        UpdateUtils.setPermission(filePath);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(mContext, "com.qd.pay.emalls.provider", file);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Uri uri = Uri.parse("file://" + file.toString());
            i.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        startActivityForResult(i, 102);

    }

    /**
     * 横屏全屏效果 - 退出全屏
     */
    private void exitFullScreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears the full-screen flag and the no-limits layout flag, so after login the WebView is
        // laid out within the status bar bounds.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onDestroy() {
        // Removes pending handler messages, such as the delayed MSG_BTN_ABLE, so they do not touch
        // views after the activity is destroyed.
        if (handlerUI !=null) handlerUI.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //屏蔽音量键
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume-up key releases return false without reaching the superclass; all other keys
            // go to the default handling.
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果点击返回键，调用JavaScript接口
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the login form, back asks whether to exit the app. Otherwise the page's
            // performBack() decides, and the key is consumed either way.
            if (loginLay.getVisibility() == View.VISIBLE) {
                showExitDialog();
            } else {
                openUrl("javascript:performBack()");
            }
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
