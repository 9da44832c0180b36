/*
 * Collects a phone number, SMS code and a password typed twice, checks them locally and submits a
 * registration request. Sending a code starts CcTimer, a background thread that counts down from
 * 120 and posts each remaining second to timerHandler, which keeps the send button disabled and
 * relabelled until zero. stopTimer ends the countdown when the SMS request fails, when
 * registration succeeds, or when the activity is destroyed. Network callbacks switch to the UI
 * thread with runOnUiThread before touching views, toasts or dialogs.
 */
package com.qd.emalls_retail.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qd.common.base.BaseActivity;
import com.qd.common.commonutils.PackageUtils;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.dialog.DialogUtils;
import com.qd.emalls_retail.common.http.HttpCallBack;
import com.qd.emalls_retail.common.http.HttpUtil;
import com.qd.emalls_retail.common.utils.AppUtils;
import com.qd.emalls_retail.common.utils.FieldValidateUtil;

import privador.sdk.api.msg.IntfBusiMsg;

public class RegisterActivity extends BaseActivity {

    private static final String TAG = "RegisterActivity";
    private LinearLayout ll_back;
    private CheckBox seepsw, seepsw_confirm;//明文、密文
    private EditText et_cell_phone_no, et_sms_code, et_password, et_password_confirm;//手机号，验证码，新密码1，新密码2
    private TextView btn_send_sms;//发送短信按钮
    private Button btn_submit;//提交按钮
    /**
     * Holds the running countdown or null. A new one is created each time a code is sent, and
     * stopTimer clears it.
     */
    private CcTimer timer = null;//计时器

    @Override
    public void initView() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        et_cell_phone_no = (EditText) findViewById(R.id.regist_pwd_phone);
        et_sms_code = (EditText) findViewById(R.id.regist_pwd_sms);
        et_password = (EditText) findViewById(R.id.regist_pwd_new);
        et_password_confirm = (EditText) findViewById(R.id.regist_pwd_confirm);
        seepsw = (CheckBox) findViewById(R.id.regist_seepsw);
        seepsw_confirm = (CheckBox) findViewById(R.id.regist_seepsw_confirm);
        btn_send_sms = (TextView) findViewById(R.id.regist_pwd_sms_btn);
        btn_submit = (Button) findViewById(R.id.regist_submit);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_regist;
    }

    @Override
    public void initPresenter() {

    }

    @Override
    protected void initListener() {
        //关闭
        ll_back.setOnClickListener(v -> finish());

        //设置新密码1是否明文显示
        seepsw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Switches between plain and masked text, then places the cursor at the end of what
            // has been typed.
            if (seepsw.isChecked()) {
                et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                et_password.setSelection(et_password.getText().toString().length());
            } else {
                et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                et_password.setSelection(et_password.getText().toString().length());
            }

        });

        //设置重复输入新密码1是否明文显示
        seepsw_confirm.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (seepsw_confirm.isChecked()) {
                et_password_confirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                et_password_confirm.setSelection(et_password_confirm.getText().toString().length());
            } else {
                et_password_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
                et_password_confirm.setSelection(et_password_confirm.getText().toString().length());
            }
        });

        //注册提交
        btn_submit.setOnClickListener(v -> submit());

        //发送短信
        btn_send_sms.setOnClickListener(v -> {
            // An empty number is always rejected. The format check runs only when the system
            // language is Chinese, so other locales accept any non-empty number.
            String phoneNo = et_cell_phone_no.getText().toString().trim();
            if (phoneNo.equals("")) {
                showLongToast(getResources().getString(R.string.phone_none));
                return;
            }
            if (PackageUtils.isZhLanguageSystem() && !FieldValidateUtil.isPhoneNo(phoneNo)) {
                showLongToast("手机号格式不正确");
                return;
            }
            // The countdown starts before the request is sent, and a failed request stops it again
            // in requestSMSCode.
            timer = new CcTimer();
            timer.start();
            requestSMSCode(phoneNo);
        });
    }

    /**
     * 注册提交
     */
    private void submit() {
        // The phone number and SMS code are trimmed but the passwords are not, so leading or
        // trailing spaces count as part of the password.
        String phoneNo = et_cell_phone_no.getText().toString().trim();
        final String newPassword = et_password.getText().toString();
        final String confirmPwd = et_password_confirm.getText().toString();
        final String smsCode = et_sms_code.getText().toString().trim();

        //数据校验
        if (TextUtils.isEmpty(phoneNo)) {//未输入手机号
            showLongToast(getResources().getString(R.string.phone_none));
            return;
        }
        if (PackageUtils.isZhLanguageSystem() && !FieldValidateUtil.isPhoneNo(phoneNo)) {//如果中文环境下--手机号格式验证
            showLongToast("手机号格式不正确");
            return;
        }
        if (TextUtils.isEmpty(smsCode)) {
            showLongToast(getResources().getString(R.string.enter_verification_code));//请输入验证码
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            showShortToast(R.string.enter_new_password);//请输入您的新密码
            return;
        }
        if (TextUtils.isEmpty(confirmPwd)) {
            showShortToast(R.string.enter_confirm_password);//请重新输入新密码
            return;
        }
        // Checks run in order and stop at the first failure: each field must be present,
        // registration continues only when isNewPwdUnValid returns true, a weak password is
        // refused, and both entries must match.
        if (!AppUtils.isNewPwdUnValid(newPassword)) {
            showLongToast(getResources().getString(R.string.enter_char_any));
            return;
        }
        if (AppUtils.isWeekPassword(newPassword)) {
            showLongToast(getResources().getString(R.string.week_pwd));
            return;
        }
        if (!newPassword.equals(confirmPwd)) {
            showLongToast(R.string.login_psw_repeat_error);//两次输入的密码不一致
            return;
        }
        requestRegister(phoneNo, newPassword, smsCode);
    }

    /**
     * 请求验证码（服务端生成）
     */
    private void requestSMSCode(final String phone) {
        HttpUtil.getInstance().sendSMSCode(phone, "0", new HttpCallBack() {
            @Override
            public void success(IntfBusiMsg msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showShortToast(R.string.sms_sent);//短信已发送
                    }
                });
            }

            @Override
            public void fail(String stateCode, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        showShortToast(msg + "(" + stateCode + ")");
                    }
                });
            }
        });
    }


    private void requestRegister(String phone, String password, String smsCode) {
        // The progress dialog is dismissed on either outcome, but only success stops the
        // countdown.
        startProgressDialog(getResources().getString(R.string.loading));
        HttpUtil.getInstance().register(phone, password, smsCode, new HttpCallBack() {
            @Override
            public void success(IntfBusiMsg msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                        stopTimer();
                        DialogUtils.showTextSingleDialog(RegisterActivity.this,
                                getResources().getString(R.string.register_success),
                                (index, view) -> {
                                    // Only the dialog's first button closes the page.
                                    if (index == 0) {
                                        finish();
                                    }
                                });
                    }
                });
            }

            @Override
            public void fail(String stateCode, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                        showLongToast(msg + "(" + stateCode + ")");
                    }
                });
            }
        });
    }

    /**
     * 停止计时器
     */
    private void stopTimer() {
        if (timer != null) {
            // Clearing isRunning ends the loop at its next check. interrupt wakes a sleeping
            // thread early, and its catch block posts 0 so the send button is enabled again.
            timer.isRunning = false;
            timer.interrupt();
        }
        timer = null;
    }

    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is the number of seconds left. A positive value, e.g. 119, is shown with
            // the seconds label on a disabled button, and 0 restores the retry label and enables
            // the button.
            if (msg.what > 0) {
                btn_send_sms.setEnabled(false);
                btn_send_sms.setText(msg.what + getResources().getString(R.string.second));
            } else {
                btn_send_sms.setText(getResources().getString(R.string.retrieve));
                btn_send_sms.setEnabled(true);
            }
        }
    };

    //验证码倒计时
    class CcTimer extends Thread {
        public boolean isRunning = true;

        @Override
        public void run() {
            // Starting at 120, the first message is 119 and the last is 0, sent about 119 seconds
            // later. After one more sleep, i is 0 and the loop breaks.
            int i = 120;
            while (isRunning) {
                if (i > 0) {
                    i--;
                    timerHandler.sendEmptyMessage(i);
                } else {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    timerHandler.sendEmptyMessage(0);
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and clears queued messages so that no updates reach the views after
        // destruction.
        stopTimer();
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

}
