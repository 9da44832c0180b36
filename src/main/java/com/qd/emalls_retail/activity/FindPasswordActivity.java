/*
 * Resets a forgotten password by SMS code for the phone number shown in phoneText. Requesting a
 * code starts a CcTimer thread that posts the seconds left to timerHandler once a second, and
 * timerHandler counts down on the code button and re-enables it at zero; a failed request stops
 * the countdown early. Submitting runs a fixed chain of checks, each showing a toast and stopping
 * at the first failure, then sends phone, code and new password to the server. Success goes
 * through mHandler, which shows a dialog that closes the screen, and failure is shown on the UI
 * thread.
 */
package com.qd.emalls_retail.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qd.common.base.BaseActivity;
import com.qd.common.commonutils.PackageUtils;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.dialog.BaseDialog;
import com.qd.emalls_retail.common.dialog.DialogUtils;
import com.qd.emalls_retail.common.http.HttpCallBack;
import com.qd.emalls_retail.common.http.HttpUtil;
import com.qd.emalls_retail.common.utils.AppUtils;
import com.qd.emalls_retail.common.utils.FieldValidateUtil;

import privador.sdk.api.msg.IntfBusiMsg;

public class FindPasswordActivity extends BaseActivity {
    private EditText mNewPsdEt = null;
    private EditText mNewPsdTEt = null;
    private CheckBox seepsw;
    private CheckBox seepsw_confirm;
    private TextView smsText;
    private EditText smsEt;
    private TextView phoneText;
    /**
     * The current countdown thread, or null when none runs; each code request replaces it and
     * stopTimer clears it.
     */
    private CcTimer timer = null;
    private Button submit_btn;
    private LinearLayout ll_back;
    private final static int MSG_UPDATE_PWD_SUCCESS = 0x01;

    // 初始化
    @Override
    public void initPresenter() {

    }

    // 初始化控件
    @Override
    public void initView() {
        ll_back = findViewById(R.id.ll_back);
        phoneText = findViewById(R.id.find_pwd_phone);
        mNewPsdEt = findViewById(R.id.find_pwd_new);
        mNewPsdTEt = findViewById(R.id.find_pwd_confirm);
        seepsw = findViewById(R.id.find_seepsw);
        seepsw_confirm = findViewById(R.id.find_seepsw_confirm);
        smsText = findViewById(R.id.find_pwd_sms_btn);
        smsEt = findViewById(R.id.find_pwd_sms);
        submit_btn = findViewById(R.id.find_pwd_submit);
        submit_btn.setClickable(true);
    }

    @Override
    protected void initListener() {
        ll_back.setOnClickListener(v -> finish());

        // 密码隐藏/可见
        seepsw.setOnCheckedChangeListener((compoundButton, b) -> {
            if (seepsw.isChecked()) { //选择状态
                //显示密码
                mNewPsdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                //切换后保持光标位置不变
                mNewPsdEt.setSelection(mNewPsdEt.getText().toString().length());
            } else {//非选择状态
                //隐藏密码
                mNewPsdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                //切换后保持光标位置不变
                mNewPsdEt.setSelection(mNewPsdEt.getText().toString().length());
            }
        });

        seepsw_confirm.setOnCheckedChangeListener((compoundButton, b) -> {
            if (seepsw_confirm.isChecked()) { //选择状态
                //显示密码
                mNewPsdTEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                //切换后保持光标位置不变
                mNewPsdTEt.setSelection(mNewPsdTEt.getText().toString().length());
            } else {//非选择状态
                //隐藏密码
                mNewPsdTEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                //切换后保持光标位置不变
                mNewPsdTEt.setSelection(mNewPsdTEt.getText().toString().length());
            }
        });

        // 获取验证码
        smsText.setOnClickListener(view -> {
            // The phone number is trimmed, and an empty value stops here before any format check.
            String phone = phoneText.getText().toString().trim();
            if(TextUtils.isEmpty(phone)){
                showShortToast(getResources().getString(R.string.phone_none));
                return;
            }

            // The format check applies only when the system language is Chinese; on other systems
            // any non-empty number is accepted.
            if(PackageUtils.isZhLanguageSystem()) {//中文系统
                if (!FieldValidateUtil.isPhoneNo(phone)) {
                    showShortToast("手机号格式不正确");
                    return;
                }
            }

            // The countdown starts before the request is sent, so the button locks at once; the
            // fail callback stops it if the request does not go through.
            timer = new CcTimer();
            timer.start();

            requestCheckCodeForSdk(phone);
        });

        // 提交
        submit_btn.setOnClickListener(view -> {
            String phone = phoneText.getText().toString().trim();
            String newPwd = mNewPsdEt.getText().toString();
            String confirmPwd = mNewPsdTEt.getText().toString();
            String smsCode = smsEt.getText().toString().trim();

            if(TextUtils.isEmpty(phone)){
                showShortToast(getResources().getString(R.string.phone_none));
                return;
            }

            if(PackageUtils.isZhLanguageSystem()) {//中文系统
                if (!FieldValidateUtil.isPhoneNo(phone)) {
                    showShortToast("手机号格式不正确");
                    return;
                }
            }

            // Checks run in this order: code present, new password present, confirmation present,
            // the AppUtils rule, match, then weak password, so only the first failing one is
            // reported.
            if (TextUtils.isEmpty(smsCode)) {
                showShortToast(getResources().getString(R.string.enter_verification_code));
                return;
            }

            if (TextUtils.isEmpty(newPwd)) {
                showShortToast(R.string.enter_new_password);
                return;
            }

            if (TextUtils.isEmpty(confirmPwd)) {
                showShortToast(R.string.enter_confirm_password);
                return;
            }
            // A toast appears when isNewPwdUnValid returns false, so it must return true for a
            // password to pass.
            if (!AppUtils.isNewPwdUnValid(newPwd)) {
                showShortToast(getResources().getString(R.string.enter_char_any));
                return;
            }

            // Exact, case-sensitive comparison; neither password is trimmed.
            if (!newPwd.equals(confirmPwd)) {
                showShortToast(R.string.login_psw_repeat_error);
                return;
            }

            if (AppUtils.isWeekPassword(newPwd)) {
                showShortToast(getResources().getString(R.string.week_pwd));
                return;
            }

            requestUpdatePswForSdk(phone, newPwd, smsCode);
        });
    }


    /**
     * 获取验证码sdk
     */
    private void requestCheckCodeForSdk(String date) {
        // Both callbacks switch to the UI thread with runOnUiThread before touching views or
        // showing toasts.
        HttpUtil.getInstance().sendSMSCode(date,"1", new HttpCallBack() {
            @Override
            public void success(IntfBusiMsg msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showShortToast(getResources().getString(R.string.sms_sent));
                    }
                });
            }

            @Override
            public void fail(String code, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        // The error shows as the message followed by the code in brackets, for
                        // example "Failed(1001)".
                        showShortToast(message+"("+code+")");
                    }
                });

            }
        });
    }

    /**
     * 修改密码Sdk
     */
    private void requestUpdatePswForSdk(String date1, String date2, String date3) {
        // The progress dialog stays up until either the mHandler success path or the fail callback
        // dismisses it.
        startProgressDialog(getResources().getString(R.string.loading));
        // Arguments go to updatePwdBySms as phone, SMS code, then new password, which is not this
        // method's own parameter order of phone, password, code.
        HttpUtil.getInstance().updatePwdBySms(date1,date3,date2, new HttpCallBack() {
            @Override
            public void success(IntfBusiMsg msg) {
                // mHandler was created on the main thread with the activity, so the success dialog
                // is shown on that thread.
                mHandler.sendEmptyMessage(MSG_UPDATE_PWD_SUCCESS);
            }

            @Override
            public void fail(String code, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                        showShortToast(message+"("+code+")");
                    }
                });

            }
        });
    }

    //暂停秒表计数
    private void stopTimer() {
        // isRunning is cleared before the interrupt so the loop ends after the interrupted sleep;
        // the interrupt also makes the thread post 0, which restores the retry text and re-enables
        // the button.
        if (timer != null) {
            timer.isRunning = false;
            timer.interrupt();
        }
        timer = null;
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PWD_SUCCESS:
                    stopProgressDialog();
                    stopTimer();
                    DialogUtils.showTextSingleDialog(FindPasswordActivity.this, getResources().getString(R.string.reset_pwd_success), new BaseDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick(int indexClick, View v) {
                            // Only the button at index 0 is acted on, and it closes this screen.
                            if (indexClick == 0) {// 返回登录
                                finish();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    class CcTimer extends Thread {
        public boolean isRunning = true;

        @Override
        public void run() {
            // Counts down from 120: the first message sent is 119, with no wait, and the last is
            // 0, about 119 seconds later, so the button shows 119 down to 1 and then resets.
            int count = 120; //秒
            while (isRunning) {
                if (count <= 0) {
                    break;
                }

                count--;
                timerHandler.sendEmptyMessage(count);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    timerHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Positive values lock the button and show the seconds left with the localized suffix,
            // for example 45 followed by that suffix; 0 restores the retry text and unlocks it.
            if (msg.what > 0) {
                smsText.setEnabled(false);
                smsText.setText(msg.what + getResources().getString(R.string.second));
            } else {
                smsText.setText(getResources().getString(R.string.retrieve));
                smsText.setEnabled(true);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // The countdown is stopped and pending countdown and result messages are dropped so none update views after destroy.
        stopTimer();
        // The countdown thread is stopped first so it posts no further ticks into the queue being
        // cleared.
        if(timerHandler != null){
            timerHandler.removeCallbacksAndMessages(null);
        }
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_find_pwd;
    }
}
