/*
 * Sends requests to a remote trade interface for card, cash, QR-code and wallet payments, for
 * cancels, refunds and reversals, for pre-authorization and for device setup, all through one
 * IntfTradeService. Each public method takes a fresh message from IntfTradeMsgFactory, sets a
 * method name and the shared service name, and fills the params from an OrderInfo or plain
 * arguments. It then logs them, stamps the per-instance mCertid into the message head and calls
 * request, which returns the response directly. Depending on checkTradeReturn, the response then
 * goes to TradeCallBack.success or fail. The URL and security mode are shared state on the service
 * and are set by init, which should run before any request on that instance. Every request method
 * except activeTerminal is synchronized, so on one instance requests run one at a time and each
 * callback runs on the calling thread while the lock is held.
 */
package com.qd.qdcode.payment.http;

import android.text.TextUtils;
import android.util.Log;

import com.qd.common.commonutils.PackageUtils;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.iso8583.Std8583Builder;
import com.qd.qdcode.utils.AppUtil;
import com.qd.qdcode.utils.DeviceUtil;
import com.qd.qdcode.utils.StringUtil;

import java.util.UUID;

import privador.sdk.api.IntfTradeService;
import privador.sdk.api.msg.IntfTradeMsg;
import privador.sdk.api.msg.IntfTradeMsgParams;
import privador.sdk.api.msg.convertor.IntfTradeMsgJson;
import privador.sdk.api.msg.factory.IntfTradeMsgFactory;

/**
 * 交易请求入框
 */
public class TradeHttpUtil {

    /**
     * Mode codes that init passes to setGm: "1" when isGm is true and "0" when it is false. These
     * are instance fields, not static, so each instance holds its own copy of the same two
     * strings.
     */
    private final String SECURITY_GM = "1";
    private final String SECURITY_3DES = "0";
    /**
     * One service object per instance holds the request URL and security mode used by every call
     * made through this instance. A second instance made with the public constructor gets its own
     * service, which needs its own init.
     */
    private IntfTradeService apiTradeService = new IntfTradeService();
    /**
     * Random text made once in the constructor and written into the CERTID_DATASIGN head entry of
     * every request this instance sends. All requests from one instance therefore carry the same
     * value, and only a new instance gets a new one.
     */
    private String mCertid;


    //发起请求时使用，保证唯一性
    public TradeHttpUtil() {
        // UUID.randomUUID gives a random (version 4) UUID, and toString renders it as 36
        // characters of hex digits and hyphens.
        mCertid = UUID.randomUUID().toString();
    }

    /**
     * Returns the same string that every request head from this instance carries. Nothing shown
     * reassigns it after construction.
     */
    public String getmCertid() { return mCertid; }
    /**
     * Holds the shared instance for getInstance. It is volatile so that a thread seeing a non-null
     * reference also sees the fully constructed object, which the double-checked locking below
     * relies on.
     */
    private static volatile TradeHttpUtil m_httpUtil = null;

    /**
     * Creates the shared instance lazily with double-checked locking. The outer null check skips
     * the lock once the instance exists, and the inner check under the class lock stops two
     * threads that both saw null from each building one. The constructor is public, so new
     * TradeHttpUtil() gives a separate instance, with its own service and mCertid, that
     * getInstance never returns.
     */
    public static TradeHttpUtil getInstance() {
        if (m_httpUtil == null) {
            synchronized (TradeHttpUtil.class) {
                if (m_httpUtil == null) {
                    m_httpUtil = new TradeHttpUtil();
                }
            }
        }
        return m_httpUtil;
    }

    /**
     * 初始化opsp接口
     * @param url 接口URL
     * @param isGm 是否国密
     */
    public void init(String url, boolean isGm) {
        // The URL stays on the service and is read back by every request method's log line and
        // used by request itself. Calling init again later redirects all following requests made
        // through this instance.
        apiTradeService.setRequestUrl(url);
        // Maps the flag to the mode codes: isGm true sends "1" and false sends "0".
        apiTradeService.setGm(isGm?SECURITY_GM:SECURITY_3DES);
    }

    /**
     * 判定服务端是否正常响应
     * @param resMsg
     * @return
     */
    private boolean checkTradeReturn(IntfTradeMsg resMsg) {
        // Success needs all three of these: a response, an error object inside it, and an error
        // code equal to "000000" ignoring case. A response whose error object is null counts as a
        // failure here. The callers' fail branch also needs that error object, so such a response
        // reaches neither callback.
        return null != resMsg && null != resMsg.getError() && "000000".equalsIgnoreCase(resMsg.getError().getCode());
    }

    // 日志输出前隐藏密钥类参数的值
    private static String maskSecrets(String fields) {
        // A null input returns null at once instead of reaching replaceAll on a null reference.
        if (fields == null) {
            return null;
        }
        // Group 1 keeps the key name with optional quotes, the = or : separator with any spaces
        // and an optional opening quote. The value that follows, up to the next comma, closing
        // brace or quote, is replaced by ***. Example: {tradeKey=A1B2, amount=100} becomes
        // {tradeKey=***, amount=100}, and "encryptKey":"xyz" becomes "encryptKey":"***". An empty
        // value such as signKey=, still becomes signKey=***. Matching is case-sensitive, so other
        // spellings of the three names are left unchanged.
        return fields.replaceAll("(\"?(?:tradeKey|encryptKey|signKey)\"?\\s*[=:]\\s*\"?)[^,}\"]*", "$1***");
    }

    /**
     * 设备签到
     * @param order
     * @param callBack
     */
    public synchronized void signIn(OrderInfo order, TradeCallBack callBack) {
        // Every method starts from a fresh factory message, so no params carry over from an
        // earlier request. getParams hands back the params object inside that message, and the
        // setString calls fill it in place.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("deviceSignIn");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        // The order must be non-null; the first getter call on a null order throws before anything
        // is sent.
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("transCode", order.getTransCode());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("devicePn", order.getDevicePn());
        // The message type is the fixed text "0000". The same value appears in cardSignIn,
        // sandParamsTransfer, sandTransferComplete and sandSettlement.
        reqParams.setString("msgType", "0000");
        // Std8583Builder reads the order as it stands at this moment, so order fields changed
        // after this line do not reach the 8583 string.
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));



        Log.d("请求接口:", "设备签到");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        // signIn sets no tradeKey or encryptKey, so its parameter log is printed without
        // maskSecrets. The methods that may add those keys log through maskSecrets instead.
        Log.d("请求参数:", reqParams.getQDMsgMapObject().getFieldMap().toString());


        // The head entry is set after logging and just before sending, so it never shows in the
        // parameter log above. Every request method repeats this step with the same mCertid.
        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        // request blocks the calling thread and returns the response message. Because this runs
        // inside a synchronized method, other synchronized calls on the same instance wait until
        // both the request and the callback below have finished.
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        // The code allows request to return null. In that case the JSON dump is skipped, but the
        // outcome checks below still run.
        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        // On the failure path, fail receives the server's error code and description. If resMsg or
        // its error object is null, neither fail nor success is called, so a caller waiting on the
        // callback hears nothing back for this request. Every request method below handles its
        // result the same way.
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            // success receives the whole response message, so callers read result fields from it
            // directly.
            callBack.success(resMsg);
        }
    }

    /**
     * 获取银联流水接口
     * @param order
     * @param callBack void
     */
    public synchronized void getTransNo(OrderInfo order, TradeCallBack callBack) {
        // Calls getTN with the order's ids, its terminal number as terminalIdentifier and its
        // batch number. No 8583 string, amount or key fields are sent, so the log below is
        // unmasked.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("getTN");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("terminalIdentifier", order.getTerminalNo());
        reqParams.setString("batchNo", order.getBatchNo());
        reqParams.setString("deviceSn", order.getDeviceSn());

        Log.d("请求接口:", "获取银联流水");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", reqParams.getQDMsgMapObject().getFieldMap().toString());

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 交易
     * @param callBack
     */
    public synchronized void trade(OrderInfo order, TradeCallBack callBack) {
        // Only the method and service names are set here; the params depend on the order's process
        // type and are filled by getTradeParamByProcessType.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("trade");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        // The helper fills the same params object and returns it, so the reassignment still points
        // at the message's own params. If the process type matches no case, the request goes out
        // with no params set.
        reqParams = getTradeParamByProcessType(reqParams, order);

        Log.d("请求接口:", "trade（消费）");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        // Masked because the card case may add tradeKey and encryptKey to the map.
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }
    //交易（消费）设置参数
    private IntfTradeMsgParams getTradeParamByProcessType(IntfTradeMsgParams reqParams, OrderInfo order) {
        // A switch on a String first calls hashCode on it, so a null process type throws
        // NullPointerException before any case runs. The handled codes are "1", "9", "3" and "8",
        // which the log labels mark as card read, cash, B2C and digital-currency wallet. Any other
        // code falls to default and adds nothing.
        switch (order.getProcessType()) {
            case "1":
                Log.d("请求接口:", "消费-读卡");
                reqParams.setString("institutionId", order.getMallId());
                reqParams.setString("mallOrderId", order.getMallOrderId());
                reqParams.setString("merchantId", order.getMchNo());
                // netId depends on the channel: payChannel "0323" takes getNetId and every other
                // channel takes getDeptId. A null payChannel throws here. Example: payChannel 0323
                // sends the order's netId, while payChannel 0100 sends its deptId.
                reqParams.setString("netId", order.getPayChannel().equalsIgnoreCase("0323") ? order.getNetId() : order.getDeptId());
                reqParams.setString("payChannelId", order.getPayChannel());
                reqParams.setString("deviceType", order.getDeviceType());
                // The card case needs getCardInfo to be non-null. Vector type, uid, sData and the
                // card number below all come from it.
                reqParams.setString("bankCardVectorType", order.getCardInfo().getVectorType());
                // The batch number goes out twice: as deviceSignInBatchNo here and as f60_2
                // further down.
                reqParams.setString("deviceSignInBatchNo", order.getBatchNo());// 设备签到批次号
                reqParams.setString("longitude", order.getLongitude());
                reqParams.setString("latitude", order.getLatitude());
                reqParams.setString("amount", order.getTransAmount());
                reqParams.setString("transCode", order.getTransCode());
                reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));
                // String.valueOf turns a number into its decimal text. If getUserId returns a null
                // reference, it sends the four-letter text null instead.
                reqParams.setString("userId", String.valueOf(order.getUserId()));
                reqParams.setString("uid", order.getCardInfo().getUId());
                reqParams.setString("sData", order.getCardInfo().getsData());
                reqParams.setString("deviceSn", order.getDeviceSn());
                // deviceTusn repeats the device serial number rather than reading a separate order
                // field.
                reqParams.setString("deviceTusn", order.getDeviceSn());
                reqParams.setString("deviceCardData", order.getDeviceCardData());
                // The card number is sent twice: here as bankCardMainAccount and below as f2.
                reqParams.setString("bankCardMainAccount", order.getCardInfo().getCardNo());
                reqParams.setString("callBackUrl", order.getCallBackUrl());
                reqParams.setString("remark", order.getRemark());

                // The f-keys are numbered like 8583 data elements. f2 carries the card number, f4
                // the amount formatted by StringUtil.getLeftZeroNumString with width 12, f11 the
                // order's tn, f22 a value from DeviceUtil, f41 the terminal number, f42 the
                // merchant code and f60_2 the batch number.
                reqParams.setString("f2", order.getCardInfo().getCardNo());
                reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
                reqParams.setString("f11", order.getTn());
                reqParams.setString("f22", DeviceUtil.getFN22Data(order));
                reqParams.setString("f41", order.getTerminalNo());
                reqParams.setString("f42", order.getMerchantCode());
                // f49 is the fixed text "156" here. The same value is used in reverse,
                // revokeReverse, authorize, authorizeReverse, authorizeFinish and
                // authorizeFinishReverse.
                reqParams.setString("f49", "156");
                reqParams.setString("f60_2", order.getBatchNo());


                // Keys are added only when non-empty. TextUtils.isEmpty is true for both null and
                // "", so an order without keys sends no tradeKey or encryptKey entry at all rather
                // than an empty one.
                if (!TextUtils.isEmpty(order.getTradeKey())) {
                    reqParams.setString("tradeKey", order.getTradeKey());
                }
                if (!TextUtils.isEmpty(order.getEncryptKey())) {
                    reqParams.setString("encryptKey", order.getEncryptKey());
                }
                break;
            case "9":
                Log.d("请求接口:", "消费-现金");
                reqParams.setString("merchantId", order.getMchNo());
                // In the cash case netId always comes from getDeptId, with no channel check, and
                // no card, 8583 or key fields are sent.
                reqParams.setString("netId", order.getDeptId());
                reqParams.setString("institutionId", order.getMallId());
                reqParams.setString("mallOrderId", order.getMallOrderId());
                reqParams.setString("amount", order.getTransAmount());
                reqParams.setString("payChannelId", order.getPayChannel());
                reqParams.setString("deviceSn", order.getDeviceSn());
                // The device serial number goes out under both deviceSn and sn.
                reqParams.setString("sn", order.getDeviceSn());
                reqParams.setString("userId", String.valueOf(order.getUserId()));
                reqParams.setString("callBackUrl", order.getCallBackUrl());
                reqParams.setString("remark", order.getRemark());
                break;
            case "3":
                Log.d("请求接口:", "消费-B2C");
                // The B2C case uses the same order and merchant fields as cash, then adds the
                // scanned authorization code and the fields that follow.
                reqParams.setString("merchantId", order.getMchNo());
                reqParams.setString("netId", order.getDeptId());
                reqParams.setString("institutionId", order.getMallId());
                reqParams.setString("mallOrderId", order.getMallOrderId());
                reqParams.setString("amount", order.getTransAmount());
                // The order's auth code is sent three ways: as auth_code, as authCode, and run
                // through DeviceUtil.getDocNo21 into docNo21.
                reqParams.setString("auth_code", order.getAuthCode());
                reqParams.setString("payChannelId", order.getPayChannel());
                reqParams.setString("body", "主扫");
                reqParams.setString("deviceSn", order.getDeviceSn());
                reqParams.setString("sn", order.getDeviceSn());
                reqParams.setString("userId", String.valueOf(order.getUserId()));
                reqParams.setString("callBackUrl", order.getCallBackUrl());
                reqParams.setString("remark", order.getRemark());

                // 进件字段
                reqParams.setString("docNo21", DeviceUtil.getDocNo21(order.getAuthCode()));
                // productId "E02" and terminalId "1111" are fixed texts. createC2BQrCode uses
                // "E01" with the same terminalId.
                reqParams.setString("productId", "E02");
                reqParams.setString("authCode",order.getAuthCode());
                reqParams.setString("terminalId","1111");
                // A null or empty address, longitude or latitude is replaced by a fixed fallback
                // string, so these three fields are never empty in this case. createC2BQrCode
                // applies the same fallbacks.
                reqParams.setString("location",TextUtils.isEmpty(order.getAddress())?"华工科技园":order.getAddress());
                reqParams.setString("longitude",TextUtils.isEmpty(order.getLongitude())?"12.12564":order.getLongitude());
                reqParams.setString("latitude",TextUtils.isEmpty(order.getLatitude())?"46.12564":order.getLatitude());
                break;
            case "8":
                Log.d("请求接口:", "消费-数币钱包");
                // The wallet case sends location, coordinates and ip exactly as the order holds
                // them, with no fallbacks, so any of them may be null.
                reqParams.setString("merchantId", order.getMchNo());
                reqParams.setString("netId", order.getDeptId());
                reqParams.setString("institutionId", order.getMallId());
                reqParams.setString("mallOrderId", order.getMallOrderId());
                reqParams.setString("amount", order.getTransAmount());
                reqParams.setString("longitude", order.getLongitude());
                reqParams.setString("latitude", order.getLatitude());
                reqParams.setString("location", order.getAddress());
                reqParams.setString("ip", order.getIp());
                // authApdu carries the order's apduRes value unchanged.
                reqParams.setString("authApdu", order.getApduRes());
                reqParams.setString("payChannelId", order.getPayChannel());
                reqParams.setString("deviceSn", order.getDeviceSn());
                reqParams.setString("sn", order.getDeviceSn());
                reqParams.setString("userId", String.valueOf(order.getUserId()));
                reqParams.setString("callBackUrl", order.getCallBackUrl());
                reqParams.setString("remark", order.getRemark());
                break;

            // Unknown codes leave the params untouched, and trade still sends the request.
            default:
                break;
        }

        // Returns the same object it was given, now filled in place.
        return reqParams;
    }

    /**
     * 余额查询
     * @param callBack
     */
    public synchronized void balance(OrderInfo order, TradeCallBack callBack) {
        // order.getCardInfo() must be non-null.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        // deviceQueryBalance sends card data, batch number and an 8583 string, but no amount and
        // no key fields, so its log below is unmasked.
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("deviceQueryBalance");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("devicePn", order.getDevicePn());
        // deviceCardData and deviceType come straight from the order; getCardInfo supplies only
        // the vector type and card number here.
        reqParams.setString("deviceCardData", order.getDeviceCardData());
        reqParams.setString("deviceType", order.getDeviceType());
        reqParams.setString("deviceSignInBatchNo", order.getBatchNo());
        reqParams.setString("bankCardVectorType", order.getCardInfo().getVectorType());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));
        reqParams.setString("bankCardMainAccount", order.getCardInfo().getCardNo());

        Log.d("请求接口:", "余额查询");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", reqParams.getQDMsgMapObject().getFieldMap().toString());

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 消费撤销
     * @param order
     * @param callBack
     */
    public synchronized void revoke(OrderInfo order, TradeCallBack callBack) {
        // The cancel request sends the current transaction's tn and batch in f11 and f60_2. The
        // original transaction is identified by institutionOrderId, f37 and f61_1/f61_2, which
        // come from the order's referNo, originalBatchNo and originalTn getters.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("cancel");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        // amount is the raw order amount, while f4 below is the same amount after
        // getLeftZeroNumString.
        reqParams.setString("amount", order.getTransAmount());
        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("institutionOrderId", order.getInstitutionOrderId());

        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());
        // netId here is the order's netId, not its deptId as in the cash case.
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        // Like the card sale, this needs getCardInfo to be non-null; otherwise it throws before
        // sending.
        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f37", order.getReferNo()); // 原交易的f37字段
        reqParams.setString("f22", DeviceUtil.getFN22Data(order));
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f60_2", order.getBatchNo());
        reqParams.setString("f61_1", order.getOriginalBatchNo()); // 原交易的f60_3字段
        reqParams.setString("f61_2", order.getOriginalTn()); // 原交易的f11字段

        // Keys are included only when non-empty, as in the card sale, and the log below is masked
        // for that reason.
        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "消费撤销");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }

    }

    /**
     * 退货
     * @param callBack
     */
    public synchronized void refund(OrderInfo order, TradeCallBack callBack) {
        // Sends the same fields as revoke, plus f61_3 from getOriginalDate, under the interface
        // method refund.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("refund");
        reqMsg.setIntfService("interface-trade.intfApiTrade");

        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("amount", order.getTransAmount());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("institutionOrderId", order.getInstitutionOrderId());
        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());
        reqParams.setString("netId", order.getNetId());
        // The 8583 string is built from the same order that supplies the separate f-keys below, so
        // both views come from one snapshot.
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f37", order.getReferNo()); //  原交易的f37字段
        reqParams.setString("f22", DeviceUtil.getFN22Data(order));
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f60_2", order.getBatchNo());
        reqParams.setString("f61_1", order.getOriginalBatchNo());
        reqParams.setString("f61_2", order.getOriginalTn());
        reqParams.setString("f61_3", order.getOriginalDate()); // 原交易的f13字段
        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "消费退货");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 消费冲正
     * @param order
     * @param callBack
     */
    public synchronized void reverse(OrderInfo order, TradeCallBack callBack) {
        // The reversal carries the current tn in f11 and the order's getFn39 value in f39. It
        // sends no institutionOrderId and no f61 fields.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("reverse");
        reqMsg.setIntfService("interface-trade.intfApiTrade");

        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        // amount and f4 both come from getTransAmount, so both carry the same order amount.
        reqParams.setString("amount", order.getTransAmount());
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f22", DeviceUtil.getFN22Data(order));
        reqParams.setString("f39", order.getFn39());// 原交易的f39字段
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f49", "156");
        reqParams.setString("f60_2", order.getBatchNo());
        // Keys follow the same include-if-non-empty rule as the other card requests.
        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }


        Log.d("请求接口:", "消费冲正");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 消费撤销冲正
     * @param order
     * @param callBack
     */
    public synchronized void revokeReverse(OrderInfo order, TradeCallBack callBack) {
        // Sends exactly the same fields as reverse; only the interface method differs,
        // cancelReverse.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("cancelReverse");
        reqMsg.setIntfService("interface-trade.intfApiTrade");

        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("amount", order.getTransAmount());
        reqParams.setString("netId", order.getNetId());
        // As in reverse, the 8583 string is built from the order before the f-keys are added,
        // without reading them.
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f22", DeviceUtil.getFN22Data(order));
        reqParams.setString("f39", order.getFn39()); // 原交易的f39字段
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f49", "156");
        reqParams.setString("f60_2", order.getBatchNo());
        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "消费冲正");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 创建C2B二维码接口
     * @param order
     * @param callBack void
     */
    public synchronized void createC2BQrCode(OrderInfo order, TradeCallBack callBack) {
        // Creates a consume order under the method createOrderConsume. It carries no card, 8583 or
        // key fields, and body is the fixed text 被扫. The whole response goes to success and is not
        // read here.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("createOrderConsume");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("netId", order.getDeptId());
        reqParams.setString("amount", order.getTransAmount());
        reqParams.setString("userId", String.valueOf(order.getUserId()));
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("remark", order.getRemark());
        reqParams.setString("body", "被扫");
        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("institutionId", order.getMallId());
        // Only sn carries the device serial number here; deviceSn is not set.
        reqParams.setString("sn", order.getDeviceSn());
        reqParams.setString("mallOrderId", order.getMallOrderId());
        // productId "E01" and terminalId "1111" are fixed texts, and the location fields get the
        // same fallbacks as the B2C sale.
        reqParams.setString("productId","E01");
        reqParams.setString("terminalId","1111");
        reqParams.setString("location",TextUtils.isEmpty(order.getAddress())?"华工科技园":order.getAddress());
        reqParams.setString("longitude",TextUtils.isEmpty(order.getLongitude())?"12.12564":order.getLongitude());
        reqParams.setString("latitude",TextUtils.isEmpty(order.getLatitude())?"46.12564":order.getLatitude());

        Log.d("请求接口:", "创建C2B二维码");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", reqParams.getQDMsgMapObject().getFieldMap().toString());

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 订单小票查询
     * @param orderNo  订单号
     * @param callBack
     */
    public synchronized void searchPayOrderInfo(String orderNo, TradeCallBack callBack) {
        // Takes a bare order number rather than an OrderInfo; only payOrderId and an optional lang
        // are sent.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("printTicket");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("payOrderId", orderNo);
        // French is checked first, so lang is FR whenever isFRLanguageSystem is true, whatever the
        // English check would say. When neither check passes, no lang entry is sent.
        if (PackageUtils.isFRLanguageSystem()) reqParams.setString("lang", "FR");
        else if (PackageUtils.isEnLanguageSystem()) reqParams.setString("lang", "EN");

        Log.d("请求接口:", "小票查询");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", reqParams.getQDMsgMapObject().getFieldMap().toString());

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 订单状态查询
     * @param callBack
     */
    public synchronized void searchOrderStatus(OrderInfo order, TradeCallBack callBack) {
        // Queries status with the order's ids and device serial number; no amount, card or key
        // fields are sent.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("queryStatus");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        // institutionOrderId is filled from getMallOrderId here, while revoke, refund and the
        // pre-auth cancels fill it from getInstitutionOrderId.
        reqParams.setString("institutionOrderId", order.getMallOrderId());
        reqParams.setString("deviceSn", order.getDeviceSn());


        Log.d("请求接口:", "订单状态查询");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", reqParams.getQDMsgMapObject().getFieldMap().toString());

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 查询商户钱包属性
     * @param merchantId
     * @param payChannelId
     * @param callBack
     */
    public synchronized void queryWalletAttribute(String merchantId, String payChannelId, TradeCallBack callBack) {
        // Takes plain strings instead of an order. Null arguments go straight to setString.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("getMerchantInfo");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("merchantId", merchantId);
        reqParams.setString("payChannelId", payChannelId);

        Log.d("请求接口:", "查询商户钱包属性");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        // This log reads the field map from the whole message rather than from the params object,
        // as do the device-setup methods below.
        Log.d("请求参数:", reqMsg.getQDMsg().getFieldMap().toString());

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 获取绑定二维码（激活码）
     * @param deviceSn
     * @param callBack
     */
    public synchronized void requestActiveCode(String deviceSn, TradeCallBack callBack) {
        // Vendor name, vendor code, device name and device type are fixed texts; only deviceSn
        // comes from the caller.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("getBindDeviceQRCode");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("vendorName", "TIANYU");
        reqParams.setString("vendorCode", "TIANYU");
        reqParams.setString("deviceName", "P30");
        reqParams.setString("deviceType", "SMART_POS");
        reqParams.setString("deviceSn", deviceSn);

        Log.d("请求接口:", "获取激活码（杉德）| getBindDeviceQRCode");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", reqMsg.getQDMsg().getFieldMap().toString());

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 商户激活（杉德）
     * @param deviceSn
     * @param networkLicense
     * @param terminalId
     * @param callBack
     */
    public void activeTerminal(String deviceSn, String networkLicense, String terminalId, TradeCallBack callBack) {
        // terminalId is sent as deviceTusn and networkLicense is passed through unchanged. Unlike
        // requestActiveCode, no vendorName is sent.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("deviceActive");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("vendorCode", "TIANYU");
        reqParams.setString("deviceName", "P30");
        reqParams.setString("deviceType", "SMART_POS");
        reqParams.setString("deviceSn", deviceSn);
        reqParams.setString("deviceTusn", terminalId);
        reqParams.setString("networkLicense", networkLicense);

        Log.d("请求接口:", "商户激活（杉德）| deviceActive");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", reqMsg.getQDMsg().getFieldMap().toString());

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 河马支付签到
     * @param deviceSn
     * @param callBack
     */
    public synchronized void requestHmPaySignIn(String deviceSn, String merchantId, String terminalId,
                                                String netId,String signKey,
                                                String encryptType, TradeCallBack callBack) {
        // signType is the fixed text HM, and the caller's signKey is placed in the params as
        // given. The log below passes through maskSecrets, whose pattern covers the name signKey.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("hmDeviceSignIn");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("vendorCode", "TIANYU");
        reqParams.setString("deviceName", "P30");
        reqParams.setString("deviceType", "SMART_POS");
        reqParams.setString("signType", "HM");
        reqParams.setString("deviceSn", deviceSn);
        reqParams.setString("merchantId", merchantId);
        reqParams.setString("terminalId", terminalId);
        reqParams.setString("netId", netId);
        reqParams.setString("signKey", signKey);
        // This key uses an underscore, encrypt_type, unlike the camel-case keys around it, so any
        // change to the name must keep that exact spelling.
        reqParams.setString("encrypt_type",encryptType);
        Log.d("请求接口:", "河马支付签到 | hmDeviceSignIn");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqMsg.getQDMsg().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 主密钥下载（杉德）
     * @param deviceSn
     * @param posShopNo
     * @param posId
     * @param terminalId
     * @param callBack
     */
    public synchronized void requestMainKey(String deviceSn, String posShopNo, String posId,
                                                String terminalId, TradeCallBack callBack) {
        // Sends device, shop, POS and terminal identifiers under deviceKeyDownload. The response
        // goes to success as a whole and is not parsed here.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("deviceKeyDownload");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("deviceSn", deviceSn);
        // The shop number key is pos_shop_no with underscores, while posId and terminalId are
        // camel case.
        reqParams.setString("pos_shop_no", posShopNo);
        reqParams.setString("posId", posId);
        reqParams.setString("terminalId", terminalId);
        Log.d("请求接口:", "主密钥下载（杉德） | deviceKeyDownload");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", reqMsg.getQDMsg().getFieldMap().toString());

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }


    /**
     * 银行卡签到（杉德）
     * @param order
     * @param callBack
     */
    public synchronized void cardSignIn(OrderInfo order, TradeCallBack callBack) {
        // Uses the same interface method as signIn, deviceSignIn, but also sends netId, an appId
        // and the order's keys, and upper-cases the merchant number.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("deviceSignIn");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        // toUpperCase uses the default locale. A null merchant number throws here, before any
        // request is made.
        reqParams.setString("merchantId", order.getMchNo().toUpperCase());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("transCode", order.getTransCode());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("devicePn", order.getDevicePn());
        reqParams.setString("msgType", "0000");
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("netId", order.getNetId());
        // appId comes from AppUtil rather than from the order.
        reqParams.setString("appId", AppUtil.getSandAppId());

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "银行卡签到（杉德） | deviceSignIn");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }


    /**
     * 状态上送（杉德）
     * @param order
     * @param callBack
     */
    public synchronized void sandStateUpload(OrderInfo order, TradeCallBack callBack) {
        // Sends device status under deviceStatusUpload. It carries the 8583 string, netId and
        // appId, but no devicePn and no msgType.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("deviceStatusUpload");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("transCode", order.getTransCode());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("netId", order.getNetId());
        reqParams.setString("appId", AppUtil.getSandAppId());

        // f41 and f42 come from AppUtil's stored terminal number and merchant code, not from the
        // order as in the card sale. The next three methods do the same.
        reqParams.setString("f41", AppUtil.getTerminalNo());
        reqParams.setString("f42", AppUtil.getMerchantCode());

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "状态上送（杉德） | deviceStatusUpload");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        // Masked because the order's keys may have been added above.
        Log.d("请求参数:", maskSecrets(reqMsg.getQDMsg().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }


    /**
     * 参数传递（杉德）
     * @param order
     * @param callBack
     */
    public synchronized void sandParamsTransfer(OrderInfo order, TradeCallBack callBack) {
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        // Sends the same fields as sandTransferComplete; only the interface method differs,
        // deviceParamsTransfer.
        reqMsg.setIntfMethod("deviceParamsTransfer");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("transCode", order.getTransCode());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("devicePn", order.getDevicePn());
        reqParams.setString("msgType", "0000");
        // The 8583 string is built from the order, while f41 and f42 below are filled from
        // AppUtil, so the two sources can differ.
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("netId", order.getNetId());
        reqParams.setString("appId", AppUtil.getSandAppId());
        reqParams.setString("f41", AppUtil.getTerminalNo());
        reqParams.setString("f42", AppUtil.getMerchantCode());

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "参数传递（杉德） | deviceParamsTransfer");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqMsg.getQDMsg().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }


    /**
     * 参数传递完成（杉德）
     * @param order
     * @param callBack
     */
    public synchronized void sandTransferComplete(OrderInfo order, TradeCallBack callBack) {
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        // Sends the same fields as sandParamsTransfer under deviceParamsDownloadComplete.
        reqMsg.setIntfMethod("deviceParamsDownloadComplete");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("transCode", order.getTransCode());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("devicePn", order.getDevicePn());
        reqParams.setString("msgType", "0000");
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("netId", order.getNetId());
        reqParams.setString("appId", AppUtil.getSandAppId());
        reqParams.setString("f41", AppUtil.getTerminalNo());
        reqParams.setString("f42", AppUtil.getMerchantCode());

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "参数传递完成（杉德） | deviceParamsDownloadComplete");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqMsg.getQDMsg().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }


    /**
     * 批结（杉德）
     * @param order
     * @param callBack
     */
    public synchronized void sandSettlement(OrderInfo order, TradeCallBack callBack) {
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        // Batch settlement sends no transCode and no devicePn, but keeps msgType, the 8583 string
        // and the AppUtil terminal and merchant fields.
        reqMsg.setIntfMethod("deviceBatchSettle");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("msgType", "0000");
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("netId", order.getNetId());
        reqParams.setString("appId", AppUtil.getSandAppId());
        reqParams.setString("f41", AppUtil.getTerminalNo());
        reqParams.setString("f42", AppUtil.getMerchantCode());

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "批结（杉德） | deviceBatchSettle");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqMsg.getQDMsg().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 预授权接口
     * @param order
     * @param callBack void
     */
    public synchronized void authorize(OrderInfo order, TradeCallBack callBack) {
        // Pre-authorization sends the order amount as extAmount rather than amount, while f4 is
        // still derived from the same getTransAmount. Compared with the card sale it omits sData,
        // deviceTusn and deviceCardData.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("preAuth");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("deviceType", order.getDeviceType());
        reqParams.setString("bankCardVectorType", order.getCardInfo().getVectorType());
        reqParams.setString("deviceSignInBatchNo", order.getBatchNo());// 设备签到批次号
        reqParams.setString("longitude", order.getLongitude());
        reqParams.setString("latitude", order.getLatitude());
        // extAmount is the only plain amount key here; preAuth gets no amount entry at all.
        reqParams.setString("extAmount", order.getTransAmount());
        reqParams.setString("transCode", order.getTransCode());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));
        reqParams.setString("userId", String.valueOf(order.getUserId()));
        reqParams.setString("uid", order.getCardInfo().getUId());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("bankCardMainAccount", order.getCardInfo().getCardNo());
        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());

        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f22", DeviceUtil.getFN22Data(order));
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f49", "156");
        reqParams.setString("f60_2", order.getBatchNo());


        // Keys are included only when non-empty, and the log below is masked for that reason.
        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "preAuth（预授权）");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 预授权冲正
     * @param order
     * @param callBack void
     */
    public synchronized void authorizeReverse(OrderInfo order, TradeCallBack callBack) {
        // Sends the pre-auth fields plus deviceTusn, deviceCardData and f39 from getFn39, under
        // preAuthReverse.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("preAuthReverse");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("deviceType", order.getDeviceType());
        reqParams.setString("bankCardVectorType", order.getCardInfo().getVectorType());
        reqParams.setString("deviceSignInBatchNo", order.getBatchNo());// 设备签到批次号
        reqParams.setString("longitude", order.getLongitude());
        reqParams.setString("latitude", order.getLatitude());
        reqParams.setString("extAmount", order.getTransAmount());
        reqParams.setString("transCode", order.getTransCode());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));
        reqParams.setString("userId", String.valueOf(order.getUserId()));
        reqParams.setString("uid", order.getCardInfo().getUId());
        reqParams.setString("deviceSn", order.getDeviceSn());
        // As in the card sale, deviceTusn repeats the device serial number.
        reqParams.setString("deviceTusn", order.getDeviceSn());
        reqParams.setString("deviceCardData", order.getDeviceCardData());
        reqParams.setString("bankCardMainAccount", order.getCardInfo().getCardNo());
        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());


        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f22", DeviceUtil.getFN22Data(order));
        reqParams.setString("f39", order.getFn39());
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f49", "156");
        reqParams.setString("f60_2", order.getBatchNo());


        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "preAuthReverse（预授权冲正）");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 预授权撤销
     * @param order
     * @param callBack void
     */
    public synchronized void authorizeRevoke(OrderInfo order, TradeCallBack callBack) {
        // Cancels a pre-authorization. The amount is sent as extAmount, f38 carries the order's
        // authNo, and f61_1 to f61_3 identify the original. Unlike authorize, no f22 or f49 is
        // sent.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("preAuthCancel");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        // extAmount and f4 both come from getTransAmount.
        reqParams.setString("extAmount", order.getTransAmount());
        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("institutionOrderId", order.getInstitutionOrderId());

        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f38", order.getAuthNo()); // 原交易的f38字段
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f60_2", order.getBatchNo());
        reqParams.setString("f61_1", order.getOriginalBatchNo()); // 原交易的f60_3字段
        reqParams.setString("f61_2", order.getOriginalTn()); // 原交易的f11字段
        reqParams.setString("f61_3", order.getOriginalDate()); // 原交易的f13字段

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "preAuthCancel（预授权撤销）");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 预授权撤销冲正
     * @param order
     * @param callBack void
     */
    public synchronized void authorizeCancelReverse(OrderInfo order, TradeCallBack callBack) {
        // Sends the same fields as authorizeRevoke plus f39 from getFn39, but without f61_3.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("preAuthCancelReverse");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("extAmount", order.getTransAmount());
        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("institutionOrderId", order.getInstitutionOrderId());

        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f38", order.getAuthNo()); // 原交易的f38字段
        // f39 takes the order's getFn39 value, as in the other reversals.
        reqParams.setString("f39", order.getFn39());
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f60_2", order.getBatchNo());
        reqParams.setString("f61_1", order.getOriginalBatchNo()); // 原交易的f60_3字段
        reqParams.setString("f61_2", order.getOriginalTn()); // 原交易的f11字段

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "preAuthCancelReverse（预授权撤销冲正）");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 预授权完成
     * @param order
     * @param callBack void
     */
    public synchronized void authorizeFinish(OrderInfo order, TradeCallBack callBack) {
        // Completes a pre-authorization with two amounts: amount and f4 take
        // getPreAuthFinishAmount, while extAmount takes getTransAmount. Example: a hold of 1000
        // completed at 800 sends amount 800, extAmount 1000, and f4 built from 800.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("preAuthFinish");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId",order.getMallId());
        // institutionOrderId and oldTransId both come from getMallOrderId, so both carry the same
        // order id.
        reqParams.setString("institutionOrderId",order.getMallOrderId());
        reqParams.setString("oldTransId",order.getMallOrderId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("deviceType", order.getDeviceType());
        reqParams.setString("bankCardVectorType", order.getCardInfo().getVectorType());
        reqParams.setString("deviceSignInBatchNo", order.getBatchNo());// 设备签到批次号
        reqParams.setString("longitude", order.getLongitude());
        reqParams.setString("latitude", order.getLatitude());
        reqParams.setString("amount", order.getPreAuthFinishAmount());
        reqParams.setString("extAmount", order.getTransAmount());
        reqParams.setString("transCode", order.getTransCode());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));
        reqParams.setString("userId", String.valueOf(order.getUserId()));
        reqParams.setString("uid", order.getCardInfo().getUId());
        reqParams.setString("sData", order.getCardInfo().getsData());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("deviceTusn", order.getDeviceSn());
        reqParams.setString("deviceCardData", order.getDeviceCardData());
        reqParams.setString("bankCardMainAccount", order.getCardInfo().getCardNo());
        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());


        reqParams.setString("f2", order.getCardInfo().getCardNo());
        // f4 is built from the finish amount, not from transAmount, so it matches amount rather
        // than extAmount.
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getPreAuthFinishAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f22", DeviceUtil.getFN22Data(order));
        // The original authNo, batch, tn and date fill f38 and f61_1 to f61_3, linking the
        // completion to its pre-authorization.
        reqParams.setString("f38", order.getAuthNo()); // 原交易的f38字段
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f49", "156");
        reqParams.setString("f60_2", order.getBatchNo());
        reqParams.setString("f61_1", order.getOriginalBatchNo()); // 原交易的f60_3字段
        reqParams.setString("f61_2", order.getOriginalTn()); // 原交易的f11字段
        reqParams.setString("f61_3", order.getOriginalDate()); // 原交易的f13字段

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "preAuthFinish（预授权完成）");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 预授权完成冲正
     * @param order
     * @param callBack void
     */
    public synchronized void authorizeFinishReverse(OrderInfo order, TradeCallBack callBack) {
        // Sends the same fields as authorizeFinish plus f39 from getFn39, but without f61_3, under
        // preAuthFinishReverse.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("preAuthFinishReverse");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId",order.getMallId());
        reqParams.setString("institutionOrderId",order.getMallOrderId());
        reqParams.setString("oldTransId",order.getMallOrderId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("deviceType", order.getDeviceType());
        reqParams.setString("bankCardVectorType", order.getCardInfo().getVectorType());
        reqParams.setString("deviceSignInBatchNo", order.getBatchNo());// 设备签到批次号
        reqParams.setString("longitude", order.getLongitude());
        reqParams.setString("latitude", order.getLatitude());
        // As in authorizeFinish, amount and f4 use the finish amount and extAmount uses
        // transAmount.
        reqParams.setString("amount", order.getPreAuthFinishAmount());
        reqParams.setString("extAmount", order.getTransAmount());
        reqParams.setString("transCode", order.getTransCode());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));
        reqParams.setString("userId", String.valueOf(order.getUserId()));
        reqParams.setString("uid", order.getCardInfo().getUId());
        reqParams.setString("sData", order.getCardInfo().getsData());
        reqParams.setString("deviceSn", order.getDeviceSn());
        reqParams.setString("deviceTusn", order.getDeviceSn());
        reqParams.setString("deviceCardData", order.getDeviceCardData());
        reqParams.setString("bankCardMainAccount", order.getCardInfo().getCardNo());
        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());

        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getPreAuthFinishAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f22", DeviceUtil.getFN22Data(order));
        reqParams.setString("f38", order.getAuthNo()); // 原交易的f38字段
        reqParams.setString("f39", order.getFn39());
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());
        reqParams.setString("f49", "156");        
        reqParams.setString("f60_2", order.getBatchNo());
        reqParams.setString("f61_1", order.getOriginalBatchNo()); // 原交易的f60_3字段
        reqParams.setString("f61_2", order.getOriginalTn()); // 原交易的f11字段

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "preAuthFinishReverse（预授权完成冲正）");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 预授权完成撤销
     * @param order
     * @param callBack void
     */
    public synchronized void authorizeFinishRevoke(OrderInfo order, TradeCallBack callBack) {
        // Cancels a completed pre-authorization. The amount goes back to the amount key from
        // getTransAmount, and both f37 (referNo) and f38 (authNo) identify the original. No f22 or
        // f49 is sent.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("preAuthFinishCancel");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        // Unlike the pre-auth cancels, which use extAmount, this request sends the plain amount
        // key.
        reqParams.setString("amount", order.getTransAmount());
        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("institutionOrderId", order.getInstitutionOrderId());

        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        reqParams.setString("f37", order.getReferNo()); // 原交易的f37字段
        reqParams.setString("f38", order.getAuthNo()); // 原交易的f38字段
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());

        reqParams.setString("f60_2", order.getBatchNo());
        reqParams.setString("f61_1", order.getOriginalBatchNo()); // 原交易的f60_3字段
        reqParams.setString("f61_2", order.getOriginalTn()); // 原交易的f11字段
        reqParams.setString("f61_3", order.getOriginalDate()); // 原交易的f13字段

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "preAuthFinishCancel（预授权完成撤销）");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }

    /**
     * 预授权完成撤销冲正
     * @param order
     * @param callBack void
     */
    public synchronized void authFinishCancelReverse(OrderInfo order, TradeCallBack callBack) {
        // Sends the same fields as authorizeFinishRevoke; only the interface method differs,
        // preAuthFinishCancelReverse.
        IntfTradeMsg reqMsg = IntfTradeMsgFactory.getRequestMsg();
        IntfTradeMsgParams reqParams = reqMsg.getParams();
        reqMsg.setIntfMethod("preAuthFinishCancelReverse");
        reqMsg.setIntfService("interface-trade.intfApiTrade");
        reqParams.setString("institutionId", order.getMallId());
        reqParams.setString("merchantId", order.getMchNo());
        reqParams.setString("payChannelId", order.getPayChannel());
        reqParams.setString("amount", order.getTransAmount());
        reqParams.setString("mallOrderId", order.getMallOrderId());
        reqParams.setString("institutionOrderId", order.getInstitutionOrderId());

        reqParams.setString("callBackUrl", order.getCallBackUrl());
        reqParams.setString("remark", order.getRemark());
        reqParams.setString("netId", order.getNetId());
        reqParams.setString("pos8583", Std8583Builder.getStd8583Str(order));

        reqParams.setString("f2", order.getCardInfo().getCardNo());
        reqParams.setString("f4", StringUtil.getLeftZeroNumString(order.getTransAmount(), 12));
        reqParams.setString("f11", order.getTn());
        // As in authorizeFinishRevoke, f37 and f38 come from the order's referNo and authNo, and
        // f61_1 to f61_3 from its original-transaction getters.
        reqParams.setString("f37", order.getReferNo()); // 原交易的f37字段
        reqParams.setString("f38", order.getAuthNo()); // 原交易的f38字段
        reqParams.setString("f41", order.getTerminalNo());
        reqParams.setString("f42", order.getMerchantCode());

        reqParams.setString("f60_2", order.getBatchNo());
        reqParams.setString("f61_1", order.getOriginalBatchNo()); // 原交易的f60_3字段
        reqParams.setString("f61_2", order.getOriginalTn()); // 原交易的f11字段
        reqParams.setString("f61_3", order.getOriginalDate()); // 原交易的f13字段

        if (!TextUtils.isEmpty(order.getTradeKey())) {
            reqParams.setString("tradeKey", order.getTradeKey());
        }
        if (!TextUtils.isEmpty(order.getEncryptKey())) {
            reqParams.setString("encryptKey", order.getEncryptKey());
        }

        Log.d("请求接口:", "preAuthFinishCancelReverse（预授权完成撤销冲正）");
        Log.d("请求URL:", apiTradeService.getRequestUrl());
        Log.d("请求参数:", maskSecrets(reqParams.getQDMsgMapObject().getFieldMap().toString()));

        reqMsg.getQDMsg().getHead().setString("CERTID_DATASIGN",mCertid);
        IntfTradeMsg resMsg = apiTradeService.request(reqMsg);

        if (null != resMsg) {
            Log.d("返回结果", IntfTradeMsgJson.toJSONString(resMsg));
        }
        if (!checkTradeReturn(resMsg)) {
            if (null != resMsg && null != resMsg.getError()) {
                String ret = resMsg.getError().getDesc();
                callBack.fail(resMsg.getError().getCode(), ret);
            }
        } else {
            callBack.success(resMsg);
        }
    }


}
