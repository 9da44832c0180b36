/*
 * Sends business request messages to a server over HTTP, either as plain JSON or packed with keys
 * obtained through a key exchange. request builds the endpoint URL and uses isEncryption to choose
 * between sendBusiOffLine and sendBusi. sendBusi first gets a key for the request's
 * CERTID_DATASIGN through tryExchangeKeyPair. Under a lock fetched for that id, tryExchangeKeyPair
 * reuses a key cached in CertManager or runs exchangeKeyPair and caches the result with saveKey.
 * The key packs the request and unpacks the reply; when the server reports an expired key, the
 * cached entry is removed and the send is repeated once.
 */
package privador.sdk.api;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.qd.common.commonutils.LogUtils;
import com.qd.common.commonutils.ResourceUtil;

import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import privador.sdk.api.codec.Base64Utils;
import privador.sdk.api.error.IntfError;
import privador.sdk.api.key.KeyPair;
import privador.sdk.api.msg.IntfBusiMsg;
import privador.sdk.api.msg.convertor.IntfBusiMsgJson;
import privador.sdk.api.msg.factory.IntfBusiMsgFactory;
import privador.sdk.api.msg.packer.IntfBusiMsgPacker;
import privador.sdk.api.net.HttpPostUtils;
import privador.sdk.api.security.BCECUtil;
import privador.sdk.api.security.RSAUtils;
import privador.sdk.api.security.SM2Util;
import privador.sdk.api.thread.GMKey;
import privador.sdk.api.thread.Key;
import privador.sdk.api.thread.RSAKey;

public class IntfBusiService extends IntfService {

    private static String defaultUrl = "https://payment-gateway.example/aps/merchant/server";

    /**
     * Read only by the SSL send paths in sendBusi and exchangeKeyPair.
     */
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public IntfBusiMsg request(IntfBusiMsg requestMsg) {
        // Built from the request; null means the factory could not use the request, so the
        // standalone error message is returned instead.
        IntfBusiMsg responseMsg = IntfBusiMsgFactory.getResponseMsg(requestMsg);

        // Separate error message, returned when no response could be built from the request or
        // when no URL is available.
        IntfBusiMsg poseErrorMsg = IntfBusiMsgFactory.getResponseMsg();

        if (responseMsg == null) {
            poseErrorMsg.setError(IntfError.MSG_FOMAT_ERROR);
            return poseErrorMsg;
        }

        String urlStr = getRequestUrl();

        if (urlStr == null) {
            poseErrorMsg.setError(IntfError.INVALID_URL);
            return poseErrorMsg;
        }

        if (requestMsg == null) {
            responseMsg.setError(IntfError.PARAM_IS_BLANK);
            return responseMsg;
        }

        // Shared by the nested sendBusi calls, so a key-expiry retry happens at most once;
        // sendBusiOffLine only increments it.
        AtomicInteger count = new AtomicInteger(0);

        try {
            // Adds a slash when it is missing, so a base ending in "x" becomes "x/api/busi" and
            // not "xapi/busi".
            if (!urlStr.endsWith("/"))
                urlStr += "/";
            String url = urlStr + "api/busi";

            LogUtils.logd("报文是否加密：" + isEncryption);
            // 根据是否加密选择发送报文的方式
            responseMsg = isEncryption ? sendBusi(requestMsg, url, count) : sendBusiOffLine(requestMsg, url, count);
        } catch (Exception e) {
            // Any exception that escapes the chosen send path, such as an interrupted lock wait,
            // becomes a generic EXCEPTION error on the prebuilt response.
            responseMsg.setError(IntfError.EXCEPTION);
        }

        return responseMsg;
    }


    /**
     * 不加密发送请求
     */
    private IntfBusiMsg sendBusiOffLine(IntfBusiMsg requestMsg, String url, AtomicInteger count) throws Exception {

        count.incrementAndGet();

        IntfBusiMsg responseMsg = IntfBusiMsgFactory.getResponseMsg(requestMsg);

        String certIdOri = requestMsg.getQDMsg().getHead().getString("CERTID_DATASIGN");

        //put back original CERTID_DATASIGN

        requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", certIdOri);

        //SendMessage

        String msgResponse;

        LogUtils.logd("离线请求API数据" + requestMsg.toString());
        try {
            // The request's toString form is sent as the body, with no packing or signing.
            msgResponse = HttpPostUtils.doPost(url, requestMsg.toString());
        } catch (Exception e) {
            responseMsg.setError(IntfError.NETWORK_EXCEPTION);
            return responseMsg;
        }
        // A null or empty body maps to RESPONSE_MSG_NULL, with the localized net_error text as its
        // description.
        if (msgResponse == null || "".equals(msgResponse)) {
            responseMsg.setError(IntfError.RESPONSE_MSG_NULL.getCode(), ResourceUtil.getStringById("net_error"));
            return responseMsg;
        }

        // The message parsed from the server replaces the prebuilt response; the prebuilt one is
        // returned, with an error set, only when parsing gives null.
        IntfBusiMsg responseMsg1 = IntfBusiMsgJson.toApiBusiMsg(JSONObject.parseObject(msgResponse));

        if (responseMsg1 == null) {
            responseMsg.setError(IntfError.RESPONSE_MSG_ERROR);
            return responseMsg;
        }
        return responseMsg1;

    }

    /****
     * 加密发送请求
     */
    private IntfBusiMsg sendBusi(IntfBusiMsg requestMsg, String url, AtomicInteger count) throws Exception {

        // c is 1 on the first call from request and 2 on the retry, and this value decides below
        // whether a key-expiry error may start another attempt.
        int c = count.incrementAndGet();

        // GM mode is flagged in the request head before the key step and packing, in line with the
        // SM2 key pair that exchangeKeyPair picks in this mode.
        if ("1".equals(super.getGm())) {
            requestMsg.getQDMsg().getHead().setString("GM", "1");
            requestMsg.getQDMsg().getHead().setString("pwd_gm", "0");
        }

        /*** 尝试请求加密密钥 ***/
        IntfBusiMsg exchangeKeyPairRet = tryExchangeKeyPair(requestMsg, url);
        // Any non-success result from the key step, such as SERVER_BUSY or an exchange error, is
        // returned unchanged as the response.
        if (!exchangeKeyPairRet.getError().getCode().equals(IntfError.SUCCESS.getCode())) {
            return exchangeKeyPairRet;
        }

        IntfBusiMsg responseMsg = IntfBusiMsgFactory.getResponseMsg(requestMsg);

        //get private key and public key

        String certIdOri = requestMsg.getQDMsg().getHead().getString("CERTID_DATASIGN");

        // A successful tryExchangeKeyPair carries the key it found or stored for this cert id.
        Key rsaKey = (Key) exchangeKeyPairRet.getParams().getObject("rsaKey");

        String certIdTemp = certIdOri;

        requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", certIdTemp);

        //packet

        String msgRequest = IntfBusiMsgPacker.pack(requestMsg, rsaKey.getKeyPair().getPrivateKey(), rsaKey.getPublicKey());

        LogUtils.logd("在线请求API数据" + msgRequest);

        //SendMessage

        String msgResponse;

        try {
            if (isEnableSSL()) {// 走单向验证通道
                // The SSL channel is the only send path here that needs the Android context.
                msgResponse = HttpPostUtils.sendMessageWithSSL(context, url, msgRequest);
            } else// 走普通通道
            {
                msgResponse = HttpPostUtils.doPost(url, msgRequest);
            }
        } catch (Exception e) {
            Log.d("发送请求异常 :", "error:" + e);
            responseMsg.setError(IntfError.NETWORK_EXCEPTION);
            return responseMsg;
        }
        if (msgResponse == null || "".equals(msgResponse)) {
            responseMsg.setError(IntfError.RESPONSE_MSG_NULL.getCode(), ResourceUtil.getStringById("net_error"));
            return responseMsg;
        }

        //unpack
        String unMmsgResponse = null;

        try {
            // Unpacks with the same client key pair and stored server public key that packed the
            // request.
            unMmsgResponse = IntfBusiMsgPacker.unpack(msgResponse, rsaKey.getKeyPair().getPrivateKey(), rsaKey.getPublicKey());
        } catch (Exception e) {
            responseMsg.setError(IntfError.PACKET_PARSE_EXCEPTION);
            return responseMsg;
        }

        // Empty output is PACKET_PARSE_ERROR, which is kept apart from PACKET_PARSE_EXCEPTION for
        // a failure thrown during unpacking.
        if (unMmsgResponse == null || "".equals(unMmsgResponse)) {
            responseMsg.setError(IntfError.PACKET_PARSE_ERROR);
            return responseMsg;
        }

        IntfBusiMsg responseMsg2 = IntfBusiMsgJson.toApiBusiMsg(unMmsgResponse);

        if (responseMsg2 == null) {
            LogUtils.logd("返回报文格式错误:" + unMmsgResponse);
            responseMsg.setError(IntfError.RESPONSE_MSG_ERROR);
            return responseMsg;
        }

        // Removing the cached key makes the next tryExchangeKeyPair run a fresh exchange. With c
        // == 1 the whole send repeats once, and c becomes 2. If the key expires again on that
        // pass, only the error description is replaced with net_error.
        if (IntfError.KEY_EXPIRE.getCode().equals(responseMsg2.getError().getCode())) {
            CertManager.remove(certIdOri);
            if (c == 1) {
                responseMsg2 = sendBusi(requestMsg, url, count);
            } else {
                responseMsg2.getError().setDesc(ResourceUtil.getStringById("net_error"));
            }
        }

        return responseMsg2;
    }

    /**
     * 尝试获取加密密钥
     */
    private IntfBusiMsg tryExchangeKeyPair(IntfBusiMsg requestMsg, String url) throws Exception {
        // On success this carries the key under the "rsaKey" parameter; otherwise it carries an
        // error code.
        IntfBusiMsg responseMsg = IntfBusiMsgFactory.getResponseMsg(requestMsg);

        String certIdOri = requestMsg.getQDMsg().getHead().getString("CERTID_DATASIGN");

        Lock lock = null;
        try {
            // The lock is fetched by cert id; while it is held, the cache check, the exchange and
            // the save run as one step for that id.
            lock = CertManager.getLock(certIdOri);
            // Waits up to 60 seconds; on timeout it returns SERVER_BUSY and leaves the cache
            // untouched.
            if (lock.tryLock(60, TimeUnit.SECONDS)) {
                Key rsa = (Key) CertManager.get(certIdOri);
                if (rsa == null) {

                    IntfBusiMsg exchangeKeyPair = exchangeKeyPair(requestMsg, url);
                    if (!IntfError.SUCCESS.getCode().equals(exchangeKeyPair.getError().getCode())) {
                        // Keeps the exchange's error code but replaces its description with the
                        // localized net_error text.
                        responseMsg.setError(exchangeKeyPair.getError().getCode(), ResourceUtil.getStringById("net_error"));
                        return responseMsg;
                    }
                    // Stored before use, so later requests with the same cert id reuse this key
                    // until a key-expiry reply removes it.
                    saveKey(certIdOri, exchangeKeyPair);
                    rsa = (Key) exchangeKeyPair.getParams().getObject("rsaKey");
                }
                responseMsg.getParams().setObject("rsaKey", rsa);
            } else {
                responseMsg.setError(IntfError.SERVER_BUSY);
                return responseMsg;
            }
        } finally {
            // unlock also runs when tryLock timed out or lock is null; any exception from that is
            // ignored.
            try {
                lock.unlock();
            } catch (Exception e) {
            }
        }

        return responseMsg;
    }

    /**
     * 请求加密密钥
     *
     * @return 加密密钥
     */
    public IntfBusiMsg exchangeKeyPair(IntfBusiMsg requestMsg, String url) {

        IntfBusiMsg responseMsg = IntfBusiMsgFactory.getResponseMsg(requestMsg);

        IntfBusiMsg exchangeMsg = IntfBusiMsgFactory.getRequestMsg();

        String certIdOri = requestMsg.getQDMsg().getHead().getString("CERTID_DATASIGN");

        try {
            // The caller's CERTID_DATASIGN is blanked during the exchange and put back in finally;
            // the id travels as the certid parameter instead.
            requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", "");

            KeyPair rsa;

            // GM mode picks an SM2 key pair and RSA otherwise; the same flag later decides how the
            // server key is decoded and which Key subclass holds it.
            if ("1".equals(super.getGm())) {
                exchangeMsg.getQDMsg().getHead().setString("GM", "1");
                rsa = SM2Util.generateGMKeyPair();
            } else {
                rsa = RSAUtils.generateKeyPair();
            }
            // The Base64 form is sent to the server and also kept to check the echo in the reply.
            String pubBase = Base64Utils
                    .encodeBase64String(rsa.getPublicKey().getEncoded());

            exchangeMsg.getParams().setString("publicKey", pubBase);
            exchangeMsg.getParams().setString("certid", certIdOri);

            exchangeMsg.setIntfMethod("exchange");

            // Packed with no private key or server key, since the two sides share no key before
            // the exchange.
            String packData = IntfBusiMsgPacker.pack(exchangeMsg, null, null, false, true, false);

            // Taken before sending, so the key's life is counted from the time of the request.
            Date creatTime = new Date(System.currentTimeMillis());
            String retData;
            try {
                if (isEnableSSL()) {// 走单向验证通道
                    retData = HttpPostUtils.sendMessageWithSSL(context, url, packData);
                } else// 走普通通道
                {
                    retData = HttpPostUtils.sendMessage(url, packData);
                }
            } catch (Exception e) {
                Log.d("秘钥交换请求异常 :", "error:" + e);
                e.printStackTrace();
                responseMsg.setError(IntfError.EXCHANGEKEY_REQUEST_EXCEPTION);
                return responseMsg;
            }

            if (retData == null || "".equals(retData)) {
                responseMsg.setError(IntfError.EXCHANGEKEY_RESPONSE_NULL);
                return responseMsg;
            }

            String unRetData = null;
            try {
                // The reply can be unpacked only with the private key of the pair just generated.
                unRetData = IntfBusiMsgPacker.unpack(retData, rsa.getPrivateKey(), null);
            } catch (Exception e) {
                responseMsg.setError(IntfError.EXCHANGEKEY_UNPACK_FAIL);
                e.printStackTrace();
                return responseMsg;
            }

            IntfBusiMsg responseMsg2 = IntfBusiMsgJson.toApiBusiMsg(unRetData);
            String code2 = responseMsg2.getError().getCode();


            if (!IntfError.SUCCESS.getCode().equals(code2)) {
                responseMsg.setError(code2, responseMsg2.getError().getDesc());
                return responseMsg;
            }

            String reqPubBas = responseMsg2.getParams().getString("clientPublicKey");
            // The server must echo the client public key exactly; on a mismatch the new key pair
            // is dropped and EXCHANGEKEY_DIFFERENT is returned.
            if (!(pubBase.equals(reqPubBas))) {
                responseMsg.setError(IntfError.EXCHANGEKEY_DIFFERENT);
                return responseMsg;
            }


            String servPubStr = responseMsg2.getParams().getString("publicKey");


            Object servPublicKey = null;
            if ("1".equals(super.getGm())) {
                servPublicKey = BCECUtil.convertX509ToECPublicKey(Base64Utils.decodeBase64(servPubStr));
            } else {
                servPublicKey = RSAUtils.publicKeyFromBase64String(servPubStr);
            }

            String lifeStr = responseMsg2.getParams().getString("life");

            Key key;

            if ("1".equals(super.getGm())) {
                key = new GMKey();
            } else {

                key = new RSAKey();
            }

            // life is a count of minutes, so "30" with a creation time of 10:00 gives an expiry of
            // 10:30.
            Date overDueTime = switchDate(lifeStr, creatTime);

            key.setOverDueTime(overDueTime);

            key.setKeyPair(rsa);

            // The server public key is returned apart from the Key, and saveKey later attaches it
            // to the Key.
            responseMsg.getParams().setObject("publicKey", servPublicKey);
            responseMsg.getParams().setObject("rsaKey", key);
            responseMsg.setError(IntfError.SUCCESS);
        } catch (Exception e) {

            responseMsg.setError(IntfError.EXCHANGEKEY_EXCEPTION);
            e.printStackTrace();
            return responseMsg;
        } finally {
            // Runs on every exit, including early returns and exceptions, so the caller's request
            // always gets its cert id back.
            requestMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", certIdOri);
        }

        return responseMsg;
    }

    public Date switchDate(String date, Date creat) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(creat);
        // Parses whole minutes; "1440" adds one day, and a non-numeric value throws
        // NumberFormatException, which exchangeKeyPair turns into EXCHANGEKEY_EXCEPTION.
        int minute = Integer.valueOf(date);
        calendar.add(Calendar.MINUTE, minute);
        return calendar.getTime();
    }

    /**
     * Completes the Key from an exchange result by attaching the server public key, stores it
     * under the cert id, and returns the manager's full map.
     */
    public Map<String, Key> saveKey(String certIdOri, IntfBusiMsg exKeypairMsg) {
        Key oo;
        if ("1".equals(super.getGm())) {
            oo = (GMKey) exKeypairMsg.getParams().getObject("rsaKey");
        } else {
            oo = (RSAKey) exKeypairMsg.getParams().getObject("rsaKey");
        }
        oo.setPublicKey((PublicKey) exKeypairMsg.getParams().getObject("publicKey"));
        CertManager.put(certIdOri, oo);
        return CertManager.getRsaKeyMap();
    }


}
