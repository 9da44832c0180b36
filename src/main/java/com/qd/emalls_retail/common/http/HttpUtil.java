/*
 * Sends the app's business requests through one configured IntfBusiService and reports each
 * outcome to a HttpCallBack. Each public request method builds a request message on a pool worker
 * thread, fills its params and head fields, and sends it with apiBusiService.request. It then logs
 * the reply and calls checkReturn to choose between callBack.success and callBack.fail. The
 * service's URL and GM flag are set once in the constructor, and every request sent through the
 * shared instance from getInstance carries the same mCertid in the CERTID_DATASIGN head field.
 * Callbacks therefore run on the worker thread, not on the thread that made the call.
 */
package com.qd.emalls_retail.common.http;

import com.alibaba.fastjson.JSONObject;
import com.luoxudong.app.threadpool.ThreadPoolHelp;
import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.ResourceUtil;
import com.qd.emalls_retail.common.constant.AppConstant;
import com.qd.emalls_retail.common.cryptographicsm.SM3Util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import privador.sdk.api.IntfBusiService;
import privador.sdk.api.codec.Base64Utils;
import privador.sdk.api.msg.IntfBusiMsg;
import privador.sdk.api.msg.IntfBusiMsgParams;
import privador.sdk.api.msg.IntfTradeMsg;
import privador.sdk.api.msg.convertor.IntfBusiMsgJson;
import privador.sdk.api.msg.factory.IntfBusiMsgFactory;

public class HttpUtil {

    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static volatile HttpUtil m_httpUtil = null;

    /** 接口 url */
    private static String BUSI_URL = AppConstant.BUSI_URL;

    /** 是否使用国密*/
    private final String SECURITY_GM = "1";
    /** 渠道接口配置对象*/
    private IntfBusiService apiBusiService = null;

    /**
     * Random UUID made once per instance in the constructor and sent as CERTID_DATASIGN with every
     * request; getmCertid lets other code read the same value.
     */
    private String mCertid;

    public String getmCertid() {
        return mCertid;
    }

    /**
     * Takes the class lock on every call, so only the first caller builds the instance and every
     * caller, on any thread, gets that same one; the inner check repeats the outer one under the
     * same lock.
     */
    public static HttpUtil getInstance() {
        synchronized (HttpUtil.class) {
            if (m_httpUtil == null) {
                synchronized (HttpUtil.class) {
                    if (m_httpUtil == null) {
                        m_httpUtil = new HttpUtil();
                    }
                }
            }
            return m_httpUtil;
        }
    }

    /**
     * 锁竟使用单例模式对接口进行一个初始化的操作
     */
    public HttpUtil() {
        // Configures the service before any request can be sent: the endpoint read from
        // AppConstant when the class loads, and the GM flag "1". Because the constructor is
        // public, an instance built directly gets its own service and its own mCertid rather than
        // the shared ones.
        apiBusiService = new IntfBusiService();
        apiBusiService.setRequestUrl(BUSI_URL);
        apiBusiService.setGm(SECURITY_GM);
        mCertid = UUID.randomUUID().toString();
    }

    /** 用于日志的请求参数，不含密码 */
    private static String paramsForLog(IntfBusiMsgParams params) {
        // Copies the field map so that removing the password key changes only the logged text, not
        // the request that is still to be sent; a map without that key is logged unchanged.
        Map<Object, Object> fields = new HashMap<Object, Object>(params.getQDMsgMapObject().getFieldMap());
        fields.remove("password");
        return fields.toString();
    }


    /**
     * vue统一发送接口
     * @param appId
     * @param method
     * @param jsonStr
     * @param token
     * @param userId
     * @param merchantId
     * @param callBack
     */
    public synchronized void sendVueRequest(final String appId, final String method, final String jsonStr, final String token, final String userId, final String merchantId, final HttpCallBack callBack) {
        // The synchronized modifier covers only handing the task to the pool; building, sending
        // and the callback all happen later on the worker thread after the lock is released, so
        // the lock does not serialize the requests themselves.
        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {
                final IntfBusiMsg requestMsg = IntfBusiMsgFactory.getRequestMsg();
                final IntfBusiMsgParams params = requestMsg.getParams();
                requestMsg.setIntfMethod(method);
                // Every top-level key of jsonStr is copied as-is into the request params, e.g.
                // {"page":1} becomes field page with value 1; jsonStr must therefore parse to a
                // JSON object.
                JSONObject object = JSONObject.parseObject(jsonStr);
                params.getQDMsgMapObject().getFieldMap().putAll(object);
                // USER_SIGN is the SM3 hash of the token's UTF-8 bytes, Base64-encoded, with
                // whitespace and asterisk characters removed; token must be non-null because
                // getBytes is called on it.
                String userSign = Base64Utils.encodeBase64String(SM3Util.hash(token.getBytes(StandardCharsets.UTF_8))).replaceAll("[\\s*\t\n\r]","");
                // Unlike the other requests in this class, this one fills the head with app, user,
                // signature and merchant fields besides CERTID_DATASIGN.
                requestMsg.getQDMsg().getHead().setString("APP_ID", appId);
                requestMsg.getQDMsg().getHead().setString("USER_ID", userId);
                requestMsg.getQDMsg().getHead().setString("USER_SIGN", userSign);
                requestMsg.getQDMsg().getHead().setString("MCH_NO", merchantId);
                requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", mCertid);
                final IntfBusiMsg msg = apiBusiService.request(requestMsg);
                // Logs the reply only when one came back; a null reply goes straight to the fail
                // branch below.
                if(msg!=null)LogUtils.logd("vue通道返回结果:"+ IntfBusiMsgJson.toJSONString(msg));
                // checkReturn passes only when the error block carries the success code, so a
                // reply with no error block also counts as a failure.
                if (checkReturn(msg)) {
                    callBack.success(msg);
                } else {
                    // A server failure forwards the server's own code and description; a null
                    // reply, or one without an error block, is reported as code "0" with the
                    // localized response_error text.
                    if (msg != null && msg.getError() != null) {
                        String desc = msg.getError().getDesc();
                        callBack.fail(msg.getError().getCode(), desc);
                    } else {
                        callBack.fail("0", ResourceUtil.getStringById("response_error"));
                    }
                }
            }
        });
    }


    /**
     * 调用登陆接口
     */
    public void login(final String appId, final String name, final String psw, final String applicationType,  final HttpCallBack callBack) {

        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {
                final IntfBusiMsg requestMsg = IntfBusiMsgFactory.getRequestMsg();
                final IntfBusiMsgParams params = requestMsg.getParams();
                // Sends the credentials in the params and the channel in APP_ID; unlike
                // sendVueRequest it sets no user, signature or merchant head fields.
                requestMsg.setIntfMethod(IntfMethod.LOGIN);
                params.setString("username", name);
                params.setString("password", psw);
                params.setString("applicationType", applicationType);

                LogUtils.logd("请求接口:用户登陆");
                // paramsForLog keeps the password field out of this log line while it stays in the
                // request.
                LogUtils.logd("请求参数:" + paramsForLog(params));
                // 设置渠道编号
                requestMsg.getQDMsg().getHead().setString("APP_ID", appId);
                requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", mCertid);
                final IntfBusiMsg msg = apiBusiService.request(requestMsg);
                LogUtils.logd("返回结果:" + IntfBusiMsgJson.toJSONString(msg));
                if (checkReturn(msg)) {
                    callBack.success(msg);
                } else {

                    // Same failure mapping as sendVueRequest: server code and description when
                    // there is an error block, otherwise "0" and response_error.
                    if (msg != null && msg.getError() != null) {
                        String desc = msg.getError().getDesc();
                        callBack.fail(msg.getError().getCode() , desc);
                    } else {
                        callBack.fail("0", ResourceUtil.getStringById("response_error"));
                    }

                }
            }
        });

    }

    /**
     * 客户端版本检测
     */
    public void versionCheck(final String appId, final String os, final int version, final HttpCallBack callBack) {

        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {
                final IntfBusiMsg requestMsg = IntfBusiMsgFactory.getRequestMsg();
                final IntfBusiMsgParams params = requestMsg.getParams();
                // Uses the same method name, "clientVersion", as staticResourceCheck; this variant
                // takes os and version from the caller.
                requestMsg.setIntfMethod(IntfMethod.VERSION_CHECK);
                params.setString("appId", appId);
                params.setString("os", os);
                // The version is sent as its decimal string, e.g. 12 becomes "12".
                params.setString("version", String.valueOf(version));

                LogUtils.logd("请求接口:客户端版本检测");
                LogUtils.logd("请求地址:" + apiBusiService.getRequestUrl());
                // The full field map is logged here, since this request has no password field.
                LogUtils.logd("请求参数:" + params.getQDMsgMapObject().getFieldMap().toString());
                requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", mCertid);
                final IntfBusiMsg msg = apiBusiService.request(requestMsg);
                LogUtils.logd("返回结果:" + IntfBusiMsgJson.toJSONString(msg));
                if (checkReturn(msg)) {
                    callBack.success(msg);
                } else {

                    if (msg != null && msg.getError() != null) {
                        String desc = msg.getError().getDesc();
                        callBack.fail(msg.getError().getCode() , desc);
                    } else {
                        callBack.fail("0", ResourceUtil.getStringById("response_error"));
                    }

                }
            }
        });

    }

    /**
     * 发送短信验证码
     */
    public synchronized void sendSMSCode(final String cellPhone, final String codeType, final HttpCallBack callBack) {

        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {
                final IntfBusiMsg requestMsg = IntfBusiMsgFactory.getRequestMsg();
                final IntfBusiMsgParams params = requestMsg.getParams();
                // No APP_ID head is set for this request; only CERTID_DATASIGN is added to the
                // head.
                requestMsg.setIntfMethod(IntfMethod.SEND_SMS);
                params.setString("mobilePhone", cellPhone);
                params.setString("codeType", codeType);

                LogUtils.logd("请求接口:发送短信验证码");
                LogUtils.logd("请求参数:" + params.getQDMsgMapObject().getFieldMap().toString());

                requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", mCertid);
                final IntfBusiMsg msg = apiBusiService.request(requestMsg);


                LogUtils.logd("返回结果:" + IntfBusiMsgJson.toJSONString(msg));
                if (checkReturn(msg)) {
                    callBack.success(msg);
                } else {

                    if (msg != null && msg.getError() != null) {
                        String desc = msg.getError().getDesc();
                        callBack.fail(msg.getError().getCode() , desc);
                    } else {
                        callBack.fail("0", ResourceUtil.getStringById("response_error"));
                    }

                }
            }
        });

    }

    /**
     * 修改密码
     */
    public synchronized void updatePwdBySms(final String cellPhone, final String smsCode, final String password, final HttpCallBack callBack) {
        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {

                final IntfBusiMsg requestMsg = IntfBusiMsgFactory.getRequestMsg();
                final IntfBusiMsgParams params = requestMsg.getParams();
                requestMsg.setIntfMethod(IntfMethod.UPDATE_PWD_BY_SMS);
                params.setString("mobilePhone", cellPhone);
                params.setString("smsCode", smsCode);
                params.setString("password", password);
                LogUtils.logd("请求接口:通过短信验证码修改密码");
                // The new password travels in the params; paramsForLog removes it only from the
                // logged copy.
                LogUtils.logd("请求参数:" + paramsForLog(params));

                requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", mCertid);
                final IntfBusiMsg msg = apiBusiService.request(requestMsg);

                LogUtils.logd("返回结果:" + IntfBusiMsgJson.toJSONString(msg));
                if (checkReturn(msg)) {
                    callBack.success(msg);
                } else {

                    if (msg != null && msg.getError() != null) {
                        String desc = msg.getError().getDesc();
                        callBack.fail(msg.getError().getCode() , desc);
                    } else {
                        callBack.fail("0", ResourceUtil.getStringById("response_error"));
                    }

                }
            }
        });
    }

    /**
     * Registers an account by phone number, password and SMS code; like the other requests it runs
     * on the pool thread and ends in exactly one of callBack.success or callBack.fail.
     */
    public synchronized void register(final String cellPhone, final String psw, final String sms, final HttpCallBack callBack) {
        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {

                final IntfBusiMsg requestMsg = IntfBusiMsgFactory.getRequestMsg();
                final IntfBusiMsgParams params = requestMsg.getParams();
                requestMsg.setIntfMethod(IntfMethod.REGISTER);
                params.setString("mobilePhone", cellPhone);
                params.setString("password", psw);
                params.setString("smsCode", sms);
                // invitationCode is always sent as an empty string, so the field is present in
                // every registration request.
                params.setString("invitationCode", "");

                LogUtils.logd("请求接口:register(用户注册)");
                LogUtils.logd("请求地址:" + apiBusiService.getRequestUrl());
                LogUtils.logd("请求参数:" + paramsForLog(params));

                requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", mCertid);
                final IntfBusiMsg msg = apiBusiService.request(requestMsg);

                LogUtils.logd("返回结果:" + IntfBusiMsgJson.toJSONString(msg));
                if (checkReturn(msg)) {
                    callBack.success(msg);
                } else {

                    if (msg != null && msg.getError() != null) {
                        String desc = msg.getError().getDesc();
                        callBack.fail(msg.getError().getCode() , desc);
                    } else {
                        callBack.fail("0", ResourceUtil.getStringById("response_error"));
                    }

                }
            }
        });
    }

    public synchronized void staticResourceCheck(final String appId, final HttpCallBack callBack) {
        ThreadPoolHelp.Builder.single().builder().execute(new Runnable() {
            @Override
            public void run() {
                final IntfBusiMsg requestMsg = IntfBusiMsgFactory.getRequestMsg();
                final IntfBusiMsgParams params = requestMsg.getParams();
                requestMsg.setIntfMethod(IntfMethod.CLIENT_VERSION);
                params.setString("appId", appId);
                // Same clientVersion call as versionCheck, but os is fixed to "02" and no version
                // field is sent.
                params.setString("os", "02");


                LogUtils.logd("请求接口:检测资源包");
                LogUtils.logd("请求参数:" + params.getQDMsgMapObject().getFieldMap().toString());

                requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", mCertid);
                final IntfBusiMsg msg = apiBusiService.request(requestMsg);


                LogUtils.logd("返回结果：" + IntfBusiMsgJson.toJSONString(msg));
                if (checkReturn(msg)) {
                    callBack.success(msg);
                } else {
                    if (msg != null && msg.getError() != null) {
                        String desc = msg.getError().getDesc();
                        callBack.fail(msg.getError().getCode() , desc);
                    } else {
                        callBack.fail("0", ResourceUtil.getStringById("response_error"));
                    }
                }
            }
        });

    }


    /**
     * 返回成功的标识
     *
     * @param msg
     * @return
     */
    public static boolean checkReturn(IntfBusiMsg msg) {
        // Compares against ReturnCode.RETURN_SUCCESS ignoring case; a null message or a null error
        // block returns false instead of throwing, which lets each fail branch above handle a null
        // reply.
        if (msg != null && msg.getError() != null && ReturnCode.RETURN_SUCCESS.equalsIgnoreCase(msg.getError().getCode())) {
            return true;
        }
        return false;
    }

    /**
     * 返回成功的标识
     *
     * @param msg
     * @return
     */
    public static boolean checkTradeReturn(IntfTradeMsg msg) {
        // Applies the same rule as checkReturn to trade messages: true only for a non-null error
        // block whose code equals the success code, ignoring case.
        if (msg != null && msg.getError() != null && ReturnCode.RETURN_SUCCESS.equalsIgnoreCase(msg.getError().getCode())) {
            return true;
        }
        return false;
    }

}
