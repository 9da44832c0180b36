/*
 * Builds ISO 8583 request messages for card transactions and returns them Base64-encoded without
 * line wraps. requestPkg picks a builder by the order's operate type: consume, balance query,
 * revoke or refund. Each builder fills fields from the OrderInfo and its card info, and chooses a
 * magnetic-stripe layout (vector type "00") or an IC layout ("01"/"02"). It then saves the request
 * on the order, gets a MAC from the device block and puts it in field 64. IC data is parsed as TLV
 * to supply the card number, field 23, track 2 and field 55, and every other interface operation
 * returns null.
 */
package com.qd.qdcode.payment.cardChannel.posp;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.qd.qdcode.deivce.constants.DeviceTypes;
import com.qd.qdcode.deivce.factory.DeviceFactory;
import com.qd.qdcode.entity.OrderInfo;
import com.qd.qdcode.payment.cardChannel.ICardChannel;
import com.qd.qdcode.payment.cardChannel.pos8583.Pos8583;
import com.qd.qdcode.utils.DeviceUtil;
import com.qd.qdcode.utils.SecurityUtil;
import com.qd.qdcode.utils.StringUtil;
import com.qd.qdcode.utils.TLVParser;

public class CardChannelForPOSP implements ICardChannel {
	private static String TAG = "CardChannelForCUPA";
	/**
	 * Holds the MAC from the most recent build; each builder overwrites it, so one instance shared
	 * across threads would mix the values.
	 */
	private byte[] mac = null;

	/**
	 * Operate type 1 goes to consume, 2 to balance query, 4 to revoke and 5 to refund; any other
	 * type, or a null order, yields "". Every exception is printed and swallowed, including the
	 * RuntimeException from getICCardInfo, so a failed build also returns "" instead of
	 * propagating.
	 */
	@Override
	public String requestPkg(OrderInfo orderInfo) {
		String posRequestData = "";
		if (orderInfo != null) {
			try {
				switch (orderInfo.getOperateType()) {
				case 1:
					posRequestData = consume(orderInfo);
					break;
				case 2:
					posRequestData = balanceQuery(orderInfo);
					break;
				case 4:
					posRequestData = revoke(orderInfo);
					break;
				case 5:
					posRequestData = refund(orderInfo);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return posRequestData;
	}

	@Override
	public String responsePkg() {
		return null;
	}

	@Override
	public String singIn(OrderInfo info) throws Exception {
		return null;
	}

	/**
	 * The vector type must be non-null or equalsIgnoreCase throws. A value other than "00", "01"
	 * or "02" skips both branches, so only the MAC field is set on an otherwise empty 0200
	 * message.
	 */
	@Override
	public String balanceQuery(OrderInfo orderInfo) throws Exception {
		String payType = orderInfo.getCardInfo().getVectorType();
		Pos8583 pos8583 = new Pos8583("0200");
		if (payType.equalsIgnoreCase("00")) {
			pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
			pos8583.setField(3, "300000");
			pos8583.setField(11, orderInfo.getTn());
			pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
			pos8583.setField(25, "00");
			pos8583.setField(26, "12");
			pos8583.setField(35, orderInfo.getCardInfo().getTrack2Plain());
			// Field 36 is added only when plain track 3 is present; an empty track 3 leaves the
			// field out of the bitmap.
			if (!TextUtils.isEmpty(orderInfo.getCardInfo().getTrack3Plain())) {
				pos8583.setField(36, orderInfo.getCardInfo().getTrack3Plain());
			}
			pos8583.setField(41, orderInfo.getTerminalNo());
			pos8583.setField(42, orderInfo.getMerchantCode());
			pos8583.setField(49, "156");
			pos8583.setField(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));// pin数据
			pos8583.setField(53, "260000000000000");
			pos8583.setField(60, orderInfo.getBatchNo());
			// The bitmap bit for 64 is set before the MAC is computed, so the bytes the MAC covers
			// already announce field 64.
			pos8583.setBitmap(64, true);
		} else if (payType.equalsIgnoreCase("01") || payType.equalsIgnoreCase("02")) {
			pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
			pos8583.setField(3, "300000");
			pos8583.setField(11, orderInfo.getTn());
			pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
			pos8583.setField(25, "00");
			pos8583.setField(26, "06");
			pos8583.setField(35, orderInfo.getCardInfo().getTrack2Plain());
			pos8583.setField(41, orderInfo.getTerminalNo());
			pos8583.setField(42, orderInfo.getMerchantCode());
			pos8583.setField(49, "156");
			pos8583.setField(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));// pin数据
			pos8583.setField(53, "260000000000000");
			// getICCardInfo may overwrite field 2 with the number from tag 5A, and it adds fields
			// 23 and 55. It throws a RuntimeException when tag 5F34 or the field 55 data is
			// missing.
			pos8583 = getICCardInfo(pos8583, orderInfo, orderInfo.getCardInfo().getIcData());
			pos8583.setField(60, orderInfo.getBatchNo());
			pos8583.setBitmap(64, true);
		}

		// The request is stored on the order before field 64 is filled in; the MAC is then placed
		// in field 64 of the same pos8583 object.
		orderInfo.setPos8583req(pos8583);// 保存交易请求参数
		mac = SecurityUtil.hexDecode(calMAC(pos8583, orderInfo));
		pos8583.setField(64, mac);

		Log.d(TAG, "POSP余额查询请求的8583>>>>>>>>>>>>>>>>:" + pos8583.getBytes().length);
		return Base64.encodeToString(pos8583.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * The layout matches balanceQuery but adds the amount in field 4 and the device data in field
	 * 59. For IC cards, field 2 and the PIN in field 52 are optional.
	 */
	@Override
	public String consume(OrderInfo orderInfo) throws Exception {
		String payType = orderInfo.getCardInfo().getVectorType();
		Pos8583 pos8583 = new Pos8583("0200");
		if (payType.equalsIgnoreCase("00")) {
			pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
			pos8583.setField(3, "000000");

			pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
			pos8583.setField(11, orderInfo.getTn());
			pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
			pos8583.setField(25, "00");
			pos8583.setField(26, "12");
			pos8583.setField(35, orderInfo.getCardInfo().getTrack2Plain());
			if (!TextUtils.isEmpty(orderInfo.getCardInfo().getTrack3Plain())) {
				pos8583.setField(36, orderInfo.getCardInfo().getTrack3Plain());
			}
			pos8583.setField(41, orderInfo.getTerminalNo());
			pos8583.setField(42, orderInfo.getMerchantCode());
			pos8583.setField(49, "156");
			pos8583.setField(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));// pin数据
			pos8583.setField(53, "260000000000000");
			pos8583.setField(59, get59f(orderInfo));
			pos8583.setField(60, orderInfo.getBatchNo());
			pos8583.setBitmap(64, true);
		} else if (payType.equalsIgnoreCase("01") || payType.equalsIgnoreCase("02")) {
			if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo())) {
				pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
			}
			pos8583.setField(3, "000000");
			pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
			pos8583.setField(11, orderInfo.getTn());
			pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
			pos8583.setField(25, "00");
			pos8583.setField(26, "06");
			// LANDI M35/M36 devices send their plain track 2. Other devices take track 2 from IC
			// tag 57 through get35f, which throws when the IC data or tag 57 is missing.
			pos8583.setField(35, ((DeviceTypes.EQUI_LANDI_M35.equals(orderInfo.getDeviceType()) || DeviceTypes.EQUI_LANDI_M36.equals(orderInfo.getDeviceType())) ?
					orderInfo.getCardInfo().getTrack2Plain() : get35f(orderInfo.getCardInfo().getIcData() ) ));
			pos8583.setField(41, orderInfo.getTerminalNo());
			pos8583.setField(42, orderInfo.getMerchantCode());
			pos8583.setField(49, "156");
			// The PIN block is sent only when one was captured, so an IC consume without a PIN
			// omits field 52.
			if (!TextUtils.isEmpty(orderInfo.getCardInfo().getPinBlock()))
				pos8583.setField(52, SecurityUtil.hexDecode(orderInfo.getCardInfo().getPinBlock()));// pin数据
			pos8583.setField(53, "260000000000000");
			// This runs after field 2 is set, so a usable tag 5A (more than 12 characters)
			// replaces the card number taken from the card info.
			pos8583 = getICCardInfo(pos8583, orderInfo, orderInfo.getCardInfo().getIcData());
			pos8583.setField(59,get59f(orderInfo));
			pos8583.setField(60, orderInfo.getBatchNo());
			pos8583.setBitmap(64, true);
		}
		orderInfo.setPos8583req(pos8583);// 保存交易请求参数
		mac = SecurityUtil.hexDecode(calMAC(pos8583, orderInfo));
		pos8583.setField(64, mac);

		Log.d(TAG, "POSP消费请求的8583>>>>>>>>>>>>>>>>:" + pos8583.getBytes().length);
		return Base64.encodeToString(pos8583.getBytes(), Base64.NO_WRAP);
	}

	@Override
	public String downloadMK(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String posParamsTransfer(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String posParamsTransferFinish(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String posRfParamsTransfer(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String posRfParamsTransferFinish(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String posStateUpload(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String preAuthReverse(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String preAuthorize(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String preAuthorizeCancelReverse(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String preAuthorizeFinish(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String preAuthorizeFinishCancelReverse(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String preAuthorizeFinishReverse(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String preAuthorizeFinishRevoke(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String preAuthorizeRevoke(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String reverseOfConsume(OrderInfo info) throws Exception {
		return null;
	}

	@Override
	public String reverseOfRevoke(OrderInfo info) throws Exception {
		return null;
	}

	/**
	 * A revoke carries the original batch and trace number in field 61 and the reference number in
	 * field 37. It sends no PIN. The IC branch also sends no field 55.
	 */
	@Override
	public String revoke(OrderInfo orderInfo) throws Exception {
		String payType = orderInfo.getCardInfo().getVectorType();
		Pos8583 pos8583 = new Pos8583("0200");
		if (payType.equalsIgnoreCase("00")) {
			pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
			pos8583.setField(3, "200000");
			pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
			pos8583.setField(11, orderInfo.getTn());
			pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
			pos8583.setField(25, "00");
			String track2Cipher;
			// A trailing "F" pad is removed from the upper-cased track 2 cipher, for example
			// "1234F" becomes "1234".
			if(orderInfo.getCardInfo().getTrack2Cipher().toUpperCase().endsWith("F")){
				track2Cipher = orderInfo.getCardInfo().getTrack2Cipher().toUpperCase();
				track2Cipher = track2Cipher.substring(0, track2Cipher.length() - 1);
			}else {
				track2Cipher = orderInfo.getCardInfo().getTrack2Cipher().toUpperCase();
			}
			pos8583.setField(35, track2Cipher.toUpperCase());
			// The track 3 cipher is upper-cased before the empty check, so it must be non-null; an
			// empty value leaves field 36 out.
			String track3Cipher = orderInfo.getCardInfo().getTrack3Cipher().toUpperCase();
			if (!TextUtils.isEmpty(track3Cipher)) {
				pos8583.setField(36, track3Cipher);
			}
			pos8583.setField(37, orderInfo.getReferNo());
			pos8583.setField(41, orderInfo.getTerminalNo());
			pos8583.setField(42, orderInfo.getMerchantCode());
			pos8583.setField(49, "156");
			pos8583.setField(53, "260000000000000");
			pos8583.setField(60, orderInfo.getBatchNo());
			pos8583.setField(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn());
			pos8583.setBitmap(64, true);
		} else if (payType.equalsIgnoreCase("01") || payType.equalsIgnoreCase("02")) {

			// Track 2 comes from tag 57 with its first two characters and any trailing "F"
			// removed. Missing IC data or a missing tag 57 aborts the revoke with an exception.
			String track2Data = "";
			TLVParser tlvParser;
			if (orderInfo.getCardInfo().getIcData() == null) {
				throw new Exception("iCDate Miss");
			} else {
				tlvParser = new TLVParser();
				tlvParser = tlvParser.parserTLV(orderInfo.getCardInfo().getIcData());
				if (tlvParser != null) {
					String Tag57 = tlvParser.getTag("57");
					if (Tag57 != null && Tag57.length() > 2) {
						track2Data = Tag57.substring(2);
						if (track2Data.endsWith("F")) {
							track2Data = track2Data.substring(0, track2Data.length() - 1);
						}
					} else {
						throw new Exception("Tag_57 Miss");
					}
				}
			}

			pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
			pos8583.setField(3, "200000");
			pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
			pos8583.setField(11, orderInfo.getTn());
			pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
			// Field 23 is "00" plus the last two characters of tag 5F34's value after its first
			// two characters are dropped, for example "0101" gives "01" and then "0001". If the
			// parser returns null, fields 23 and 35 are not filled from IC data, and field 35 gets
			// "".
			if (tlvParser != null) {
				String Tag5f34 = tlvParser.getTag("5F34");
				String fn23;
				if (Tag5f34 != null && Tag5f34.length() > 2){
					String substring = Tag5f34.substring(2);
					if (substring.endsWith("F")) {
						substring = substring.substring(0, substring.length() - 1);
					}
					fn23 = "00" + substring.substring(substring.length()-2);
					pos8583.setField(23, fn23);
				} else {
					throw new Exception("Tag_5f34 Miss");
				}
			}
			pos8583.setField(25, "00");
			pos8583.setField(35, track2Data);
			pos8583.setField(37, orderInfo.getReferNo());
			pos8583.setField(41, orderInfo.getTerminalNo());
			pos8583.setField(42, orderInfo.getMerchantCode());
			pos8583.setField(49, "156");
			pos8583.setField(53, "260000000000000");
			pos8583.setField(60, orderInfo.getBatchNo());
			pos8583.setField(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn());
			pos8583.setBitmap(64, true);
		}
		orderInfo.setPos8583req(pos8583);// 保存交易请求参数
		mac = SecurityUtil.hexDecode(calMAC(pos8583, orderInfo));
		pos8583.setField(64, mac);

		Log.d(TAG, "POSP撤销请求的8583>>>>>>>>>>>>>>>>:" + pos8583.getBytes().length);
		return Base64.encodeToString(pos8583.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Refund builds a 0220 message regardless of vector type, and it sends no track or PIN data.
	 */
	@Override
	public String refund(OrderInfo orderInfo) throws Exception {
		Pos8583 pos8583 = new Pos8583("0220");
		pos8583.setField(2, orderInfo.getCardInfo().getCardNo());
		pos8583.setField(3, "200000");
		pos8583.setField(4, StringUtil.getLeftZeroNumString(orderInfo.getTransAmount(), 12));
		pos8583.setField(11, orderInfo.getTn());
		pos8583.setField(22, DeviceUtil.getFN22Data(orderInfo));
		pos8583.setField(25, "00");
		pos8583.setField(26, "06");
		pos8583.setField(37, orderInfo.getReferNo());
		pos8583.setField(41, orderInfo.getTerminalNo());
		pos8583.setField(42, orderInfo.getMerchantCode());
		pos8583.setField(49, "156");
		// Field 60 wraps the current batch number between the fixed prefix "25" and the fixed
		// suffix "00050".
		pos8583.setField(60, "25" + orderInfo.getBatchNo() + "00050");
		// Field 61 joins the original batch number, the original trace number and the transaction
		// date in that order, with no separators.
		pos8583.setField(61, orderInfo.getOriginalBatchNo() + orderInfo.getOriginalTn() + orderInfo.getTransDate());
		pos8583.setField(63, "001");
		pos8583.setBitmap(64, true);
		orderInfo.setPos8583req(pos8583);// 保存交易请求参数
		mac = SecurityUtil.hexDecode(calMAC(pos8583, orderInfo));
		pos8583.setField(64, mac);
		
		Log.d(TAG, "POSP退货请求的8583>>>>>>>>>>>>>>>>:" + pos8583.getBytes().length);
		return Base64.encodeToString(pos8583.getBytes(), Base64.NO_WRAP);
	}

	@Override
	public String batchSettlement(OrderInfo info) throws Exception {
		return null;
	}

	/**
	 * macInput is only used for its logged length. The MAC itself comes from the device block,
	 * which receives the whole message and the order's pay channel.
	 */
	@Override
	public String calMAC(Pos8583 msg, OrderInfo orderInfo) {
		String macInput = SecurityUtil.hexEncode(msg.getBytes());
		Log.d(TAG, "mac输入" + macInput.length());

		String result = DeviceFactory.getInstance().getDeviceBlock().calMac(msg,orderInfo.getPayChannel());
		return result;
	}
	
	/**
	 * Returns msg unchanged when there is no IC data. Any failure while filling fields is logged
	 * and rethrown as a RuntimeException, which requestPkg then swallows.
	 */
	private static Pos8583 getICCardInfo(Pos8583 msg, OrderInfo orderInfo, String icData) {
		if (icData == null) {
			return msg;
		}
		TLVParser tlvParser = new TLVParser();
		tlvParser = tlvParser.parserTLV(icData);
		try {
			if (tlvParser != null) {
				String Tag5A = tlvParser.getTag("5A");
				// The card number from tag 5A is used only when the tag string is longer than 12
				// characters. Its first two characters and any trailing "F" pad are removed before
				// it goes into field 2.
				if (Tag5A != null && Tag5A.length() > 12) {
					String substring = Tag5A.substring(2);
					if (substring.endsWith("F")) {
						substring = substring.substring(0, substring.length() - 1);
					}
					msg.setField(2, substring);
				}
			}
			if (DeviceTypes.EQUI_LANDI_M35.equals(orderInfo.getDeviceType()) || DeviceTypes.EQUI_LANDI_M36.equals(orderInfo.getDeviceType())) {
				// For these device types field 23 is "0" followed by the card sequence number the
				// reader reports; their IC data carries no tag 5F34.
				if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardSerialNumber())) {
					msg.setField(23, "0" + orderInfo.getCardInfo().getCardSerialNumber());
				}
			} else {
				// For the other device types, tag 5F34 is required. Its last two value characters
				// are prefixed with "00", so a value of "02" becomes "0002".
				if (tlvParser != null) {
					String Tag5f34 = tlvParser.getTag("5F34");
					String fn23;
					if (Tag5f34 != null && Tag5f34.length() > 2){
						String substring = Tag5f34.substring(2);
						if (substring.endsWith("F")) {
							substring = substring.substring(0, substring.length() - 1);
						}
						fn23 = "00" + substring.substring(substring.length()-2);
						msg.setField(23, fn23);
					} else {
						throw new Exception("Tag_5f34 Miss");
					}
				}
			}
			if (tlvParser != null) {
				// Field 55 is rebuilt from the tags listed in TLVParser.POSP_BuildTags; a null
				// result is treated as missing data.
				String tag55 = tlvParser.makeTag55(TLVParser.POSP_BuildTags);
				if (tag55 != null) {
					msg.setField(55, tag55);
				} else {
					throw new Exception("Tag_55 Miss");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "解析IC卡数据错误： " + e.getMessage());
			throw new RuntimeException(e);
		}
		return msg;
	}

	/**
	 * Builds field 59 as the hex string "A2", a one-byte total length, and then tag-length-value
	 * subfields 04 to 08, each value hex-encoded as ASCII. The subfields are the terminal serial
	 * type, the device serial number, the last six card digits, the hardware serial and the
	 * version code.
	 */
	String get59f(OrderInfo orderInfo){
		String info59Data = "";
		JSONObject jsonObject = null;
		String instructions = "";
		if (!TextUtils.isEmpty(instructions)){
			jsonObject = JSONObject.parseObject(instructions);
		}

		String HARDWARE_SERIAL_NUMBER = "00000000";
		String VERSION_CODE = "00000000";

		if (jsonObject != null) {
			HARDWARE_SERIAL_NUMBER = jsonObject.getString("HARDWARE_SERIAL_NUMBER");
			HARDWARE_SERIAL_NUMBER = SecurityUtil.hexToAscii(HARDWARE_SERIAL_NUMBER);

			VERSION_CODE = jsonObject.getString("VERSION_CODE");
		}

		// LANDI A8 and P30 devices report serial type "04"; every other device type reports "03".
		String POSTType = "03";// 设备号类型
		if (DeviceTypes.EQUI_LANDI_A8.equalsIgnoreCase(orderInfo.getDeviceType())||DeviceTypes.EQUI_P30.equalsIgnoreCase(orderInfo.getDeviceType())){
			POSTType = "04";
		}

		String getTerminalSerialType = POSTType;// 设备号类型
		String getTerminalSerialNo = orderInfo.getDeviceSn();// 设备号
		String tempStr = "";
		int v59flen = 0;
		if (!TextUtils.isEmpty(getTerminalSerialType)) {
			// Subfield 04 has a fixed length of 02 and a two-character value, so it adds 4 bytes
			// (tag, length and value) to v59flen.
			tempStr += "0402" + SecurityUtil.asciiToHex(getTerminalSerialType);
			v59flen += 4;
		}
		if (!TextUtils.isEmpty(getTerminalSerialNo)) {
			// Only the last two hex characters of the encoded length are kept, so each subfield
			// length must fit in one byte.
			String aslen = SecurityUtil.hexEncode(SecurityUtil.int2Bytes(getTerminalSerialNo.length()));
			if (aslen.length() > 2 ){
				int length = aslen.length();
				aslen = aslen.substring(length - 2,length);
			}
			tempStr += "05" + aslen + SecurityUtil.asciiToHex(getTerminalSerialNo);
			// Each subfield adds its value length plus 2 bytes for the tag and the length. An
			// 8-character serial adds 10.
			v59flen += (getTerminalSerialNo.length() + 2);
		}
		if (!TextUtils.isEmpty(orderInfo.getCardInfo().getCardNo())) {
			String cardBin = orderInfo.getCardInfo().getCardNo();
			// The last six characters of the card number are taken, so a card number shorter than
			// six characters throws StringIndexOutOfBoundsException.
			cardBin = cardBin.substring(cardBin.length() - 6, cardBin.length());
			String aslen = SecurityUtil.hexEncode(SecurityUtil.int2Bytes(cardBin.length()));
			if (aslen.length() > 2 ){
				int length = aslen.length();
				aslen = aslen.substring(length - 2,length);
			}
			tempStr += "06" + aslen + SecurityUtil.asciiToHex(cardBin);
			v59flen += (cardBin.length() + 2);
		}
		if (!TextUtils.isEmpty(HARDWARE_SERIAL_NUMBER)) {
			String aslen = SecurityUtil.hexEncode(SecurityUtil.int2Bytes(HARDWARE_SERIAL_NUMBER.length()));
			if (aslen.length() > 2 ){
				int length = aslen.length();
				aslen = aslen.substring(length - 2,length);
			}
			tempStr += "07" + aslen + SecurityUtil.asciiToHex(HARDWARE_SERIAL_NUMBER);
			v59flen += (HARDWARE_SERIAL_NUMBER.length() + 2);
		}
		if (!TextUtils.isEmpty(VERSION_CODE)) {
			String aslen = SecurityUtil.hexEncode(SecurityUtil.int2Bytes(VERSION_CODE.length()));
			if (aslen.length() > 2 ){
				int length = aslen.length();
				aslen = aslen.substring(length - 2,length);
			}
			tempStr += "08" + aslen + SecurityUtil.asciiToHex(VERSION_CODE);
			v59flen += (VERSION_CODE.length() + 2);
		}

		if (tempStr != null) {
			String aslen = SecurityUtil.hexEncode(SecurityUtil.int2Bytes(v59flen));
			if (aslen.length() > 2 ){
				int length = aslen.length();
				aslen = aslen.substring(length - 2,length);
			}
			// Example: type 4 bytes, an 8-character serial 10 bytes, card digits 8 bytes, and
			// hardware and version at their eight-character defaults 10 bytes each give v59flen
			// 42. The total length byte then ends "2A".
			info59Data += "A2" + aslen + tempStr;
		}
		return info59Data;
	}

	/**
	 * Track 2 comes from tag 57 with its first two characters and any trailing "F" pad removed.
	 * Null IC data or a missing tag 57 throws. If the parser returns null, the method returns "".
	 */
	String get35f(String icData) throws Exception{
		String track2Data = "";
		if (icData == null) {
			throw new Exception("iCDate Miss");
		} else {
			TLVParser tlvParser = new TLVParser();
			tlvParser = tlvParser.parserTLV(icData);
			if (tlvParser != null) {
				String Tag57 = tlvParser.getTag("57");
				if (Tag57 != null && Tag57.length() > 2) {
					track2Data = Tag57.substring(2);
					if (track2Data.endsWith("F")) {
						track2Data = track2Data.substring(0, track2Data.length() - 1);
					}
				} else {
					throw new Exception("Tag_57 Miss");
				}
			}
		}
		return track2Data;
	}
}
