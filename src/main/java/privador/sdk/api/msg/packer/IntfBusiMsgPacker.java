/*
 * Packs an IntfBusiMsg into its wire string and unpacks a received one. pack signs, takes the body
 * under the SPEC key as UTF-8 JSON, optionally gzips it, optionally encrypts it under a random key
 * wrapped with the peer public key, then replaces the body with the Base64 of the result; each
 * step records itself in the head through SIGNATURE, DATASIGN, DATACOMPRESS and RANDKEY. unpack
 * reads those head fields to undo the steps in reverse: decrypt, uncompress, verify. A head GM
 * value of "1" selects SM2 and SM4; anything else selects RSA, SHA1withRSA and Triple DES.
 */
package privador.sdk.api.msg.packer;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import privador.sdk.api.codec.Base64Utils;
import privador.sdk.api.compress.GZipUtils;
import privador.sdk.api.error.IntfError;
import privador.sdk.api.lang.StringUtils;
import privador.sdk.api.msg.IntfBusiMsg;
import privador.sdk.api.msg.QDMsgMapObject;
import privador.sdk.api.security.RSAUtils;
import privador.sdk.api.security.SM2Util;
import privador.sdk.api.security.SM4Util;
import privador.sdk.api.security.SignUtils;
import privador.sdk.api.security.TripleDESUtils;

public class IntfBusiMsgPacker {

	/**
	 * Stateless type token shared by all calls, so verify gets the body back as a Map<String,
	 * Object>.
	 */
	private static TypeReference<Map<String, Object>> ref = new TypeReference<Map<String, Object>>() {};	  

	/**
	 * Serializes the whole message and keeps only the object under SPEC, so the bytes hold the
	 * body without the head; a missing body or any error returns null.
	 */
	private static byte[] getPlanData(IntfBusiMsg msg) {
		try {
			JSONObject jmsg = JSONObject.parseObject(msg.toString());
			jmsg = jmsg.getJSONObject(msg.getQDMsg().getHead().getString("SPEC"));
			return jmsg.toJSONString().getBytes("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
	
	public static boolean sign(IntfBusiMsg msg, PrivateKey oPrivatekey) 
	{
		String needSignStr = msg.signData();
		QDMsgMapObject objHead = msg.getQDMsg().getHead();
		// GM must already be in the head before signing; with "1" the private key must be a
		// BCECPrivateKey, otherwise the cast throws and false is returned.
		boolean isGM = "1".equals(objHead.getString("GM"));
		try
		{
			String strSignBase64 = null;
			if (isGM) {
				byte[] strSign = SM2Util.sign((BCECPrivateKey)oPrivatekey,needSignStr.getBytes("UTF-8"));
				strSignBase64 = Base64Utils.encodeBase64String(strSign);
				if (null != strSignBase64)
				{
					Log.d("签名 " , strSignBase64);
					objHead.setString("SIGNATURE", strSignBase64);
					objHead.setString("DATASIGN", "SM2");
					return true;
				}
			} else {
				byte[] strSign = SignUtils.signSHA1RSA(oPrivatekey,needSignStr.getBytes("UTF-8"));
			    strSignBase64 = Base64Utils.encodeBase64String(strSign);
				if (null != strSignBase64)
				{
					Log.d("签名 " , strSignBase64);
					objHead.setString("SIGNATURE", strSignBase64);
					objHead.setString("DATASIGN", "SHA1WithRSA");
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Log.e( "签名异常" , e.getMessage());
		}
		
		// Reached on any exception; pack turns false into a thrown exception.
		return false;
	}
	
	/**
	 * body is the head JSON, not the message body: SPEC, GM and SIGNATURE come from it. data is
	 * the recovered plain body; its <SPEC>Params entry is removed and passed separately to
	 * buildString, e.g. SPEC "IntfBusi" splits out "IntfBusiParams". Any parse, cast or crypto
	 * error returns false.
	 */
	public static boolean verify(String body, byte[] data, PublicKey pub) {
		try {
			JSONObject objBody = JSONObject.parseObject(body);
			String spec = objBody.getString("SPEC");
			boolean isGM = "1".equals(objBody.getString("GM"));
			
			Map<String, Object> mapJson = JSON.parseObject(new String(data, "UTF-8"), ref);
			String needSignStr = IntfBusiMsg.buildString(mapJson, (Map)mapJson.remove(spec + "Params"));
			
			if (isGM) {
				return SM2Util.verify((BCECPublicKey)pub, 
										needSignStr.getBytes("UTF-8"), 
										Base64Utils.decodeBase64(objBody.getString("SIGNATURE")));
			} else {
				return SignUtils.verifySHA1RSA(pub, 
							needSignStr.getBytes("UTF-8"),
							Base64Utils.decodeBase64(objBody.getString("SIGNATURE")));
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The GZIP marker is set only after compression succeeds; on failure the original bytes return
	 * unmarked, so unpack will not try to uncompress them.
	 */
	private static byte[] compressData(IntfBusiMsg msg, byte[] origData) throws Exception {
		try {
			byte[] ret = GZipUtils.compress(origData);
			
			QDMsgMapObject objHead = msg.getQDMsg().getHead();
			objHead.setString("DATACOMPRESS", "GZIP");
			
			return ret;
		} catch (Throwable e) {
			return origData;
		}
	}
	
	/**
	 * A random 16-character key for SM4, or a 24-character key for Triple DES, taken as UTF-8
	 * bytes, encrypts the data; that key is wrapped with the public key, whose type must match the
	 * GM choice, and stored as Base64 in RANDKEY. Failures are rethrown, so pack aborts.
	 */
	public static byte[] encryptData(IntfBusiMsg msg, byte[] origData, PublicKey publicKey) throws Exception {
		Log.d("报文头：{}", JSONObject.toJSONString(msg.getQDMsg().getHead()));
		try {
			boolean isGM = "1".equals(msg.getQDMsg().getHead().getString("GM"));
			byte[] keyBytes;
			byte[] encryptedData;

			if(isGM) {
				keyBytes = StringUtils.randomNumberString(16).getBytes("UTF-8");
				encryptedData = SM4Util.encrypt_Ecb_Padding(keyBytes, origData);
			} else {
				keyBytes = StringUtils.randomNumberString(24).getBytes("UTF-8");
				encryptedData = TripleDESUtils.encryptBytes(keyBytes, origData);
			}
			
			String randomKeyStr = Base64Utils.encodeBase64String(isGM ? 
				 SM2Util.encrypt((BCECPublicKey)publicKey, keyBytes): 		//SM2公钥加密
				 RSAUtils.Encrypt((RSAPublicKey)publicKey, keyBytes));	//RSA公钥加密
									
			QDMsgMapObject objHead = msg.getQDMsg().getHead();
			objHead.setString("RANDKEY", randomKeyStr);
			if(isGM){
				objHead.setString("RANDKEYENC","");
				objHead.setString("DATAENC", "");
			} else {
				objHead.setString("RANDKEYENC", "");
				objHead.setString("DATAENC", "");
			}
			return encryptedData;
		} catch (Throwable e) {
			Log.e("加密失败", e.getMessage());
			throw new Exception(e);
		}
	}

	public static String pack(IntfBusiMsg msg, PrivateKey oPrivatekey, PublicKey publicKey) throws Exception {
		return pack(msg, oPrivatekey, publicKey, true, true, true);
	}
	
	/**
	 * Order matters: sign writes SIGNATURE first, compression works on the plain body and
	 * encryption on the compressed bytes; unpack reverses this and verifies only on the fully
	 * recovered body.
	 */
	public static String pack(IntfBusiMsg msg, PrivateKey oPrivatekey, PublicKey publicKey, boolean sign, boolean compressn, boolean encrypt) throws Exception {
		if (sign && !sign(msg, oPrivatekey)) throw new Exception("签名失败");
		
		byte[] bytes = getPlanData(msg);
		
		if (compressn) {
			bytes = compressData(msg, bytes);
		}
		
		if (encrypt) {
			bytes = encryptData(msg, bytes, publicKey);
		}
		
		// The message is serialized again only now, so the head includes every field set by the
		// steps above; the body key is then overwritten with the Base64 string.
		JSONObject jmsg = JSONObject.parseObject(msg.toString());
		jmsg.put(msg.getQDMsg().getHead().getString("SPEC"), Base64Utils.encodeBase64String(bytes));
		
		return jmsg.toJSONString();
	}
	
	
	/**
	 * Handles only the RSA and Triple DES path; any failure returns null, which unpack treats as
	 * rejection.
	 */
	public static byte[] decryptData(byte[] quickpayData, byte[] randKey, PrivateKey pairpri) throws Exception {
		byte[] ret = quickpayData;
		try {
			byte[] realKey = RSAUtils.Decrypt((RSAPrivateKey)pairpri, randKey);
			ret = TripleDESUtils.decryptBytes(realKey, ret);
		} catch (Exception e) {
			//解密失败
			ret = null;
		}
		return ret;
	}

	
	private static byte[] uncompressData(byte[] quickpayData) throws Exception {
		byte[] ret = quickpayData;
		try {
			ret = GZipUtils.uncompress(ret);
		} catch (Exception e) {
			//解压失败，可能是未压缩
		}
		return ret;
	}
	
		
	public static String unpack(String jData, PrivateKey pairpri, PublicKey publicKey) throws Exception {
		JSONObject objAll = JSONObject.parseObject(jData);
		JSONObject objHead = objAll.getJSONObject("QDMSG");
		boolean isGM = "1".equals(objHead.getString("GM"));
		
		byte[] retData = null;
		
		String strSpec = objHead.getString("SPEC");
		String strBizData = objAll.getString(strSpec);
		String strRandomKeyBase64 = objHead.getString("RANDKEY");
		// An absent or empty RANDKEY means the sender did not encrypt, so the body is only
		// Base64-decoded.
		if (strRandomKeyBase64 != null && !"".equals(strRandomKeyBase64)) {
			byte[] randomKey = Base64Utils.decodeBase64(strRandomKeyBase64);
			byte[] bizData = Base64Utils.decodeBase64(strBizData);
			
			if (isGM) {
				retData = decryptGmData(bizData, randomKey, pairpri);
			} else {
				retData = decryptData(bizData, randomKey, pairpri);
			}
		} else {
			retData = Base64Utils.decodeBase64(strBizData);
		}
		
		if (retData == null) return null;
		
		String compress = objHead.getString("DATACOMPRESS");
		// Any non-empty DATACOMPRESS value triggers gunzip, not only GZIP.
		if (compress != null && !"".equals(compress)) {
			retData = uncompressData(retData);
		}
		
		if (retData == null) return null;
		String signature = objHead.getString("SIGNATURE");
		if (signature != null && !"".equals(signature)) {
			if (!verify(objHead.toJSONString(), retData, publicKey))
				return null;
		} else if (publicKey != null && IntfError.SUCCESS.getCode().equals(objHead.getString("CODE"))) {
			// 持有服务端公钥时成功报文须带签名；不带签名的只能是错误应答（如秘钥过期）
			return null;
		}
		
		// The recovered bytes must be UTF-8 JSON; a parse error propagates to the caller instead
		// of returning null.
		objAll.put(strSpec, JSONObject.parseObject(new String(retData, "UTF-8")));
		return objAll.toJSONString();
	}

	/**
	 * SM2 and SM4 counterpart of decryptData; errors are logged and yield null.
	 */
	public static byte[] decryptGmData(byte[] data, byte[] randKey, PrivateKey pairPri) {
		byte[] retData = null;
		try {
			byte[] afterDecry = SM2Util.decrypt((BCECPrivateKey)pairPri, randKey);
			retData = SM4Util.decrypt_Ecb_Padding(afterDecry, data);
		} catch (Exception e) {
			Log.e("解密失败", e.getMessage());
		}
		return retData;
	}
}
