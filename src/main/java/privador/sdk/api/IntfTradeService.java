/*
 * Sends a trade message to an HTTP gateway, first making sure a session key exists for the
 * message's CERTID_DATASIGN head value. request builds the URL and calls sendTrade, which runs
 * tryExchangeKeyPair under the lock CertManager returns for that cert ID. When no key is cached,
 * exchangeKeyPair generates an SM2 pair (getGm() is "1") or an RSA pair, posts the public key with
 * method "exchange" and checks the server's echo, and saveKey stores the result in CertManager.
 * sendTrade then packs the message with the cached key, posts it, unpacks and parses the reply. A
 * counter shared across its recursive calls allows one retry when the key is missing or the server
 * answers KEY_EXPIRE.
 */
package privador.sdk.api;

import android.content.Context;
import android.util.Log;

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
import privador.sdk.api.msg.IntfTradeMsg;
import privador.sdk.api.msg.convertor.IntfTradeMsgJson;
import privador.sdk.api.msg.factory.IntfTradeMsgFactory;
import privador.sdk.api.msg.packer.IntfTradeMsgPacker;
import privador.sdk.api.net.HttpPostUtils;
import privador.sdk.api.security.BCECUtil;
import privador.sdk.api.security.RSAUtils;
import privador.sdk.api.security.SM2Util;
import privador.sdk.api.thread.GMKey;
import privador.sdk.api.thread.Key;
import privador.sdk.api.thread.RSAKey;

/**
 * 交易服务类
 *
 */
public class IntfTradeService extends IntfService {

    /**
     * Used only as an argument to HttpPostUtils.sendMessageWithSSL; it stays null until setContext
     * is called, so set it before sending when isEnableSSL() is true.
     */
    private Context context;
    public void setContext(Context context){
        this.context=context;
    }

	/**
	 * Base URL used when getRequestUrl() returns null.
	 */
	private static String defaultUrl = "http://trade-gateway.example";

	/**
	 * 单个交易发送
	 *
	 * @param intfTradeMsg
	 * @return
	 */
	public IntfTradeMsg request(IntfTradeMsg intfTradeMsg) {

		// A null responseBean is reported through errorBean as MSG_FOMAT_ERROR, because
		// responseBean itself can't carry the error.
		IntfTradeMsg responseBean = (IntfTradeMsg) IntfTradeMsgFactory.getResponseMsg(intfTradeMsg);
		IntfTradeMsg errorBean = IntfTradeMsgFactory.getResponseMsg();

		if (responseBean == null) {
			errorBean.setError(IntfError.MSG_FOMAT_ERROR);
			return (IntfTradeMsg) errorBean;
		}

		String resRequestUrl = getRequestUrl();

		if (resRequestUrl == null) {
			resRequestUrl = defaultUrl;
		}

		if (intfTradeMsg == null) {
			responseBean.setError(IntfError.PARAM_IS_BLANK);
			return (IntfTradeMsg) responseBean;
		}

		// sendTrade increments this on every entry, so the first pass sees 1 and may recurse once;
		// the retry sees 2 and stops.
		AtomicInteger tryCount = new AtomicInteger(0);

		try {
			IntfTradeMsg intfTradeMsgResponse;
			intfTradeMsgResponse = sendTrade(intfTradeMsg, (resRequestUrl.endsWith("/") ? resRequestUrl : resRequestUrl
					+ "/")
					+ "api/trade.do", tryCount);
			return intfTradeMsgResponse;
		} catch (Exception e) {
			responseBean.setError(IntfError.EXCEPTION);
		}
		return (IntfTradeMsg) responseBean;
	}

	/**
	 * 与http server通讯，并且解析报文
	 *
	 * @return
	 */
	private IntfTradeMsg sendTrade(IntfTradeMsg pMsg, String pUrl, AtomicInteger pCount) throws Exception {

		pCount.incrementAndGet();

		// Same "1" value that makes exchangeKeyPair choose SM2 keys and the packer run in GM mode.
		if ("1".equals(super.getGm())) {
			pMsg.getQDMsg().getHead().setString("GM", "1");
		}

		// 尝试密钥交换
		IntfTradeMsg msg = tryExchangeKeyPair(pMsg, pUrl);

		// A failed exchange, or SERVER_BUSY after the 60-second lock wait, is returned as is,
		// without sending the trade.
		if (!msg.getError().getCode().equals(IntfError.SUCCESS.getCode())) {
			return msg;
		}
		IntfTradeMsg responseBean = (IntfTradeMsg) IntfTradeMsgFactory.getResponseMsg(pMsg);

		String resCertId = pMsg.getQDMsg().getHead().getString("CERTID_DATASIGN");
		// On the first pass a missing key leads to one recursive attempt with a new exchange; on
		// the second pass it ends as SERVER_BUSY.
		Key key = (Key) CertManager.get(resCertId);
		if (key == null) {
			if (pCount.get() == 1) {
				return sendTrade(pMsg, pUrl, pCount);
			}
			responseBean.setError(IntfError.SERVER_BUSY);
			return responseBean;
		}

		// Packs with the client private key from the exchange and the server public key stored by
		// saveKey.
		String sendMsg = IntfTradeMsgPacker.pack(pMsg, key.getKeyPair().getPrivateKey(), key.getPublicKey(), super
				.getGm());
        String resultMsg;
        try{
            if (isEnableSSL()) {
                resultMsg = HttpPostUtils.sendMessageWithSSL(context, pUrl, sendMsg);
            }else{
                resultMsg = HttpPostUtils.sendMessage(pUrl, sendMsg);
            }

        }catch(Exception pException){
            Log.d("发送请求异常 :", "error:" + pException);
            pException.printStackTrace();

            // Only an exception whose message is "timeout", in any case, maps to NETWORK_TIMEOUT;
            // every other send failure is NETWORK_EXCEPTION.
            if("timeout".equalsIgnoreCase(pException.getMessage())){
                responseBean.setError(IntfError.NETWORK_TIMEOUT);
            }else{
                responseBean.setError(IntfError.NETWORK_EXCEPTION);
            }

            return responseBean;
        }

		if (resultMsg == null || "".equals(resultMsg)) {
			responseBean.setError(IntfError.RESPONSE_MSG_NULL.getCode(),
					ResourceUtil.getStringById("net_error"));
			return responseBean;
		}
		String result = null;
		try {
			// Unpacked with the same key pair used for packing, so the reply must match the
			// session key held for this cert ID.
			result = IntfTradeMsgPacker.unpack(resultMsg, key.getKeyPair().getPrivateKey(), key.getPublicKey(), super
					.getGm());
		} catch (Exception e) {
			responseBean.setError(IntfError.PACKET_PARSE_EXCEPTION);
			return responseBean;
		}
		if (result == null || "".equals(result)) {
			responseBean.setError(IntfError.PACKET_PARSE_ERROR);
			return responseBean;
		}

		IntfTradeMsg intfTradeMsg = IntfTradeMsgJson.toIntfTradeMsg(result);

		if (intfTradeMsg == null) {
			responseBean.setError(IntfError.RESPONSE_MSG_ERROR);
			return responseBean;
		}

		// 密钥过期，同步密钥并进行再次交易
		if (IntfError.KEY_EXPIRE.getCode().equals(intfTradeMsg.getError().getCode())) {

			// 密钥失效,应该进行密钥重新交换
			CertManager.remove(resCertId);
			// Removing the key first makes the retry's tryExchangeKeyPair run a fresh exchange; on
			// the second pass the expiry reply is returned with its description replaced.
			if (pCount.get() == 1) {
				return sendTrade(pMsg, pUrl, pCount);
			} else {
				intfTradeMsg.getError().setDesc(ResourceUtil.getStringById("net_error"));
			}
		}
		return intfTradeMsg;
	}

	/**
	 * 尝试密钥交换，如果已经存在，则跳过次步骤
	 *
	 * @param pMsg
	 * @param pUrl
	 * @return
	 * @throws Exception
	 */
	private IntfTradeMsg tryExchangeKeyPair(IntfTradeMsg pMsg, String pUrl) throws Exception {

		// Returned unchanged when a key is already cached or the exchange succeeds, so its default
		// error decides whether sendTrade goes on.
		IntfTradeMsg responseBean = (IntfTradeMsg) IntfTradeMsgFactory.getResponseMsg(pMsg);
		String resCertId = pMsg.getQDMsg().getHead().getString("CERTID_DATASIGN");
		Lock lock = null;
		try {
			lock = (Lock) CertManager.getLock(resCertId);

			// Waits up to 60 seconds; holding the lock lets only one holder exchange at a time,
			// and later holders find the saved key and skip the exchange.
			if (lock.tryLock(60, TimeUnit.SECONDS)) {
				Key key = (Key) CertManager.get(resCertId);
				if (key == null) {
					IntfTradeMsg msg = exchangeKeyPair(pMsg, pUrl);
					if (!IntfError.SUCCESS.getCode().equals(msg.getError().getCode())) {
						responseBean.setError(msg.getError().getCode(), ResourceUtil
								.getStringById("net_error"));
						return responseBean;
					} else {
						// 保存密钥对象
						saveKey(resCertId, msg);
					}
				}
			} else {
				responseBean.setError(IntfError.SERVER_BUSY);
			}
		} finally {
			try {
				// unlock also runs when tryLock failed and the lock isn't held; any exception it
				// raises there is ignored.
				lock.unlock();
			} catch (Exception e) {
			}
		}

		return responseBean;
	}

	/**
	 * 密钥交换，生成公钥和私钥
	 *
	 * @param pMsg
	 * @return
	 */
	public IntfTradeMsg exchangeKeyPair(IntfTradeMsg pMsg, String pUrl) {

		IntfTradeMsg responseBean = (IntfTradeMsg) IntfTradeMsgFactory.getResponseMsg(pMsg);
		IntfTradeMsg msg = (IntfTradeMsg) IntfTradeMsgFactory.getRequestMsg();
		String certId = pMsg.getQDMsg().getHead().getString("CERTID_DATASIGN");
		try {

			// The caller's CERTID_DATASIGN is blanked during the exchange; the finally block
			// restores it on every path.
			pMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", "");

			KeyPair keyPair = null;
			if ("1".equals(super.getGm())) {
				msg.getQDMsg().getHead().setString("GM", "1");
				msg.getQDMsg().getHead().setString("pwd_gm", "0");
				keyPair = SM2Util.generateGMKeyPair();
			} else {
				keyPair = RSAUtils.generateKeyPair();
			}

			// This Base64 string is both sent to the server and compared with its echo.
			String keyPairBase64 = Base64Utils.encodeBase64String(keyPair.getPublicKey().getEncoded());

			msg.getParams().setString("publicKey", keyPairBase64);
			msg.getParams().setString("certid", certId);
			msg.setIntfMethod("exchange");

			String sendSign = IntfTradeMsgPacker.pack(msg, null, null, false, true, false, super.getGm());
			String resultMsg;
			// Taken before the post, so the key lifetime is counted from request time.
			Date today = new Date(System.currentTimeMillis());
			try{
				if (isEnableSSL()) {
                    resultMsg = HttpPostUtils.sendMessageWithSSL(context, pUrl, sendSign);
				}else{
                    resultMsg = HttpPostUtils.sendMessage(pUrl, sendSign);
                }
			}catch(Exception pException){
				Log.d("秘钥交换请求异常 :", "error:" + pException);
				pException.printStackTrace();
                responseBean.setError(IntfError.EXCHANGEKEY_REQUEST_EXCEPTION);
                return responseBean;
			}

			if (resultMsg == null || "".equals(resultMsg)) {
				responseBean.setError(IntfError.EXCHANGEKEY_RESPONSE_NULL);
				return responseBean;
			}

            String result = null;
			try {
				// Unpacked with the fresh private key and no server key, since the server's public
				// key arrives in this reply.
				result = IntfTradeMsgPacker.unpack(resultMsg, keyPair.getPrivateKey(), null, super.getGm());
			} catch (Exception e) {
                responseBean.setError(IntfError.EXCHANGEKEY_UNPACK_FAIL);
                return responseBean;
			}
			IntfTradeMsg intfTradeMsgSend = IntfTradeMsgJson.toIntfTradeMsg(result);
            String errorCode = intfTradeMsgSend.getError().getCode();
			if (!IntfError.SUCCESS.getCode().equals(errorCode)) {
				responseBean.setError(errorCode, intfTradeMsgSend.getError().getDesc());
				return responseBean;
			}

			// 检查发送和接受的公钥一致
			if (!keyPairBase64.equals(intfTradeMsgSend.getParams().getString("clientPublicKey"))) {
                responseBean.setError(IntfError.EXCHANGEKEY_DIFFERENT);
                return responseBean;
			}

			String publicKeyBase64 = intfTradeMsgSend.getParams().getString("publicKey");
			Object publicKey;
			if ("1".equals(super.getGm())) {
				publicKey = BCECUtil.convertX509ToECPublicKey(Base64Utils.decodeBase64(publicKeyBase64));
			} else {
				publicKey = RSAUtils.publicKeyFromBase64String(publicKeyBase64);
			}

			// A null or non-numeric life makes Integer.valueOf in switchDate throw, which the
			// outer catch turns into EXCHANGEKEY_EXCEPTION.
			String life = intfTradeMsgSend.getParams().getString("life"); // 密钥过期时间，单位分钟

			Key rsaKey;
			if ("1".equals(super.getGm())) {
				rsaKey = new GMKey();
			} else {
				rsaKey = new RSAKey();
			}
			Date overDueTime = switchDate(life, today);
			rsaKey.setOverDueTime(overDueTime);
			rsaKey.setKeyPair(keyPair);
			// The server public key and the key object travel back in params so that saveKey can
			// join them.
			responseBean.getParams().setObject("publicKey", publicKey);
			responseBean.getParams().setObject("rsaKey", rsaKey);
			responseBean.setError(IntfError.SUCCESS);
		} catch (Exception e) {
			responseBean.setError(IntfError.EXCHANGEKEY_EXCEPTION);
			return responseBean;
		} finally {
		    pMsg.getQDMsg().getHead().setString("CERTID_DATASIGN", certId);
		}
		return responseBean;
	}

	/**
	 * 计算密钥超时时间
	 *
	 * @param pLife
	 * @param pTime
	 * @return
	 */
	public Date switchDate(String pLife, Date pTime) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(pTime);
		// Example: pTime 10:00 with pLife "30" gives 10:30; a negative value gives a time in the
		// past.
		calendar.add(Calendar.MINUTE, Integer.valueOf(pLife));
		return calendar.getTime();
	}

	/**
	 * 保存交换的密钥
	 *
	 * @param pCertId
	 * @param pResponseMsg
	 * @return
	 */
	public Map<String, Key> saveKey(String pCertId, IntfTradeMsg pResponseMsg) {
		// Expects params from a successful exchangeKeyPair; the object class follows the same GM
		// flag used when the key was built.
		Key rsaKey;
		if ("1".equals(super.getGm())) {
			rsaKey = (GMKey) pResponseMsg.getParams().getObject("rsaKey");
		} else {
			rsaKey = (RSAKey) pResponseMsg.getParams().getObject("rsaKey");
		}
		rsaKey.setPublicKey((PublicKey) pResponseMsg.getParams().getObject("publicKey"));
		CertManager.put(pCertId, rsaKey);
		// tryExchangeKeyPair ignores this returned map.
		return CertManager.getRsaKeyMap();
	}

}
