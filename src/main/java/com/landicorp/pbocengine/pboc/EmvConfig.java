/*
 * Builds, once per process, the fixed terminal data and the terminal configuration used for EMV
 * processing, and hands them out through two static getters. init must run before the getters,
 * because until then both return null. The isInited flag makes any later init call return at once,
 * so the objects are not rebuilt once created.
 */
package com.landicorp.pbocengine.pboc;

import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.io.UnsupportedEncodingException;

public class EmvConfig {
	private static boolean isInited = false;
	private static TerminalFixData fixData;
	private static TerminalConfiguration termConfig;
	public static void init(){
		if(isInited){
			return;
		}
		// BytesUtil turns each hex string into raw bytes, so "0156" becomes the two bytes 0x01
		// 0x56.
		fixData = new TerminalFixData();
		fixData.setAquirerID(BytesUtil.hexString2Bytes("012345678900"));
		fixData.setCountryCode(BytesUtil.hexString2Bytes("0156"));
		fixData.setTransactionCurrency(BytesUtil.hexString2Bytes("0156"));
		fixData.setMerchantCategoryCode(BytesUtil.hexString2Bytes("5311"));
		fixData.setReferenceCurrency(BytesUtil.hexString2Bytes("0156"));
		fixData.setReferenceCurrencyExp((byte)0x02);
		
		termConfig = new TerminalConfiguration();
		termConfig.setTmType((byte)0x22);
		termConfig.setTmCap(BytesUtil.hexString2Bytes("E0F0C8"));
		// Java zero-fills new arrays, so cap[1], which is never assigned, stays 0x00.
		byte[] cap = new byte[5];
		cap[0] =  0x6F;
		cap[2] =  (byte)0xF0;
		cap[3] =  (byte)0xF0;
		cap[4] =  0x01;
		termConfig.setTmCapAd(cap);
		termConfig.setSupPSESelect((byte)1);
		termConfig.setSupAppConfirm((byte)1);
		termConfig.setSupAppDispOrder((byte)1);
		termConfig.setSupMulLang((byte)0);
		termConfig.setSupIssCertCheck((byte)1);
		termConfig.setSupDDOLFlag((byte)1);
		termConfig.setSupBypassPIN((byte)1);
		termConfig.setSupFlrLmtCheck((byte)1);
		termConfig.setSupRndOnlineSlt((byte)1);
		termConfig.setSupVeloCheck((byte)1);
		termConfig.setSupTransLog((byte)1);
		termConfig.setTmRmCheckFlag((byte)1);
		termConfig.setSupTmActionCode((byte)1);
		termConfig.setSupForceOnline((byte)1);
		termConfig.setSupForceAccept((byte)1);
		termConfig.setSupAdvice((byte)1);
		termConfig.setSupIssCertCheck((byte)1);
		termConfig.setSupCardVoiceRef((byte)1);
		termConfig.setSupBatchCollect((byte)1);
		termConfig.setSupOnlineCollect((byte)0);
		termConfig.setSupTDOLFlag((byte)1);
		try {
			// If the GBK encoding is unavailable, the exception is swallowed, the POS entry mode
			// stays unset, and init still marks itself done.
			termConfig.setPOSEntryMode("025".getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
		}
		isInited = true;
	}
	public static TerminalFixData getTerminalFixData(){
		return fixData;
	}
	public static TerminalConfiguration getTerminalConfig(){
		return termConfig;
	}
}
