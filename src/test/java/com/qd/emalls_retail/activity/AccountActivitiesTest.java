/*
 * Drives RegisterActivity and FindPasswordActivity against a gateway reset before each test. Each
 * flow fills the phone field, taps the SMS button and takes the code the gateway recorded for that
 * phone and code type. It then fills the form, submits and confirms the success dialog. Last, it
 * logs in through WebViewHostActivityTest's helpers to show the account works.
 */
package com.qd.emalls_retail.activity;

import android.app.Dialog;
import android.widget.EditText;

import com.gateway.GatewayServer;
import com.qd.common.commonutils.ACache;
import com.qd.emalls_retail.AppTestSupport;
import com.qd.emalls_retail.R;
import com.qd.emalls_retail.common.constant.SpConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Register and find password, each followed by a login through the web host. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivitiesTest {

    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // Resetting the gateway for each test keeps users and SMS codes from one test out of the
        // next.
        gateway = AppTestSupport.freshGateway();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String awaitSms(String phone, String codeType) throws Exception {
        // getSmsCode stays null until the app's request reaches the gateway, and await retries
        // until it is not. The code type is "0" for register and "1" for find password.
        return AppTestSupport.await(() -> gateway.getSmsCode(phone, codeType));
    }

    /**
     * awaitTextDialog(null) takes any shown text dialog. Its message must equal the given string
     * resource, and its positive button must leave the activity finishing.
     */
    private static void awaitDoneDialog(android.app.Activity activity, int textId) throws Exception {
        Dialog done = AppTestSupport.awaitTextDialog(null);
        assertEquals(activity.getString(textId), AppTestSupport.message(done));
        AppTestSupport.click(done, android.R.id.button1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerThenLogIn() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.regist_pwd_phone, "13900000001");
        register.findViewById(R.id.regist_pwd_sms_btn).performClick();
        String sms = awaitSms("13900000001", "0");

        type(register, R.id.regist_pwd_sms, sms);
        type(register, R.id.regist_pwd_new, "Abc12345x");
        type(register, R.id.regist_pwd_confirm, "Abc12345x");
        register.findViewById(R.id.regist_submit).performClick();
        awaitDoneDialog(register, R.string.register_success);

        WebViewHostActivity host = WebViewHostActivityTest.login("13900000001", "Abc12345x");
        // A successful login leaves a token under APP_TOKEN in ACache.
        assertNotNull(ACache.get(host).getAsString(SpConstant.APP_TOKEN));
    }

    @Test
    public void findPasswordReplacesTheOldOne() throws Exception {
        // The account exists with the old password before the reset starts.
        gateway.addUser("13900000002", "Old12345x");
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        type(find, R.id.find_pwd_phone, "13900000002");
        find.findViewById(R.id.find_pwd_sms_btn).performClick();
        String sms = awaitSms("13900000002", "1");

        type(find, R.id.find_pwd_sms, sms);
        type(find, R.id.find_pwd_new, "New12345x");
        type(find, R.id.find_pwd_confirm, "New12345x");
        find.findViewById(R.id.find_pwd_submit).performClick();
        awaitDoneDialog(find, R.string.reset_pwd_success);

        // The old password must now be refused: the login tap yields the gateway's error toast
        // with code 100001. A login with the new password then succeeds.
        WebViewHostActivity old = WebViewHostActivityTest.loginForm("13900000002", "Old12345x", true);
        old.findViewById(R.id.btn_login).performClick();
        assertEquals("用户名或密码错误(100001)", WebViewHostActivityTest.awaitToast());
        WebViewHostActivityTest.login("13900000002", "New12345x");
    }
}
