/*
 * Sends wallet-channel 8583 requests to one configured server and turns each reply into a callback
 * result. Every public request method either prepares the caller's OrderInfo or builds a new one.
 * It then opens a fresh SocketClient to the ip and port stored by init. Its listener builds and
 * sends the message once connected, then parses the hex reply through PosMsg. The reply is checked
 * for response code "00" (and, for money requests, a valid MAC), the required fields go into a
 * JSON string for onSuccess, and the connection is closed. The shared singleton holds only ip and
 * port, so init must run before any request.
 */
package com.qd.qdcode.payment.socket;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.ResourceUtil;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.iso8583.Std8583Builder;
import com.qd.qdcode.payment.cardChannel.pos8583.PosMsg;
import com.qd.qdcode.utils.AppUtil;
import com.qd.qdcode.utils.CalculateKeyUtils;
import com.qd.qdcode.utils.SecurityUtil;

/**
 * One shared instance holds the server address. Each request method builds its own SocketClient
 * and listener, so concurrent requests never share a connection or reply handler.
 */
public class SocketUtil {

    /**
     * Holds the single instance; it is created lazily by getInstance and never reset.
     */
    private volatile static SocketUtil mSocketUtil;
    private SocketClient client;
    /**
     * Stays null, and port stays 0, until init is called; requests started before that pass these
     * defaults straight to createConnect.
     */
    private String ip;
    private int port = 0;

    /**
     * Codes passed as the first argument of onError. RESPONSE_ERROR covers non-"00" replies,
     * missing fields and parse exceptions, and MAC_ERROR a failed verifyMac. Connection failures
     * instead forward SocketClient's own errorCode unchanged.
     */
    public static final int RESPONSE_ERROR = 0;
    public static final int CONNECT_ERROR = 1;
    public static final int CONNECT_TIME_OUT = 2;
    public static final int MAC_ERROR = 3;

    /**
     * Package-private, so code outside this package reaches the class through getInstance.
     */
    SocketUtil() {
    }

    /**
     * The whole null check runs under a lock on the class, so the first caller creates the
     * instance and every later caller, on any thread, receives that same object.
     */
    public static SocketUtil getInstance() {
        synchronized (SocketUtil.class) {
            if (mSocketUtil == null) {
                synchronized (SocketUtil.class) {
                    if (mSocketUtil == null) {
                        mSocketUtil = new SocketUtil();
                    }
                }
            }
            return mSocketUtil;
        }
    }

    /**
     * Stores the address that each request reads when it calls createConnect. The values are not
     * validated, and a later init only affects requests started after it.
     */
    public void init(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * 电子钱包主密钥下载
     *
     * @param orderInfo
     * @param callBack
     */
    public void mkDownload(final OrderInfo orderInfo, final SocketCallBack callBack) {
        LogUtils.logd("请求接口:钱宝主密钥下载");

        // Operate type 10 is written into the caller's OrderInfo before connecting, so the
        // caller's object is changed. The builder reads the type when the connection succeeds.
        orderInfo.setOperateType(10);

        // A new client per call; the listener below captures it so the same connection is used for
        // send and for the final disconnect.
        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                // The message is built only after the connection succeeds, so it reflects
                // orderInfo as it stands at that moment, not when mkDownload was called.
                String msg = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(msg);
            }

            @Override
            public void onConnectionLoading(int i) {

            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                // Connection failures go to the caller with SocketClient's own code and text; no
                // reply will follow, so no parsing or disconnect happens on this path.
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {

            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("主密钥下载返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    // The reply arrives as a hex string and is decoded to bytes before parsing.
                    // Malformed hex or an unparsable message throws into the catch, which reports
                    // "报文解析失败".
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("主密钥下载应答码：" + responseCode);
                    // The comparison is case-insensitive and null-tolerant. An absent field 39
                    // yields null, which is not equal to "00", so the caller gets "主密钥下载失败(null)".
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        callBack.onError(RESPONSE_ERROR, "主密钥下载失败(" + responseCode + ")");
                        return;
                    }

                    // Fields 41, 42, 43 and 62 are checked in that order and the first missing one
                    // ends the call with an error. onSuccess is therefore reached only when all
                    // four are present.
                    JSONObject resultMsg = new JSONObject();

                    String tid = posMsg.getPos8583().getFieldAsString(41);
                    if (TextUtils.isEmpty(tid)) {
                        callBack.onError(RESPONSE_ERROR, "主密钥下载数据未找到41域(终端号)");
                        return;
                    }
                    LogUtils.logd("终端号：" + tid);
                    resultMsg.put("TERMINAL_ID_41", tid);
                    String merCode = posMsg.getPos8583().getFieldAsString(42);
                    if (TextUtils.isEmpty(merCode)) {
                        callBack.onError(RESPONSE_ERROR, "主密钥下载数据未找到42域(商户号)");
                        return;
                    }
                    LogUtils.logd("商户号：" + merCode);
                    resultMsg.put("MER_CODE_42", merCode);
                    byte[] merName = posMsg.getPos8583().getFieldBytes(43);
                    if (merName == null) {
                        callBack.onError(RESPONSE_ERROR, "主密钥下载数据未找到43域(商户名称)");
                        return;
                    }
                    // The GBK decode is only for the log line; the JSON receives the raw field 43
                    // bytes, not the decoded name.
                    LogUtils.logd("商户名称：" + new String(merName, "GBK"));
                    resultMsg.put("MER_NAME_43", merName);

                    byte[] custom = posMsg.getPos8583().getFieldBytes(62);
                    if (custom == null) {
                        callBack.onError(RESPONSE_ERROR, "主密钥下载数据未找到62域(主密钥&校验值)");
                        return;
                    }
                    LogUtils.logd("主密钥&校验值（密文）：" + SecurityUtil.hexEncode(custom));
                    String fn62 = SecurityUtil.hexEncode(custom);
                    // The field must be exactly 20 bytes, which is 40 hex characters. A 16-byte
                    // field gives 32 characters and is rejected, and so is a 24-byte one giving
                    // 48.
                    if (fn62.length() != 40) {
                        callBack.onError(RESPONSE_ERROR, "主密钥下载数据62域长度非法");
                        return;
                    }
                    // Stored exactly as hexEncode returns it, without the toUpperCase that the
                    // parameter-transfer methods apply to their field 62.
                    resultMsg.put("CUSTOM_62", fn62);

                    // The success payload is a JSON string with keys TERMINAL_ID_41, MER_CODE_42,
                    // MER_NAME_43 and CUSTOM_62.
                    callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    // Runs on every exit from the handler, including the early returns after
                    // onError and the catch path, so each reply closes its connection after the
                    // callback has run.
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    /**
     * 签到
     *
     * @param orderInfo
     * @param callBack
     */
    public synchronized void signIn(final OrderInfo orderInfo, final SocketCallBack callBack) {
        // Unlike mkDownload and batchSettlement, sign-in does not set an operate type; the builder
        // uses whatever type the caller already put in orderInfo.
        LogUtils.logd("请求接口:钱宝签到");
        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                String msg = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(msg);
            }

            @Override
            public void onConnectionLoading(int i) {
            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {

            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("签到返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    // Only an exact "00", in either letter case, counts as success; any other
                    // value, including null, produces "签到失败(code)".
                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("签到应答码：" + responseCode);
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        callBack.onError(RESPONSE_ERROR, "签到失败(" + responseCode + ")");
                        return;
                    }

                    JSONObject resultMsg = new JSONObject();

                    // Field 37 is required, and a missing or empty value stops the sign-in before
                    // fields 59, 60 and 62 are read.
                    String fn37 = posMsg.getPos8583().getFieldAsString(37);
                    if (TextUtils.isEmpty(fn37)) {
                        callBack.onError(RESPONSE_ERROR, "签到数据未找到37域(检索参考号)");
                        return;
                    }
                    LogUtils.logd("检索参考号：" + fn37);
                    resultMsg.put("RETRIEVAL_REFERENCE_NO_37", fn37);

                    // Field 59 is not checked for presence here; it is hex-encoded and stored as
                    // CUSTOM_59 whatever it holds.
                    String fn59 = SecurityUtil.hexEncode(posMsg.getPos8583().getFieldBytes(59));
                    LogUtils.logd("59域：" + fn59);
                    resultMsg.put("CUSTOM_59", fn59);

                    // Field 60 is required and returned as BATCH_NO_60.
                    String batchNo = posMsg.getPos8583().getFieldAsString(60);
                    if (TextUtils.isEmpty(batchNo)) {
                        callBack.onError(RESPONSE_ERROR, "签到数据未找到60域(批次号)");
                        return;
                    }
                    LogUtils.logd("批次号：" + batchNo);
                    resultMsg.put("BATCH_NO_60", batchNo);

                    // Field 62 is required, but no length check is applied here, unlike the
                    // 40-character rule in mkDownload.
                    byte[] custom = posMsg.getPos8583().getFieldBytes(62);
                    if (custom == null) {
                        callBack.onError(RESPONSE_ERROR, "签到数据未找到62域(自定义)");
                        return;
                    }
                    LogUtils.logd("62域：" + SecurityUtil.hexEncode(custom));
                    resultMsg.put("CUSTOM_62", SecurityUtil.hexEncode(custom));

                    // On success the JSON carries RETRIEVAL_REFERENCE_NO_37, CUSTOM_59,
                    // BATCH_NO_60 and CUSTOM_62.
                    callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);

    }

    /**
     * 钱宝批结算
     *
     * @param orderInfo
     * @param callBack
     */
    public synchronized void batchSettlement(final OrderInfo orderInfo, final SocketCallBack callBack) {
        LogUtils.logd("请求接口:钱宝批结算");
        // Operate type 11 is written into the caller's OrderInfo before connecting, so the builder
        // produces the settlement message from it.
        orderInfo.setOperateType(11);

        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                String msg = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(msg);
            }

            @Override
            public void onConnectionLoading(int i) {

            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {

            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("批结算返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    // Field 39 must be "00", and field 60 must be present, for success.
                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("批结算应答码：" + responseCode);
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        callBack.onError(RESPONSE_ERROR, "批结算失败(" + responseCode + ")");
                        return;
                    }

                    JSONObject resultMsg = new JSONObject();

                    // Field 60 is the only data returned on success, as BATCH_NO_60.
                    String batchNo = posMsg.getPos8583().getFieldAsString(60);
                    if (TextUtils.isEmpty(batchNo)) {
                        callBack.onError(RESPONSE_ERROR, "批结算未找到60域(批次号)");
                        return;
                    }
                    LogUtils.logd("批次号：" + batchNo);
                    resultMsg.put("BATCH_NO_60", batchNo);

                    callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);

    }

    /**
     * 电子钱包POS状态上送
     * @param uploadListSize 上送交易记录数量
     * @param paramsType 参数类型
     * @param callBack
     */
    public synchronized void posStateUpload(final String uploadListSize, final int paramsType, final SocketCallBack callBack){
        LogUtils.logd("请求接口:钱宝POS状态上送");

        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                // Merchant code and terminal number are read from AppUtil at connect time, not
                // when the method is called. If either is empty, the request is never sent.
                String merCode = AppUtil.getMerchantCode();
                String terId = AppUtil.getTerminalNo();
                if (TextUtils.isEmpty(merCode) || TextUtils.isEmpty(terId)) {
                    callBack.onError(RESPONSE_ERROR, ResourceUtil.getStringById("merCode_or_terId_null"));
                    // The disconnect is needed here because no reply will arrive to trigger the
                    // finally block in onReceiveData.
                    socketClient.disconnect();
                    return;
                }
                // The batch number is not checked and goes to the builder as read, even if empty.
                String batchNo = AppUtil.getBatchNo();
                // A new OrderInfo is built for each attempt from the stored terminal settings, the
                // fixed pay channel "0170", operate type 12 and the two caller arguments.
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.setPayChannel("0170");
                orderInfo.setOperateType(12);
                orderInfo.setTerminalNo(terId);
                orderInfo.setMerchantCode(merCode);
                orderInfo.setBatchNo(batchNo);
                orderInfo.setParamsType(paramsType);
                // The record count is passed through as the caller's string, without conversion or
                // validation.
                orderInfo.setStateUploadListSize(uploadListSize);
                String std8583 = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(std8583);
            }

            @Override
            public void onConnectionLoading(int i) {
            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {
            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("POS状态上送返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("POS状态上送应答码：" + responseCode);
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        callBack.onError(RESPONSE_ERROR, "POS状态上送失败(" + responseCode + ")");
                        return;
                    }

                    JSONObject resultMsg = new JSONObject();

                    byte[] custom = posMsg.getPos8583().getFieldBytes(62);
                    // Field 62 is required; its hex is upper-cased before it goes into CUSTOM_62
                    // and is logged.
                    if (custom != null) {
                        String custom62 = SecurityUtil.hexEncode(custom).toUpperCase();
                        LogUtils.logd("62域：" + custom62);
                        resultMsg.put("CUSTOM_62", custom62);

                        callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                    } else {
                        callBack.onError(RESPONSE_ERROR, "POS状态上送未找到62域(自定义)");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    /**
     * 电子钱包POS参数传递
     * @param fn62
     * @param paramsType 参数类型
     * @param callBack
     */
    public synchronized void posParamsTransfer(final String fn62, final int paramsType, final SocketCallBack callBack){
        LogUtils.logd("请求接口:钱宝POS参数传递");
        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                // Unlike posStateUpload, empty merchant code or terminal number is not rejected;
                // the values reach the builder as read.
                String merCode = AppUtil.getMerchantCode();
                String terId = AppUtil.getTerminalNo();
                String batchNo = AppUtil.getBatchNo();
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.setPayChannel("0170");
                // Operate type 13, with the caller's paramsType and fn62, is what distinguishes
                // this message from the other parameter requests built here.
                orderInfo.setOperateType(13);
                orderInfo.setTerminalNo(terId);
                orderInfo.setMerchantCode(merCode);
                orderInfo.setBatchNo(batchNo);
                orderInfo.setParamsType(paramsType);
                orderInfo.setFn62(fn62);
                String std8583 = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(std8583);
            }

            @Override
            public void onConnectionLoading(int i) {
            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {
            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("POS参数传递返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("POS参数传递应答码：" + responseCode);
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        callBack.onError(RESPONSE_ERROR, "POS参数传递失败(" + responseCode + ")");
                        return;
                    }

                    JSONObject resultMsg = new JSONObject();

                    // A "00" reply without field 62 is still an error, so onSuccess always carries
                    // CUSTOM_62 in upper-case hex.
                    byte[] custom = posMsg.getPos8583().getFieldBytes(62);
                    if (custom != null) {
                        String custom62 = SecurityUtil.hexEncode(custom).toUpperCase();
                        LogUtils.logd("62域：" + custom62);
                        resultMsg.put("CUSTOM_62", custom62);

                        callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                    } else {
                        callBack.onError(RESPONSE_ERROR, "POS参数传递未找到62域(自定义)");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    /**
     * 电子钱包POS参数传递完成
     * @param paramsType 参数类型
     * @param callBack
     */
    public synchronized void posParamsTransferFinish(final int paramsType, final SocketCallBack callBack){
        LogUtils.logd("请求接口:钱宝POS参数传递完成");
        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                String merCode = AppUtil.getMerchantCode();
                String terId = AppUtil.getTerminalNo();
                String batchNo = AppUtil.getBatchNo();
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.setPayChannel("0170");
                // Operate type 14 with the caller's paramsType; no field 62 is sent.
                orderInfo.setOperateType(14);
                orderInfo.setTerminalNo(terId);
                orderInfo.setMerchantCode(merCode);
                orderInfo.setBatchNo(batchNo);
                orderInfo.setParamsType(paramsType);
                String std8583 = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(std8583);
            }

            @Override
            public void onConnectionLoading(int i) {
            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {
            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("POS参数传递完成返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("POS参数传递完成应答码：" + responseCode);
                    // The success payload is the literal string "00", not JSON, unlike the "{}"
                    // returned by posRFParamsTransferFinish. Callers must handle this form
                    // separately.
                    if ("00".equalsIgnoreCase(responseCode)) {
                        callBack.onSuccess("00");
                        return;
                    }
                    // Any other response code, including null, becomes "POS参数传递完成失败：code".
                    callBack.onError(RESPONSE_ERROR, "POS参数传递完成失败：" + responseCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    /**
     * 电子钱包余额查询
     *
     * @param orderInfo
     * @param callBack
     */
    public synchronized void balance(final OrderInfo orderInfo, final SocketCallBack callBack) {
        LogUtils.logd("请求接口:钱宝余额查询");

        // Operate type 2 is written into the caller's OrderInfo, the same object later given to
        // verifyMac.
        orderInfo.setOperateType(2);

        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                String msg = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(msg);
            }

            @Override
            public void onConnectionLoading(int i) {
                // Logs the attempt number that SocketClient reports while connecting.
                LogUtils.logd("连接次数：" + i);
            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {
                LogUtils.logd("连接关闭");
            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("余额查询返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    // The MAC is verified before the response code is read. A reply with a bad MAC
                    // fails with MAC_ERROR even when field 39 is "00", and verification uses the
                    // same orderInfo that built the request.
                    if (!CalculateKeyUtils.verifyMac(posMsg.getPos8583(), orderInfo)) {
                        callBack.onError(MAC_ERROR, "mac校验不通过");
                        return;
                    }

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("钱宝余额查询应答码：" + responseCode);

                    // Field 59 is read here only so that a failed reply can supply its own error
                    // text.
                    byte[] fn59Bytes = posMsg.getPos8583().getFieldBytes(59);
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        // On failure the field 59 text is preferred. For code "12" with a readable
                        // "f901" entry the caller gets that text; without one the caller gets
                        // "余额查询失败(12)".
                        String cardChannelErrMsg = parse59TLV(fn59Bytes);
                        if (!TextUtils.isEmpty(cardChannelErrMsg)) {
                            callBack.onError(RESPONSE_ERROR, cardChannelErrMsg);
                            return;
                        }
                        callBack.onError(RESPONSE_ERROR, "余额查询失败(" + responseCode + ")");
                        return;
                    }

                    JSONObject resultMsg = new JSONObject();

                    // Field 54 is returned as the string the parser gives, with no conversion of
                    // the amount.
                    String balance = posMsg.getPos8583().getFieldAsString(54);
                    if (TextUtils.isEmpty(balance)) {
                        callBack.onError(RESPONSE_ERROR, "未找到54域(附加金额)");
                        return;
                    }
                    LogUtils.logd("附加金额：" + balance);
                    resultMsg.put("BALANCE_AMOUNT_54", balance);

                    callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);

    }

    /**
     * 电子钱包消费
     *
     * @param orderInfo
     * @param callBack
     */
    public synchronized void pay(final OrderInfo orderInfo, final SocketCallBack callBack) {
        // No operate type is set here; pay relies on the caller's orderInfo already carrying it,
        // and that object is also used for MAC verification.
        LogUtils.logd("请求接口:钱宝消费");
        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                String msg = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(msg);
            }

            @Override
            public void onConnectionLoading(int i) {

            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {

            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("钱宝消费返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    //校验mac
                    if (!CalculateKeyUtils.verifyMac(posMsg.getPos8583(), orderInfo)) {
                        callBack.onError(MAC_ERROR, "mac校验不通过");
                        return;
                    }

                    // Reached only after the MAC check passes, so response-code handling never
                    // sees an unverified reply.
                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("钱宝消费应答码：" + responseCode);

                    // Read before the branch because field 59 serves both paths: error text on
                    // failure and CUSTOM_59 on success.
                    byte[] fn59Bytes = posMsg.getPos8583().getFieldBytes(59);
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        // A non-empty field 59 message replaces the generic "支付失败(code)" text.
                        String cardChannelErrMsg = parse59TLV(fn59Bytes);
                        if (!TextUtils.isEmpty(cardChannelErrMsg)) {
                            callBack.onError(RESPONSE_ERROR, cardChannelErrMsg);
                            return;
                        }
                        callBack.onError(RESPONSE_ERROR, "支付失败(" + responseCode + ")");
                        return;
                    }

                    JSONObject resultMsg = new JSONObject();

                    // Fields 12, 13, 37 and 44 are required in that order; the first missing one
                    // ends the payment with an error and no JSON is returned.
                    String txnTime = posMsg.getPos8583().getFieldAsString(12);
                    if (TextUtils.isEmpty(txnTime)) {
                        callBack.onError(RESPONSE_ERROR, "未找到12域(时间)");
                        return;
                    }
                    LogUtils.logd("时间：" + txnTime);
                    resultMsg.put("TIME_12", txnTime);

                    String txnDate = posMsg.getPos8583().getFieldAsString(13);
                    if (TextUtils.isEmpty(txnDate)) {
                        callBack.onError(RESPONSE_ERROR, "未找到13域(日期)");
                        return;
                    }
                    LogUtils.logd("日期：" + txnDate);
                    resultMsg.put("DATE_13", txnDate);

                    String fn37 = posMsg.getPos8583().getFieldAsString(37);
                    if (TextUtils.isEmpty(fn37)) {
                        callBack.onError(RESPONSE_ERROR, "未找到37域(检索参考号)");
                        return;
                    }
                    LogUtils.logd("检索参考号：" + fn37);
                    resultMsg.put("RETRIEVAL_REFERENCE_NO_37", fn37);

                    String bankCode = posMsg.getPos8583().getFieldAsString(44);
                    if (TextUtils.isEmpty(bankCode)) {
                        callBack.onError(RESPONSE_ERROR, "未找到44域(发卡行&收单行)");
                        return;
                    }
                    LogUtils.logd("发卡行&收单行：" + bankCode);
                    resultMsg.put("BANK_CODE_44", bankCode);

                    // Field 59 is not required for success; it is hex-encoded and stored as
                    // CUSTOM_59.
                    String fn59 = SecurityUtil.hexEncode(fn59Bytes);
                    LogUtils.logd("59域：" + fn59);
                    resultMsg.put("CUSTOM_59", fn59);

                    // The success JSON has TIME_12, DATE_13, RETRIEVAL_REFERENCE_NO_37,
                    // BANK_CODE_44 and CUSTOM_59.
                    callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    /**
     * 电子钱包撤销
     *
     * @param orderInfo
     * @param callBack
     */
    public synchronized void revoke(final OrderInfo orderInfo, final SocketCallBack callBack) {
        LogUtils.logd("请求接口:钱宝撤销");
        // Like pay, revoke sets no operate type and takes the caller's orderInfo as given for both
        // building and MAC checking.
        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("撤销连接成功");
                String msg = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(msg);
            }

            @Override
            public void onConnectionLoading(int i) {

            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {

            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("钱宝撤销返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    //验证mac
                    if (!CalculateKeyUtils.verifyMac(posMsg.getPos8583(), orderInfo)) {
                        callBack.onError(MAC_ERROR, "mac校验不通过");
                        return;
                    }

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("钱宝撤销应答码：" + responseCode);

                    // The steps follow pay: MAC first, then response code with field 59 error
                    // text, then required fields 12, 13, 37 and 44.
                    byte[] fn59Bytes = posMsg.getPos8583().getFieldBytes(59);
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        String cardChannelErrMsg = parse59TLV(fn59Bytes);
                        if (!TextUtils.isEmpty(cardChannelErrMsg)) {
                            callBack.onError(RESPONSE_ERROR, cardChannelErrMsg);
                            return;
                        }
                        // Used only when field 59 has no readable "f901" text.
                        callBack.onError(RESPONSE_ERROR, "撤销失败(" + responseCode + ")");
                        return;
                    }

                    JSONObject resultMsg = new JSONObject();

                    String txnTime = posMsg.getPos8583().getFieldAsString(12);
                    if (TextUtils.isEmpty(txnTime)) {
                        callBack.onError(RESPONSE_ERROR, "未找到12域(时间)");
                        return;
                    }
                    LogUtils.logd("时间：" + txnTime);
                    resultMsg.put("TIME_12", txnTime);

                    String txnDate = posMsg.getPos8583().getFieldAsString(13);
                    if (TextUtils.isEmpty(txnDate)) {
                        callBack.onError(RESPONSE_ERROR, "未找到13域(日期)");
                        return;
                    }
                    LogUtils.logd("日期：" + txnDate);
                    resultMsg.put("DATE_13", txnDate);

                    String fn37 = posMsg.getPos8583().getFieldAsString(37);
                    if (TextUtils.isEmpty(fn37)) {
                        callBack.onError(RESPONSE_ERROR, "未找到37域(检索参考号)");
                        return;
                    }
                    LogUtils.logd("检索参考号：" + fn37);
                    resultMsg.put("RETRIEVAL_REFERENCE_NO_37", fn37);

                    String bankCode = posMsg.getPos8583().getFieldAsString(44);
                    if (TextUtils.isEmpty(bankCode)) {
                        callBack.onError(RESPONSE_ERROR, "未找到44域(发卡行&收单行)");
                        return;
                    }
                    LogUtils.logd("发卡行&收单行：" + bankCode);
                    resultMsg.put("BANK_CODE_44", bankCode);

                    String fn59 = SecurityUtil.hexEncode(fn59Bytes);
                    LogUtils.logd("59域：" + fn59);
                    resultMsg.put("CUSTOM_59", fn59);

                    callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);

    }

    /**
     * 电子钱包退款
     *
     * @param orderInfo
     * @param callBack
     */
    public synchronized void refund(final OrderInfo orderInfo, final SocketCallBack callBack) {
        LogUtils.logd("请求接口:钱宝退货");
        // Like pay and revoke, refund sets no operate type; it depends on the caller's orderInfo
        // for both the message and MAC verification.
        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("退货连接成功");
                String msg = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(msg);
            }

            @Override
            public void onConnectionLoading(int i) {

            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {

            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("钱宝退货返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    //校验mac
                    if (!CalculateKeyUtils.verifyMac(posMsg.getPos8583(), orderInfo)) {
                        callBack.onError(MAC_ERROR, "mac校验不通过");
                        return;
                    }

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("钱宝退货应答码：" + responseCode);

                    // Fields are handled as in pay, with "退款失败(code)" as the fallback error text.
                    byte[] fn59Bytes = posMsg.getPos8583().getFieldBytes(59);
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        String cardChannelErrMsg = parse59TLV(fn59Bytes);
                        if (!TextUtils.isEmpty(cardChannelErrMsg)) {
                            callBack.onError(RESPONSE_ERROR, cardChannelErrMsg);
                            return;
                        }
                        callBack.onError(RESPONSE_ERROR, "退款失败(" + responseCode + ")");
                        return;
                    }

                    JSONObject resultMsg = new JSONObject();

                    String txnTime = posMsg.getPos8583().getFieldAsString(12);
                    if (TextUtils.isEmpty(txnTime)) {
                        callBack.onError(RESPONSE_ERROR, "未找到12域(时间)");
                        return;
                    }
                    LogUtils.logd("时间：" + txnTime);
                    resultMsg.put("TIME_12", txnTime);

                    String txnDate = posMsg.getPos8583().getFieldAsString(13);
                    if (TextUtils.isEmpty(txnDate)) {
                        callBack.onError(RESPONSE_ERROR, "未找到13域(日期)");
                        return;
                    }
                    LogUtils.logd("日期：" + txnDate);
                    resultMsg.put("DATE_13", txnDate);

                    String fn37 = posMsg.getPos8583().getFieldAsString(37);
                    if (TextUtils.isEmpty(fn37)) {
                        callBack.onError(RESPONSE_ERROR, "未找到37域(检索参考号)");
                        return;
                    }
                    LogUtils.logd("检索参考号：" + fn37);
                    resultMsg.put("RETRIEVAL_REFERENCE_NO_37", fn37);

                    String bankCode = posMsg.getPos8583().getFieldAsString(44);
                    if (TextUtils.isEmpty(bankCode)) {
                        callBack.onError(RESPONSE_ERROR, "未找到44域(发卡行&收单行)");
                        return;
                    }
                    LogUtils.logd("发卡行&收单行：" + bankCode);
                    resultMsg.put("BANK_CODE_44", bankCode);

                    String fn59 = SecurityUtil.hexEncode(fn59Bytes);
                    LogUtils.logd("59域：" + fn59);
                    resultMsg.put("CUSTOM_59", fn59);

                    // Returns the same five keys as pay and revoke.
                    callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    /**
     * 电子钱包消费冲正
     *
     * @param orderInfo
     * @param callBack
     */
    public synchronized void reverseConsume(final OrderInfo orderInfo, final SocketCallBack callBack) {
        LogUtils.logd("请求接口:钱宝消费冲正");

        // Operate type 15 is written into the caller's OrderInfo, so reusing that object
        // afterwards sends a reversal again unless the caller resets it.
        orderInfo.setOperateType(15);

        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                String msg = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(msg);
            }

            @Override
            public void onConnectionLoading(int i) {

            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {

            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("钱宝消费冲正返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    //校验mac
                    if (!CalculateKeyUtils.verifyMac(posMsg.getPos8583(), orderInfo)) {
                        callBack.onError(MAC_ERROR, "mac校验不通过");
                        return;
                    }

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("钱宝消费冲正应答码：" + responseCode);
                    byte[] fn59Bytes = posMsg.getPos8583().getFieldBytes(59);
                    // A successful reversal returns an empty JSON object, which serializes to
                    // "{}"; no reply fields are passed on.
                    if ("00".equalsIgnoreCase(responseCode)) {
                        JSONObject resultMsg = new JSONObject();
                        callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                    } else {
                        // On failure the field 59 text takes priority over "消费冲正失败(code)".
                        String cardChannelErrMsg = parse59TLV(fn59Bytes);
                        if (!TextUtils.isEmpty(cardChannelErrMsg)) {
                            callBack.onError(RESPONSE_ERROR, cardChannelErrMsg);
                            return;
                        }
                        callBack.onError(RESPONSE_ERROR, "消费冲正失败(" + responseCode + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    /**
     * 电子钱包撤销冲正
     *
     * @param orderInfo
     * @param callBack
     */
    public synchronized void reverseRevoke(final OrderInfo orderInfo, final SocketCallBack callBack) {
        LogUtils.logd("请求接口:钱宝撤销冲正");
        // Operate type 16 is written into the caller's OrderInfo before connecting.
        orderInfo.setOperateType(16);

        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                String msg = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(msg);
            }

            @Override
            public void onConnectionLoading(int i) {

            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {

            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("钱宝撤销冲正返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    //校验mac
                    if (!CalculateKeyUtils.verifyMac(posMsg.getPos8583(), orderInfo)) {
                        callBack.onError(MAC_ERROR, "mac校验不通过");
                        return;
                    }

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("钱宝撤销冲正应答码：" + responseCode);
                    byte[] fn59Bytes = posMsg.getPos8583().getFieldBytes(59);
                    // As with the consumption reversal, success yields "{}" and failure prefers
                    // the field 59 text.
                    if ("00".equalsIgnoreCase(responseCode)) {
                        JSONObject resultMsg = new JSONObject();
                        callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                    } else {
                        String cardChannelErrMsg = parse59TLV(fn59Bytes);
                        if (!TextUtils.isEmpty(cardChannelErrMsg)) {
                            callBack.onError(RESPONSE_ERROR, cardChannelErrMsg);
                            return;
                        }
                        callBack.onError(RESPONSE_ERROR, "撤销冲正失败(" + responseCode + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    /**
     * 电子钱包非接参数传递
     *
     * @param callBack
     */
    public synchronized void posRFParamsTransfer(final SocketCallBack callBack){
        LogUtils.logd("请求接口:钱宝非接参数下载");
        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                // The request is built from stored terminal settings with operate type 17. No
                // paramsType is set, and there is no empty check on merchant or terminal.
                String merCode = AppUtil.getMerchantCode();
                String terId = AppUtil.getTerminalNo();
                String batchNo = AppUtil.getBatchNo();
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.setPayChannel("0170");
                orderInfo.setOperateType(17);
                orderInfo.setTerminalNo(terId);
                orderInfo.setMerchantCode(merCode);
                orderInfo.setBatchNo(batchNo);
                String std8583 = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(std8583);
            }

            @Override
            public void onConnectionLoading(int i) {
            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {
            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("非接参数下载返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("非接参数传递应答码：" + responseCode);
                    if (!"00".equalsIgnoreCase(responseCode)) {
                        callBack.onError(RESPONSE_ERROR, "非接参数传递失败(" + responseCode + ")");
                        return;
                    }

                    JSONObject resultMsg = new JSONObject();

                    // Field 62 is required for success and is returned upper-cased as CUSTOM_62.
                    byte[] custom = posMsg.getPos8583().getFieldBytes(62);
                    if(custom != null){
                        String custom62 = SecurityUtil.hexEncode(custom).toUpperCase();
                        LogUtils.logd("62域：" + custom62);
                        resultMsg.put("CUSTOM_62", custom62);

                        callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                    }else{
                        callBack.onError(RESPONSE_ERROR, "非接参数传递未找到62域");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    /**
     *电子钱包非接参数传递完成
     * @param callBack
     */
    public synchronized void posRFParamsTransferFinish(final SocketCallBack callBack){
        LogUtils.logd("请求接口:钱宝非接参数下载完成");
        final SocketClient socketClient = new SocketClient();
        socketClient.setOnConnectListener(new SocketClient.ConnectListener() {
            @Override
            public void onConnectionSucceeded() {
                LogUtils.logd("连接成功");
                String merCode = AppUtil.getMerchantCode();
                String terId = AppUtil.getTerminalNo();
                String batchNo = AppUtil.getBatchNo();
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.setPayChannel("0170");
                // Operate type 18 marks the completion message; like type 17, it carries no
                // paramsType.
                orderInfo.setOperateType(18);
                orderInfo.setTerminalNo(terId);
                orderInfo.setMerchantCode(merCode);
                orderInfo.setBatchNo(batchNo);
                String std8583 = Std8583Builder.getStd8583Str(orderInfo);
                socketClient.send(std8583);
            }

            @Override
            public void onConnectionLoading(int i) {
            }

            @Override
            public void onConnectError(int errorCode, String errorMsg) {
                LogUtils.logd("服务器连接失败");
                callBack.onError(errorCode, errorMsg);
            }

            @Override
            public void onBrokenPipe() {
            }

            @Override
            public void onReceiveData(String msg) {
                LogUtils.logd("非接参数下载完成返回数据：" + msg);
                try {
                    PosMsg posMsg = new PosMsg();
                    posMsg.parseBytes(SecurityUtil.hexDecode(msg));

                    String responseCode = posMsg.getPos8583().getFieldAsString(39);
                    LogUtils.logd("非接参数传递完成应答码：" + responseCode);
                    // Success returns "{}", whereas posParamsTransferFinish returns the plain
                    // string "00".
                    if ("00".equalsIgnoreCase(responseCode)) {
                        JSONObject resultMsg = new JSONObject();
                        callBack.onSuccess(JSONObject.toJSONString(resultMsg));
                    }else{
                        callBack.onError(RESPONSE_ERROR, "非接参数传递完成失败(" + responseCode + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError(RESPONSE_ERROR, "报文解析失败");
                } finally {
                    socketClient.disconnect();
                }
            }

            @Override
            public void onDisconnect() {
                LogUtils.logd("断开连接");
            }
        });
        socketClient.createConnect(ip, port);
    }

    // Reads the GBK error text from a field 59 TLV tagged "f901"; empty when absent
    private String parse59TLV(byte[] fn59Buf) {
        // A missing field 59 gives "", so callers fall back to their generic message containing
        // the response code.
        if (fn59Buf == null) {
            return "";
        }
        // Each byte becomes two hex characters, so the first four characters are the two tag
        // bytes. A field shorter than two bytes makes substring throw, and the exception reaches
        // the caller's catch as "报文解析失败".
        String fn59Str = SecurityUtil.hexEncode(fn59Buf);
        LogUtils.logd("59tag:" + fn59Str.substring(0, 4));
        String fn59Tag = fn59Str.substring(0, 4);
        LogUtils.logd("fn59Tag:" + fn59Tag);
        // The tag is compared exactly against lowercase "f901", so it matches only when hexEncode
        // yields lowercase digits; any other tag gives "".
        if (!"f901".equals(fn59Tag)) {
            return "";
        }
        // The third byte is the value length in BCD, and its two hex digits are parsed as a
        // decimal number. Byte 0x12 gives "12", meaning 12 bytes or 24 hex characters. A digit
        // from a to f makes parseInt throw, which reaches the caller's catch.
        String fn59LengthBcdHex = fn59Str.substring(4, 6);
        LogUtils.logd("fn59LengthValue BCD:" + fn59LengthBcdHex);
        LogUtils.logd("fn59LengthValue Length:" + Integer.parseInt(fn59LengthBcdHex) * 2);
        // The value is taken as the last 2n characters of the whole field, not from offset 6. For
        // "f901" + "03" + three bytes, the 12-character field yields characters 6 to 11. A length
        // larger than the field gives a negative index and throws.
        String fn59ValueHex = fn59Str.substring(fn59Str.length() - Integer.parseInt(fn59LengthBcdHex) * 2);
        LogUtils.logd("fn59ValueHex:" + fn59ValueHex);
        String result = "";
        try {
            // A decoding failure is caught here and leaves result as "", so the caller uses its
            // generic failure message.
            result = new String(SecurityUtil.hexDecode(fn59ValueHex), "GBK");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
