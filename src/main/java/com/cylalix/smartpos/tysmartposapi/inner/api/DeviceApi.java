/*
 * Drives a card-reader and PIN-pad device by building CommandApdu objects from PrivateCmd class
 * and instruction bytes, P1/P2 selectors, and a data field or expected length. Every command
 * passes through cmdResponse into transceive on the single PosServiceSupport. The reply ends in a
 * two-byte status word and is returned raw, compared with 90 00, reduced to a status code, or
 * wrapped in a CommandResponseData with a hex payload. The constructor first loads the
 * sub-application configuration into static CommonSubAppConfigParams, which card reading and track
 * encryption later read. MAC helpers chain encryptData round trips, and long payloads go out in
 * numbered chunks.
 */
package com.cylalix.smartpos.tysmartposapi.inner.api;

import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.ccid.model.CommandApdu;
import com.cylalix.smartpos.tysmartposapi.ccid.model.ResponseApdu;
import com.cylalix.smartpos.tysmartposapi.ccid.port.CommonSubAppConfigParams;
import com.cylalix.smartpos.tysmartposapi.ccid.port.PrivateCmd;
import com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.utils.CertificateUtils;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/***
 * 外设接口
 */
public class DeviceApi {

	/***
	 * 返回成功数据
	 */
	private static final byte[] RESPONSE_SUCCESS = {(byte) 0x90, 0x00};

	private static final String TAG = "DeviceApi";

	/**
	 * Chunk size for sendSubpackageData: payloads of up to 1024 bytes go out in one command, and
	 * longer ones go in 1024-byte pieces followed by a remainder command.
	 */
	private static final int MAX_DATA_LENGTH = 1024;

	/**
	 * Chunk size for sendCertificateSubpackageData; certificate payloads over 256 bytes are split
	 * into 256-byte pieces numbered in P2.
	 */
	private static final int CERTIFICATE_MAX_DATA_LENGTH = 256;

	/**
	 * Status code written locally when an input check fails, so the caller gets a
	 * CommandResponseData or CardInfo without any command having been sent.
	 */
	private static final int INVALID_ARGUMENT = -22;

	/**
	 * The single transport. Every command, including the hand-built key-update frames, reaches the
	 * device through its transceive, and cancel is forwarded to it as well.
	 */
	private final PosServiceSupport mPosServiceSupport;

	public static final String DEFAULT_SUBAPP_ID = "A000000000";

	/**
	 * Static, so it is shared by every DeviceApi instance. It stays null until startSubApplication
	 * gets a 90 00 reply, and then it holds the AID string that was sent.
	 */
	public static String CURRENT_SUBAPP_ID;

	/**
	 * The field is assigned before getCommonSubAppConfigParam runs because that call already sends
	 * a command through it. Constructing an instance therefore costs one device round trip, and a
	 * failed reply leaves the static configuration as it was.
	 */
	public DeviceApi(final PosServiceSupport deviceServicesSupport) {
		this.mPosServiceSupport = deviceServicesSupport;
		getCommonSubAppConfigParam();
	}

	/**
	 * 发送数据
	 *
	 * @param commandApduData CommandApdu 对应的byte数组
	 * @return ResponseApdu 对应的byte数组
	 */
	public byte[] transceive(final byte[] commandApduData) {
		TYLog.i(TAG, "--->>> call transceive");
		// Raw pass-through: the caller supplies complete APDU bytes and gets back the reply bytes,
		// which the other methods here treat as payload followed by a two-byte status word.
		return mPosServiceSupport.transceive(commandApduData);
	}

	/**
	 * 发送数据并解析返回结果
	 *
	 * @param cmd 指令数据
	 * @return 解析后的返回结果
	 */
	public CommandResponseData transmit(byte[] cmd) {
		TYLog.i(TAG, "--->>> call transmit");
		// Same as transceive, but getCommandResponseData splits the reply into a status code and,
		// on success, a hex payload.
		return getCommandResponseData(transceive(cmd));
	}

	/**
	 * 取消当前操作
	 */
	public void cancel() {
		mPosServiceSupport.cancel();
	}

	/**
	 * 获取防拆状态
	 *
	 * @return 防拆状态，失败返回-1
	 */
	public byte getTamperStatus() {
		// Expects one data byte; P1 and P2 are zero and the expected length is 1.
		byte[] data = cmdResponse(new CommandApdu(PrivateCmd.TamperStatus.getCls(), PrivateCmd.TamperStatus.getIns(), (byte) 0x00, (byte) 0x00, 1));
		if (data == null || data.length == 0) {
			TYLog.d(TAG, "getTamperStatus:response null");
			return -1;
		}
		if (data.length < 3) {
			TYLog.d(TAG, "getTamperStatus:length error");
			return -1;
		}
		// The tamper byte is taken three from the end, just before the status word, so a reply 01
		// 90 00 yields 0x01; a reply shorter than three bytes returns -1 instead.
		return data[data.length - 3];
	}

	/***
	 * 磁条卡读卡
	 * @param cmdSearchCard 按位表示
	 * @param mode 超时时间
	 * @return 是否成功
	 */
	public boolean readCard(byte cmdSearchCard, int mode) {
		TYLog.i(TAG, "call readCard ");
		// P2 carries the card-type bit mask and the data field is the two-byte value from
		// timeout2HexByte, so mode is sent as a timeout here.
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdSearchCard.getCls(), PrivateCmd.CmdSearchCard.getIns(), (byte) 0x00, cmdSearchCard, timeout2HexByte(mode));
		TYLog.i(TAG, "final cmd send to K81:" + GPMethods.bytesToHexString(commandApdu.toByteArray()));
		byte[] data = cmdResponse(commandApdu);
		TYLog.i(TAG, "K81 response data：" + GPMethods.bytesToHexString(data));
		if (data == null) {
			TYLog.e(TAG, "cmd receive is null");
			return false;
		} else {
			ResponseApdu resp = new ResponseApdu(data);
			// Only the success flag decides the result; the returned payload is logged and then
			// discarded.
			if (resp.isSuccess()) {
				TYLog.i(TAG, "ResponseApdu getData：" + GPMethods.bytesToHexString(resp.getData()));
				return true;
			}

		}
		return false;
	}

	/***
	 * 打开MSC
	 * @return 是否打开成功
	 */
	public boolean mscOpen() {
		TYLog.i(TAG, "call mscOpen ");
		// isCmdExcuteSuccess returns true only when the whole reply is exactly 90 00, so a success
		// that carries extra data counts as false.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdMscOpen.getCls(), PrivateCmd.CmdMscOpen.getIns(), (byte) 0x00, (byte) 0x00, 0));
	}

	/***
	 * 关闭MSC
	 * @return 是否关闭成功
	 */
	public boolean mscClose() {
		TYLog.i(TAG, "call mscClose ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdMscClose.getCls(), PrivateCmd.CmdMscClose.getIns(), (byte) 0x00, (byte) 0x00, 0));
	}

	/***
	 * 获取磁道错误信息
	 * @param trackId
	 * @return
	 */
	public byte[] mscGetTrackError(byte trackId) {
		TYLog.i(TAG, "call mscGetTrackError ");
		// getValidDataFromResponse returns the reply unchanged, so this array still ends with the
		// two status bytes and is null when the transport returned nothing. The track id goes in
		// P2, and the two track methods that follow return their replies the same way.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdMscGetTrackError.getCls(), PrivateCmd.CmdMscGetTrackError.getIns(), (byte) 0x00, trackId, 0)));
	}

	/***
	 * 获取磁道长度
	 * @param trackId
	 * @return
	 */
	public byte[] mscGetTrackDataLenth(byte trackId) {
		TYLog.i(TAG, "call mscGetTrackDataLenth ");
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdMscGetTrackDataLenth.getCls(), PrivateCmd.CmdMscGetTrackDataLenth.getIns(), (byte) 0x00, trackId, 0)));
	}

	/***
	 * 获取磁道数据
	 * @param trackId
	 * @return
	 */
	public byte[] mscGetTrackData(byte trackId) {
		TYLog.i(TAG, "call mscGetTrackData ");
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdMscGetTrackData.getCls(), PrivateCmd.CmdMscGetTrackData.getIns(), (byte) 0x00, trackId, 0)));
	}

	/***
	 * 非接卡是否存在
	 * @param cardType
	 * @return
	 */
	public CommandResponseData isCardExists(byte cardType) {
		TYLog.i(TAG, "call isCardExists ");
		// cardType goes in P2. The result holds the status word and, only when the reply reports
		// success, the payload as hex text.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdIsCardExists.getCls(), PrivateCmd.CmdIsCardExists.getIns(), (byte) 0x00, cardType, 0)));
	}

	/**
	 * 非接卡复位返回卡的ATR
	 *
	 * @return ATR
	 */
	public CommandResponseData getRfCardATR() {
		// Sends the same instruction as isCardExists with card type 0 in P2; whatever payload
		// comes back is what this method reports as the ATR.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdIsCardExists.getCls(), PrivateCmd.CmdIsCardExists.getIns(), (byte) 0x00, (byte) 0x00, 0)));
	}

	/***
	 * 初始化ICreader
	 * @return
	 */
	public boolean initIcReader() {
		TYLog.i(TAG, "call initIcReader ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdInitIcReader.getCls(), PrivateCmd.CmdInitIcReader.getIns(), (byte) 0x00, (byte) 0x00, 0));
	}

	/***
	 * 获取支持最大ic插槽数
	 * @return
	 */
	public byte[] queryMaxNumber() {
		TYLog.i(TAG, "call queryMaxNumber ");
		// The slot count is in the leading bytes of the raw reply, before the status word.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdQueryMaxNumber.getCls(), PrivateCmd.CmdQueryMaxNumber.getIns(), (byte) 0x00, (byte) 0x00, 0)));
	}

	/***
	 * 打开ic通道
	 * @param slot
	 * @return
	 */
	public boolean icOpen(byte slot) {
		TYLog.i(TAG, "call icOpen ");
		// The slot number goes in P2; icClose uses the same layout with its own instruction.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdIcOpen.getCls(), PrivateCmd.CmdIcOpen.getIns(), (byte) 0x00, slot, 0));
	}

	/***
	 * 关闭ic通道
	 * @param slot
	 * @return
	 */
	public boolean icClose(byte slot) {
		TYLog.i(TAG, "call icClose ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdIcClose.getCls(), PrivateCmd.CmdIcClose.getIns(), (byte) 0x00, slot, 0));
	}

	/***
	 * ic卡上电
	 * @param slot
	 * @return
	 */
	public CommandResponseData icPowerOn(byte slot) {
		TYLog.i(TAG, "call icPowerOn ");
		// Unlike icOpen, power on and power off return the status and payload, so the caller can
		// read the answer data from the hex text.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdIcPowerOn.getCls(), PrivateCmd.CmdIcPowerOn.getIns(), (byte) 0x00, slot, 0)));
	}

	/***
	 * ic卡断电
	 * @param slot
	 * @return
	 */
	public CommandResponseData icPowerOff(byte slot) {
		TYLog.i(TAG, "call icPowerOff ");
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdIcPowerOff.getCls(), PrivateCmd.CmdIcPowerOff.getIns(), (byte) 0x00, slot, 0)));
	}

	/***
	 * ic参数设置
	 * @param slot
	 * @param mode
	 * @return
	 */
	public boolean icSet(byte slot, byte[] mode) {
		TYLog.i(TAG, "call icSet ");
		// mode is sent as the data field, with the slot in P2.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdIcSet.getCls(), PrivateCmd.CmdIcSet.getIns(), (byte) 0x00, slot, mode));
	}

	/***
	 * ic透传
	 * @param mode
	 * @return
	 */
	public byte[] icTransmit(byte[] mode) {
		TYLog.i(TAG, "call icTransmit ");
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdIcTransmit.getCls(), PrivateCmd.CmdIcTransmit.getIns(), (byte) 0x00, (byte) 0x00, mode)));
	}

	/***
	 * 发送指令
	 * @param slot
	 * @param mode
	 * @return 指令返回数据
	 */
	public byte[] exchangeAPDUCmd(byte slot, byte[] mode) {
		TYLog.i(TAG, "call exchangeAPDUCmd ");
		// slot goes in P2 and the APDU to forward goes in the data field. The card's answer comes
		// back raw with the device's status word appended.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdExchangeAPDUCmd.getCls(), PrivateCmd.CmdExchangeAPDUCmd.getIns(), (byte) 0x00, slot, mode)));
	}

	/***
	 * 非接关闭
	 * @return
	 */
	public CommandResponseData nfcHalt() {
		TYLog.i(TAG, "call nfcHalt ");
		// Built without a data field and without an expected length, unlike most commands here,
		// which pass an expected length of 0.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdNfcHalt.getCls(), PrivateCmd.CmdNfcHalt.getIns(), (byte) 0x00, (byte) 0x00)));
	}

	/***
	 * 非接激活
	 * @return
	 */
	public CommandResponseData nfcActive() {
		TYLog.i(TAG, "call nfcActive ");
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdNfcActive.getCls(), PrivateCmd.CmdNfcActive.getIns(), (byte) 0x00, (byte) 0x00)));
	}

	/***
	 * 打开非接通道
	 * @return
	 */
	public boolean nfcOpen(byte slot) {
		TYLog.i(TAG, "call nfcOpen ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdNfcOpen.getCls(), PrivateCmd.CmdNfcOpen.getIns(), (byte) 0x00, slot, 0));
	}

	/***
	 * 关闭非接通道
	 * @param slot
	 * @return
	 */
	public boolean nfcClose(byte slot) {
		TYLog.i(TAG, "call nfcClose ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdNfcClose.getCls(), PrivateCmd.CmdNfcClose.getIns(), (byte) 0x00, slot, 0));
	}

	/***
	 * 非接搜卡
	 * @return
	 */
	public boolean nfcSearch(byte slot, byte cardType, byte hasTag, int searchTime) {
		TYLog.i(TAG, "call nfcSearch ");
		// The timeout is converted first because its two bytes fill the last two positions of the
		// data field.
		byte[] tempTimeout = timeout2HexByte(searchTime);
		// Data layout: card type, tag flag, then the timeout high byte and low byte; the slot
		// travels in P2.
		byte[] data = new byte[4];
		data[0] = cardType;
		data[1] = hasTag;
		data[2] = tempTimeout[0];
		data[3] = tempTimeout[1];
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdNfcSearch.getCls(), PrivateCmd.CmdNfcSearch.getIns(), (byte) 0x00, slot, data));
	}

	/***
	 * 非接停止检卡
	 * @return
	 */
	public boolean nfcStopSearch(byte slot) {
		TYLog.i(TAG, " call nfcStopSearch ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdNfcStopSearch.getCls(), PrivateCmd.CmdNfcStopSearch.getIns(), (byte) 0x00, slot, 0));
	}

	/***
	 * 非接卡初始化
	 * @param type
	 * @return
	 */
	public byte[] nfcAttach(byte type) {
		TYLog.i(TAG, " call nfcAttach ");
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdNfcAttach.getCls(), PrivateCmd.CmdNfcAttach.getIns(), (byte) 0x00, type, 0)));
	}

	/***
	 * 释放非接卡
	 * @param slot
	 * @return
	 */
	public boolean nfcDeAttach(byte slot) {
		TYLog.i(TAG, " call nfcDeAttach ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdNfcDeAttach.getCls(), PrivateCmd.CmdNfcDeAttach.getIns(), (byte) 0x00, slot, 0));
	}

	/***
	 * 发送指令直通阅读器
	 * @param skipType
	 * @param data
	 * @return
	 */
	public boolean nfcSendCmd(byte skipType, byte[] data) {
		TYLog.i(TAG, "call nfcSendCmd ");
		// skipType goes in P2 and the reader command goes in the data field. A success reply that
		// carries data returns false, as with every isCmdExcuteSuccess caller.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdNfcSendCmd.getCls(), PrivateCmd.CmdNfcSendCmd.getIns(), (byte) 0x00, skipType, data));
	}

	/**
	 * 按 section 验证密码
	 *
	 * @param blockNo 扇区号
	 * @param keyAB   keyA 或者 keyB
	 * @param key     密钥
	 * @return 验证结果
	 */
	public CommandResponseData verifyKey(byte blockNo, byte keyAB, byte[] key) {
		TYLog.i(TAG, "call verifyKey");
		// P1 is the block number, P2 the key A/B selector and the data field the key itself. The
		// read, write, value, increase and decrease methods below reuse this P1/P2 layout with
		// their own instructions.
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdVerifyKey.getCls(), PrivateCmd.CmdVerifyKey.getIns(), blockNo, keyAB, key);
		CommandResponseData result = getCommandResponseData(cmdResponse(commandApdu));
		return result;
	}

	/**
	 * 读取块内容
	 *
	 * @param blockNo 扇区号
	 * @param keyAB   0x00 就是keyAB 验证通过的读操作；
	 *                0x01 是 keyA验证通过的读操作；
	 *                0x02 是 keyB 验证通过的读操作
	 * @return 读内容返回, data 返回块内容
	 */
	public CommandResponseData readBlock(byte blockNo, byte keyAB) {

		TYLog.i(TAG, " call readBlock ");
		// Reads carry no data field and an expected length of 0; the block content comes back as
		// hex text in the result.
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdReadBlock.getCls(), PrivateCmd.CmdReadBlock.getIns(), blockNo, keyAB, 0);
		CommandResponseData result = getCommandResponseData(cmdResponse(commandApdu));
		return result;
	}

	/**
	 * 将数据写入块中
	 *
	 * @param blockNo 扇区号
	 * @param keyAB   0x00 就是keyAB 验证通过的写操作；
	 *                0x01 是 keyA验证通过的写操作；
	 *                0x02 是 keyB 验证通过的写操作
	 * @param data    块内容数据
	 * @return 写入结果
	 */
	public CommandResponseData writeBlock(byte blockNo, byte keyAB, byte[] data) {

		TYLog.i(TAG, "call writeBlock");
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdWriteBlock.getCls(), PrivateCmd.CmdWriteBlock.getIns(), blockNo, keyAB, data);
		CommandResponseData result = getCommandResponseData(cmdResponse(commandApdu));
		return result;
	}

	/**
	 * 块内容初始化值
	 *
	 * @param blockNo 扇区号
	 * @param keyAB   0x00 就是keyAB 验证通过的写操作；
	 *                0x01 是 keyA验证通过的写操作；
	 *                0x02 是 keyB 验证通过的写操作
	 * @param data    初始化值数据
	 * @return 写入结果
	 */
	public CommandResponseData writeValue(byte blockNo, byte keyAB, byte[] data) {
		TYLog.i(TAG, "call writeValue");
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdWriteValue.getCls(), PrivateCmd.CmdWriteValue.getIns(), blockNo, keyAB, data);
		CommandResponseData result = getCommandResponseData(cmdResponse(commandApdu));
		return result;

	}

	/**
	 * 读取块内容的值
	 *
	 * @param blockNo 扇区号
	 * @param keyAB   0x00 就是keyAB 验证通过的操作；
	 *                0x01 是 keyA验证通过的操作；
	 *                0x02 是 keyB 验证通过的操作
	 * @return 读取的值
	 */
	public CommandResponseData readValue(byte blockNo, byte keyAB) {
		TYLog.i(TAG, " call readValue");
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdReadValue.getCls(), PrivateCmd.CmdReadValue.getIns(), blockNo, keyAB, 0);
		CommandResponseData result = getCommandResponseData(cmdResponse(commandApdu));
		return result;

	}

	/**
	 * 升值
	 *
	 * @param blockNo   扇区号
	 * @param updataKey 验证的密钥类型
	 * @param data      升值数据
	 * @return 升值结果
	 */
	public CommandResponseData increaseValue(byte blockNo, byte updataKey, byte[] data) {
		TYLog.i(TAG, "call increaseValue");
		// The key-type argument takes the P2 position that keyAB holds in the other block
		// commands.
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdIncreaseValue.getCls(), PrivateCmd.CmdIncreaseValue.getIns(), blockNo,
				updataKey, data);
		CommandResponseData result = getCommandResponseData(cmdResponse(commandApdu));
		return result;

	}

	/**
	 * 降值
	 *
	 * @param blockNo   扇区号
	 * @param updataKey 验证的密钥类型
	 * @param data      降值数据
	 * @return 降值结果
	 */
	public CommandResponseData decreaseValue(byte blockNo, byte updataKey, byte[] data) {
		TYLog.i(TAG, "call decreaseValue");
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdDecreaseValue.getCls(), PrivateCmd.CmdDecreaseValue.getIns(), blockNo,
				updataKey, data);
		CommandResponseData result = getCommandResponseData(cmdResponse(commandApdu));
		return result;

	}

	/**
	 * 只适用于 Mifare Ultralight,UltralightC 类型卡
	 *
	 * @param blockNo 块号
	 * @return 读出的数据
	 */
	public CommandResponseData readMifareUltralightCard(byte blockNo) {
		TYLog.i(TAG, " call readMifareUltralightCard");
		// P1 is fixed at 0 and the block number moves to P2 here, unlike the sector-based commands
		// above.
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdUltralightRead.getCls(), PrivateCmd.CmdUltralightRead.getIns(), (byte) 0, blockNo, 0);
		CommandResponseData result = getCommandResponseData(cmdResponse(commandApdu));
		return result;

	}

	/**
	 * mifare 专用指令，写单个块
	 *
	 * @param blockNo 块号
	 * @param data    此次写入的数据
	 * @return
	 */
	public CommandResponseData writeMifareUltralightCard(byte blockNo, byte[] data) {
		TYLog.i(TAG, "call writeMifareUltralightCard");

		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CmdUltralightWrite.getCls(), PrivateCmd.CmdUltralightWrite.getIns(), (byte) 0, blockNo, data);
		CommandResponseData result = getCommandResponseData(cmdResponse(commandApdu));
		return result;

	}

	/**
	 * 初始化密码键盘
	 *
	 * @param mode 0x00 正常模式
	 *             0x01 特殊模式
	 * @return 是否成功 true-成功 false-失败
	 */
	public boolean initPinPad(byte mode) {
		TYLog.i(TAG, " call initPinPad ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdInitPinPad.getCls(), PrivateCmd.CmdInitPinPad.getIns(), (byte) 0x00, mode, 0));
	}

	/**
	 * 选择密钥
	 *
	 * @param slot
	 * @return
	 */
	public CommandResponseData selectKeyGroup(int slot) {
		// The int slot is narrowed to a single data byte, so values above 255 wrap, e.g. 256 is
		// sent as 0. getKeyGroup reads the value back through the same instruction.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdPinPadSelectKeyGroup.getCls(), PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), (byte) 0x00, (byte) 0x00, new byte[]{(byte) slot})));
	}

	/**
	 * 获取当前密钥索引
	 *
	 * @return 返回索引
	 */
	public int getKeyGroup() {
		// On this instruction P2 0x00 selects a group and 0x01 reads it back as one byte. A failed
		// command leaves data null, and -1 is returned then.
		CommandResponseData response = getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdPinPadSelectKeyGroup.getCls(), PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), (byte) 0x00, (byte) 0x01, 0)));
		if (response.getData() == null) {
			return -1;
		}
		// The payload arrives as hex text, so a reply byte 0x0A becomes "0A" and parses to 10; a
		// longer payload would parse as one larger number.
		return Integer.parseInt((String) response.getData(), 16);
	}

	/***
	 * 密码键盘计算MAC
	 * @param mode
	 * @param data
	 * @return
	 */
	public byte[] calcMac(byte mode, byte[] data) {
		// Goes through sendSubpackageData, so data over 1024 bytes is split. mode rides in P2 of
		// every chunk, and only the last reply is returned, raw.
		return sendSubpackageData(PrivateCmd.CmdCalcMac.getCls(), PrivateCmd.CmdCalcMac.getIns(), mode, data);
	}

	/***
	 * 密码键盘显示信息
	 * @param rowIndex
	 * @param lastFlag
	 * @param data
	 * @return
	 */
	public boolean ppDispText(byte rowIndex, byte lastFlag, byte[] data) {
		TYLog.i(TAG, "call ppDispText ");
		// P1 carries the row and P2 the last-line flag.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdppDispText.getCls(), PrivateCmd.CmdppDispText.getIns(), rowIndex, lastFlag, data));
	}

	/***
	 * 设置密码键盘支持密码长度
	 * @param min
	 * @param max
	 * @return
	 */
	public boolean setSupportPinLen(byte min, byte max) {
		TYLog.i(TAG, "call setSupportPinLen ");
		// The minimum length goes in P1 and the maximum in P2, with no data.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdSetSupportPinLen.getCls(), PrivateCmd.CmdSetSupportPinLen.getIns(), min, max, 0));
	}

	/***
	 * 获取设备序列号
	 * @return
	 */
	public byte[] getSN() {
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdGetSN.getCls(), PrivateCmd.CmdGetSN.getIns(), (byte) 0x00, (byte) 0x00, 0)));
	}

	/***
	 * 密码键盘获取随机数
	 * @param countData
	 * @return
	 */
	public byte[] getRandom(byte[] countData) {
		// countData is passed as the data field, and the reply comes back raw with its status
		// word.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdPinPadGetRandom.getCls(), PrivateCmd.CmdPinPadGetRandom.getIns(), (byte) 0x00, (byte) 0x00, countData)));
	}

	/***
	 * 获取随机数
	 * @return
	 */
	public CommandResponseData getRandom() {
		// Asks for an expected length of 8 and returns the bytes as hex text inside the result.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdGetRandom.getCls(), PrivateCmd.CmdGetRandom.getIns(), (byte) 0x00, (byte) 0x00, 8)));
	}

	/**
	 * 打开密码键盘
	 *
	 * @return
	 */
	public boolean pinPadOpen() {
		TYLog.i(TAG, "call pinPadOpen ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdPinPadOpen.getCls(), PrivateCmd.CmdPinPadOpen.getIns(), (byte) 0x00, (byte) 0x00, 0));
	}

	/**
	 * 关闭密码键盘
	 *
	 * @return
	 */
	public boolean pinPadClose() {
		TYLog.i(TAG, " call pinPadClose ");
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdPinPadClose.getCls(), PrivateCmd.CmdPinPadClose.getIns(), (byte) 0x00, (byte) 0x00, 0));
	}

	/***
	 * 密码键盘选择加密算法
	 * @param isLongPin
	 * @param mode
	 * @param data
	 * @return
	 */
	public boolean pinPadSelectKey(byte isLongPin, byte mode, byte[] data) {
		// isLongPin goes in P1, mode in P2, and the algorithm data in the data field.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdPinPadSelectKey.getCls(), PrivateCmd.CmdPinPadSelectKey.getIns(), isLongPin, mode, data));
	}

	/**
	 * 更新传输密钥（明文）
	 *
	 * @param plaintKeyBytes 传输密钥
	 * @return 更新结果
	 */
	public CommandResponseData updateTransKey(String plaintKeyBytes) {
		// The key string is hex text turned into bytes by str2bytes, so "0011" sends 00 11; P1 and
		// P2 are both zero.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateTransKey.getCls(), PrivateCmd.CommonSubCmdUpdateTransKey.getIns(), (byte) 0, (byte) 0, GPMethods
				.str2bytes(plaintKeyBytes))));
	}

	/**
	 * 根据已存在的密钥索引更新传输密钥
	 *
	 * @param keyIndexForTransfer         已存在密钥的密钥索引
	 * @param customizedTransferKeyDetail 新的传输密钥数据
	 * @return 更新结果
	 */
	public CommandResponseData updateTransKey(int keyIndexForTransfer, String customizedTransferKeyDetail) {
		// The existing key index is narrowed to one byte in P2.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateTransferKey.getCls(), PrivateCmd.CommonSubCmdUpdateTransferKey.getIns(),
				(byte) 0, (byte) keyIndexForTransfer, GPMethods.str2bytes(customizedTransferKeyDetail))));
	}

	/***
	 * 密码键盘 秘钥算法选择
	 * @param slot 秘钥算法值
	 * @return
	 */
	public CommandResponseData setEnAlgorithm(int slot) {
		// Shares the instruction with selectKeyGroup. P1 0x01 addresses the algorithm instead of
		// the key group, and P2 0x00 means set, with the value as a one-byte data field.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdPinPadSelectKeyGroup.getCls(), PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), (byte) 0x01, (byte) 0x00, new byte[]{(byte) slot})));
	}

	/***
	 * 密码键盘 获取秘钥算法
	 * @return
	 */
	public int getEnAlgorithm() {
		// Parsed like getKeyGroup.
		CommandResponseData response = getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdPinPadSelectKeyGroup.getCls(), PrivateCmd.CmdPinPadSelectKeyGroup.getIns(), (byte) 0x01, (byte) 0x01)));
		// The read uses P1 0x01, P2 0x01 and a CommandApdu with neither data nor expected length,
		// unlike getKeyGroup, which passes an expected length of 0.
		if (response.getData() == null) {
			return -1;
		}
		return Integer.parseInt((String) response.getData(), 16);
	}

	/**
	 * 加密数据，传入IV时使用CBC指令
	 *
	 * @param keyIndexForTransfer 密钥索引
	 * @param clearTextKey        待加密数据
	 * @param keyEnAlgorithm      计算模式
	 * @param iv                  可选的IV向量
	 * @return 返回加密数据
	 */
	public CommandResponseData encryptData(int keyIndexForTransfer, byte[] clearTextKey, int keyEnAlgorithm, byte[]... iv) {
		// Starts from the plain instruction; only a supplied IV switches to the CBC one. The class
		// byte comes from CommonSubCmdEncryptData in both cases.
		byte iv_ins = PrivateCmd.CommonSubCmdEncryptData.getIns();
		byte[] data = null;
		// Only iv[0] is used. The buffer is clearTextKey.length + 8 long with the IV copied in
		// first and the data right after it, so an 8-byte IV with 16 bytes of data gives a 24-byte
		// field: IV at 0-7, data at 8-23. The layout assumes an 8-byte IV.
		if (iv != null && iv.length > 0) {
			iv_ins = PrivateCmd.CommonSubCmdEncryptDataCbc.getIns();
			byte[] iv_data = iv[0];
			byte[] ivData = new byte[clearTextKey.length + 8];
			System.arraycopy(iv_data, 0, ivData, 0, iv_data.length);
			System.arraycopy(clearTextKey, 0, ivData, iv_data.length, clearTextKey.length);
			data = ivData;
		} else {
			data = clearTextKey;
		}
		// The key index goes in P1 and the algorithm in P2.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdEncryptData.getCls(), iv_ins,
				(byte) keyIndexForTransfer, (byte) keyEnAlgorithm, data)));
	}

	/***
	 * 加密数据
	 * @param slot 密钥索引
	 * @param mode 计算模式
	 * @param data
	 * @return
	 */
	public CommandResponseData encryptData(int slot, int mode, byte[] data) {
		// Note the argument order: mode becomes P1 and slot becomes P2. The MAC helpers call this
		// overload as encryptData(keyIndex, 0, block), which sends mode 0 in P1 and the key index
		// in P2.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdEncrypt.getCls(), PrivateCmd.CommonSubCmdEncrypt.getIns(), (byte) mode, (byte) slot, data)));
	}

	/**
	 * 更新DUKPT秘钥
	 *
	 * @param keyIndexForTransfer 原始密钥索引
	 * @param dukptKeyIndex       dukpt密钥保存的索引
	 * @param keyEnAlgorithm      秘钥类型
	 * @param encryptedDukptKey   原始密钥加密后的密文key
	 * @param clearTextKSNString  ksn
	 * @return
	 */
	public CommandResponseData dukptUpdateKey(int keyIndexForTransfer, int dukptKeyIndex, int keyEnAlgorithm, String encryptedDukptKey, String clearTextKSNString) {
		// Data layout is one byte of DUKPT key index, then the KSN, then the encrypted key, so a
		// 10-byte KSN and a 16-byte key give 27 bytes. P1 carries the algorithm and P2 the
		// transfer key index.
		byte[] data = GPMethods.str2bytes(encryptedDukptKey);
		byte[] ksn = GPMethods.str2bytes(clearTextKSNString);
		byte[] data_ksn = new byte[ksn.length + data.length + 1];
		data_ksn[0] = (byte) dukptKeyIndex;
		System.arraycopy(ksn, 0, data_ksn, 1, ksn.length);
		System.arraycopy(data, 0, data_ksn, ksn.length + 1, data.length);
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateDukpt.getCls(), PrivateCmd.CommonSubCmdUpdateDukpt.getIns(), (byte) keyEnAlgorithm,
				(byte) keyIndexForTransfer, data_ksn)));
	}

	/**
	 * 增加dukpt密钥的KSN
	 *
	 * @param dukptIndex dukpt密钥索引
	 * @return 执行结果
	 */
	public CommandResponseData dukptKsnIncrease(int dukptIndex) {
		// Same instruction as dukptUpdateKey, with P1 0x02 selecting the KSN increase and the
		// DUKPT index in P2; dukptGetKsn uses P1 0x03 in the same way.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateDukpt.getCls(), PrivateCmd.CommonSubCmdUpdateDukpt.getIns(), (byte)
				0x02, (byte) dukptIndex, 0)));
	}

	/**
	 * 获取KSN<br>
	 * 此接口用于获取dukpt密钥的KSN
	 *
	 * @param dukptKeyIndexToGetKSN dukpt密钥索引
	 * @return KSN
	 */
	public CommandResponseData dukptGetKsn(int dukptKeyIndexToGetKSN) {
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateDukpt.getCls(), PrivateCmd.CommonSubCmdUpdateDukpt.getIns(), (byte) 0x03,
				(byte) dukptKeyIndexToGetKSN, 0)));
	}

	/**
	 * 使用dukpt密钥加密数据
	 *
	 * @param cipherDukptKeyIndex    dukpt密钥保存的索引
	 * @param mode                   加密模式
	 * @param clearTextToBeEncrypted 待加密的明文
	 * @return 加密的信息
	 */
	public CommandResponseData dukptEncrypt(int cipherDukptKeyIndex, int mode, byte[] clearTextToBeEncrypted) {
		// The mode goes in P1, the DUKPT index in P2, and the plain text in the data field.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateDukptEncrypt.getCls(), PrivateCmd.CommonSubCmdUpdateDukptEncrypt.getIns(),
				(byte) mode, (byte) cipherDukptKeyIndex, clearTextToBeEncrypted)));
	}

	/**
	 * 设置加/解密模式
	 *
	 * @param cipherMode 加/解密模式
	 * @return
	 */
	public CommandResponseData setCipherMode(int cipherMode) {
		// The mode goes in P1, with P2 0 and no data. setInitVector uses the same instruction with
		// P1 and P2 both 0x01 and the IV as data.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateCipher.getCls(), PrivateCmd.CommonSubCmdUpdateCipher.getIns(),
				(byte) cipherMode, (byte) 0x00, 0)));
	}

	/**
	 * 设置IV向量
	 *
	 * @param iv    iv向量
	 * @return
	 */
	public CommandResponseData setInitVector(byte[] iv) {
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateCipher.getCls(), PrivateCmd.CommonSubCmdUpdateCipher.getIns(), (byte)
				0x01, (byte) 0x01, iv)));
	}

	/***
	 * EMV终端参数管理接口
	 * @param p1       操作类型
	 * @param index    查询索引
	 * @param termData 终端参数详情
	 * @return
	 */
	public byte[] emvTerParamManage(byte p1, byte index, byte[] termData) {
		TYLog.d(TAG, "======emvTerParamManage======" + GPMethods.bytesToHexString(termData));
		// createDiffCommandApduByDataField drops the data field when termData is null, so a null
		// argument sends only the header with an expected length of 0. P1 selects the operation
		// and P2 the index; the AID, CAPK and blacklist methods below follow the same pattern.
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(PrivateCmd.CmdEmvTerParamManage.getCls(), PrivateCmd.CmdEmvTerParamManage.getIns(), p1, index, termData)));
	}

	/**
	 * EMV Aid参数管理接口
	 *
	 * @param p1      操作类型
	 * @param index   查询索引
	 * @param aidData AID详情
	 * @return
	 */
	public byte[] emvAidParamManage(byte p1, byte index, byte[] aidData) {
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(PrivateCmd.CmdEmvAidParamManage.getCls(), PrivateCmd.CmdEmvAidParamManage.getIns(), p1, index, aidData)));
	}

	/**
	 * EMV CAPK 参数管理接口
	 *
	 * @param p1       操作类型
	 * @param index    查询索引
	 * @param capkData CAPK详情
	 * @return
	 */
	public byte[] emvCapkParamManage(byte p1, byte index, byte[] capkData) {
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(PrivateCmd.CmdEmvCapkParamManage.getCls(), PrivateCmd.CmdEmvCapkParamManage.getIns(), p1, index, capkData)));
	}

	/**
	 * EMV CABlack 参数管理接口
	 *
	 * @param p1            操作类型
	 * @param p2            查询索引
	 * @param blackBodyData 黑名单数据
	 * @return
	 */
	public byte[] emvCapkBlackManage(byte p1, byte p2, byte[] blackBodyData) {
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(PrivateCmd.CmdEmvCapkBlackManage.getCls(), PrivateCmd.CmdEmvCapkBlackManage.getIns(), p1, p2, blackBodyData)));
	}

	/**
	 * EMV PAN 黑名单参数管理接口
	 *
	 * @param p1            操作类型
	 * @param p2            查询索引
	 * @param blackBodyData 黑名单数据
	 * @return
	 */
	public byte[] emvPanBlackManage(byte p1, byte p2, byte[] blackBodyData) {
		return getValidDataFromResponse(cmdResponse(createDiffCommandApduByDataField(PrivateCmd.CmdEmvPanBlackManage.getCls(), PrivateCmd.CmdEmvPanBlackManage.getIns(), p1, p2, blackBodyData)));
	}

	/**
	 * EMV 随机数生成
	 *
	 * @return 随机数
	 */
	public byte[] emvGetRandom() {
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdEmvGetRandom.getCls(), PrivateCmd.CmdEmvGetRandom.getIns(), (byte) 0x00, (byte) 0x00, 0)));
	}

	public byte[] emvGetSha1Hash(byte[] createTime) {
		// The createTime argument is sent as the data to hash, and the hash comes back with the
		// status word still attached.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdEmvGetSha1Hash.getCls(), PrivateCmd.CmdEmvGetSha1Hash.getIns(), (byte) 0x00, (byte) 0x00, createTime)));
	}

	/**
	 * 获得SM3 哈希值
	 *
	 * @param data_ZData 待 HASH的数据
	 * @return 返回 hash值
	 */
	public byte[] emvGetSm3Hash(byte[] data_ZData) {
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdEmvGetSm3Hash.getCls(), PrivateCmd.CmdEmvGetSm3Hash.getIns(), (byte) 0x00, (byte) 0x00, data_ZData)));
	}

	/**
	 * RSA解密
	 *
	 * @param encData 待RSA解密的数据详情
	 * @return 返回 RSA解密数据详情
	 */
	public byte[] emvGetRsaDecrypt(byte[] encData) {
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdEmvGetRsaDecrypt.getCls(), PrivateCmd.CmdEmvGetRsaDecrypt.getIns(), (byte)
				0x00, (byte) 0x00, encData)));
	}

	/**
	 * SM2校验签名
	 *
	 * @param sm2VerifyEntry SM2校验签名 数据请求结构
	 * @return
	 */
	public boolean emvGetSm2VerifySign(byte[] sm2VerifyEntry) {
		// True only when the reply is exactly 90 00.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdEmvGetSm2VerifySign.getCls(), PrivateCmd.CmdEmvGetSm2VerifySign.getIns(),
				(byte) 0x00, (byte) 0x00, sm2VerifyEntry));
	}

	/**
	 * 是否被篡改
	 *
	 * @return
	 */
	public byte[] isTampered() {
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdHSMIsTampered.getCls(), PrivateCmd.CmdHSMIsTampered.getIns(), (byte) 0x00, (byte) 0x00, 0)));
	}

	/**
	 * 产生随机数
	 *
	 * @param indata 指定产生的随机数的长度
	 * @return 返回随机数
	 */
	public byte[] generateRandom(byte indata) {
		// The requested length goes in P2, not in the data field.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdHSMGenerateRandom.getCls(), PrivateCmd.CmdHSMGenerateRandom.getIns(), (byte) 0x00, (byte) indata, 0)));
	}

	/**
	 * 生产密钥对
	 *
	 * @param algType 算法类型
	 * @param inData  输入密钥和对应的证书信息
	 * @return 公钥
	 */
	public byte[] generateKeyPair(byte algType, byte[] inData) {
		// The algorithm type goes in P2; the returned public key is followed by the status word.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdHSMGenerateKeyPair.getCls(), PrivateCmd.CmdHSMGenerateKeyPair.getIns(), (byte)
				0x00, (byte) algType, inData)));
	}

	/**
	 * 导入公钥证书
	 *
	 * @param format 数据格式
	 * @param index  数据标识
	 * @param inData 公钥证书数据
	 * @return
	 */
	public boolean injectPublicKeyCertificate(int format, int index, byte[] inData) {
		// The parameter order differs from the APDU: index is placed in P1 and format in P2.
		// injectRootCertificate uses the same placement, with its arguments in the other order.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdHSMInjectPublicKeyCertificate.getCls(), PrivateCmd.CmdHSMInjectPublicKeyCertificate.getIns(), (byte) index, (byte) format, inData));
	}

	/**
	 * 导入根证书
	 *
	 * @param index  证书类型
	 * @param format 数据格式
	 * @param inData 证书数据
	 * @return
	 */
	public boolean injectRootCertificate(int index, int format, byte[] inData) {
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdHSMInjectRootCertificate.getCls(), PrivateCmd.CmdHSMInjectRootCertificate.getIns(), (byte) index, (byte) format, inData));
	}

	/**
	 * 获得证书数据
	 *
	 * @param index  证书类型
	 * @param format 数据格式
	 * @param param  上述对应的数据
	 * @return
	 */
	public byte[] getCertificate(int index, int format, byte[] param) {
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdHSMGetCertificate.getCls(), PrivateCmd.CmdHSMGetCertificate.getIns(), (byte)
				index, (byte) format, param)));
	}

	/**
	 * 删除证书
	 *
	 * @param index      证书类型
	 * @param deleteData 上述对应的数据
	 * @return
	 */
	public boolean deleteCertificate(int index, byte[] deleteData) {
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdHSMDeleteCertificate.getCls(), PrivateCmd.CmdHSMDeleteCertificate.getIns(), (byte) index, (byte) 0x00, deleteData));

	}

	public byte[] queryCertificates(int certificate) {
		// The certificate type goes in P1; no data and no expected length are sent.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdHSMQueryCertificates.getCls(), PrivateCmd.CmdHSMQueryCertificates.getIns(), (byte) certificate, (byte) 0x00)));
	}

	/**
	 * 删除密钥对
	 *
	 * @param creatKeyPair 删除密钥对数据
	 * @return
	 */
	public boolean deleteKeyPair(byte[] creatKeyPair) {
		// Uses the delete-certificate instruction with P1 and P2 both 0, so the data field alone
		// tells the device what to remove.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdHSMDeleteCertificate.getCls(), PrivateCmd.CmdHSMDeleteCertificate.getIns(), (byte) 0x00, (byte) 0x00, creatKeyPair));
	}

	/***
	 * 加密数据
	 * @param algName 加密算法
	 * @param data
	 * @return
	 */
	public byte[] encrypt(int algName, byte[] data) {
		// The algorithm goes in P1; the cipher text comes back raw with its status word.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdHSMEncrypt.getCls(), PrivateCmd.CmdHSMEncrypt.getIns(), (byte) algName, (byte)
				0x00, data)));
	}

	/**
	 * 解密数据
	 *
	 * @param algName  解密算法
	 * @param praiData 待解密数据
	 * @return
	 */
	public byte[] decrypt(int algName, byte[] praiData) {
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdHSMDecrypt.getCls(), PrivateCmd.CmdHSMDecrypt.getIns(), (byte) algName, (byte) 0x00, praiData)));
	}

	/**
	 * 获取设备可用空间
	 *
	 * @return
	 */
	public byte[] getFreeSpace() {
		// Neither data nor an expected length is sent.
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdHSMGetFreeSpace.getCls(), PrivateCmd.CmdHSMGetFreeSpace.getIns(), (byte)
				0x00, (byte) 0x00)));
	}

	/**
	 * 获取支持的算法
	 *
	 * @return
	 */
	public byte[] getAlgorithms() {
		return getValidDataFromResponse(cmdResponse(new CommandApdu(PrivateCmd.CmdHSMGetAlgorithms.getCls(), PrivateCmd.CmdHSMGetAlgorithms.getIns(), (byte)
				0x00, (byte) 0x00)));
	}

	/***
	 * 切换k21控制权
	 * @param doRight
	 * @return
	 */
	public boolean switchScreenControlToK21(byte[] doRight) {
		// doRight is the data field; the result is true only for an exact 90 00 reply.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdSwitchScreenControlToK21.getCls(), PrivateCmd.CmdSwitchScreenControlToK21.getIns(), (byte)
				0x00, (byte) 0x00, doRight));
	}

	/***
	 * 释放k21控制权
	 * @return
	 */
	public boolean releaseK21ScreenControl() {
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CmdReleaseK21ScreenControl.getCls(), PrivateCmd.CmdReleaseK21ScreenControl.getIns(), (byte)
				0x00, (byte) 0x00, 0));
	}

	public byte[] getSignNum() {
		// Returns the reply untouched, status word included, or null.
		return cmdResponse(new CommandApdu(PrivateCmd.CmdGetSignNum.getCls(), PrivateCmd.CmdGetSignNum.getIns(), (byte) 0x00, (byte) 0x00, 0));
	}

	/***
	 * 获取pn号
	 * @return
	 */
	public String getDevicePN() {
		// Reads through the GetKSN instruction with P1 0x01. P2 0x03 matches the TLV tag 0x3
		// looked up below, just as P2 0x09 matches tag 0x9 in getUnionDefinedTerminalSN.
		byte[] data = cmdResponse(new CommandApdu(PrivateCmd.GetKSN.getCls(), PrivateCmd.GetKSN.getIns(), (byte) 0x01, (byte) 0x03, 0));
		ResponseApdu resp = new ResponseApdu(data);
		if (resp.isSuccess()) {
			String respData = GPMethods.bytesToHexString(resp.getData());
			// The payload is converted to hex for the TLV parser. The value under tag 0x3 comes
			// back as raw bytes, which are decoded with the platform's default charset.
			Object tmpTag = TlvUtils.builderTlvMap(respData).get(Integer.valueOf(0x3));
			if (tmpTag == null || ((byte[]) tmpTag).length <= 0) {
				return "";
			}
			return new String((byte[]) tmpTag);
		}

		// A failed reply or a missing tag yields an empty string rather than null.
		return "";
	}

	/***
	 * 获取自定义的终端序列号
	 * @return
	 */
	public String getUnionDefinedTerminalSN() {
		byte[] data = cmdResponse(new CommandApdu(PrivateCmd.GetKSN.getCls(), PrivateCmd.GetKSN.getIns(), (byte) 0x01, (byte) 0x09, 0));
		ResponseApdu resp = new ResponseApdu(data);
		if (resp.isSuccess()) {
			String respData = GPMethods.bytesToHexString(resp.getData());
			Object tmpTag = TlvUtils.builderTlvMap(respData).get(Integer.valueOf(0x9));
			if (tmpTag == null || ((byte[]) tmpTag).length <= 0) {
				return "";
			}
			return new String((byte[]) tmpTag);
		}

		return "";
	}

	/**
	 * 获取加密的终端序列号
	 *
	 * @param YLDefinedTerminalSN 终端序列号
	 * @param scatterFactor       分散因子
	 * @return
	 */
	public CommandResponseData getEncryptedUnionDefinedTerminalSN(byte[] YLDefinedTerminalSN, byte[] scatterFactor) {
		CommandResponseData commandResponseData = new CommandResponseData();
		// Both inputs must be non-empty; otherwise INVALID_ARGUMENT is returned and no command is
		// sent.
		if (YLDefinedTerminalSN == null || YLDefinedTerminalSN.length == 0) {
			TYLog.e(TAG, "TerminalSN null.");
			commandResponseData.setStatusCode(INVALID_ARGUMENT);
			return commandResponseData;
		}
		if (scatterFactor == null || scatterFactor.length == 0) {
			TYLog.e(TAG, "scatterFactor null.");
			commandResponseData.setStatusCode(INVALID_ARGUMENT);
			return commandResponseData;
		}
		// The two inputs are concatenated in order, so an 8-byte SN and an 8-byte factor give a
		// 16-byte data field. array() returns the whole backing buffer, so the flip does not
		// change what is sent.
		ByteBuffer byteBuffer = ByteBuffer.allocate(YLDefinedTerminalSN.length + scatterFactor.length);
		byteBuffer.put(YLDefinedTerminalSN).put(scatterFactor);
		byteBuffer.flip();
		byte[] data = cmdResponse(new CommandApdu(PrivateCmd.GetEncryptedKSN.getCls(), PrivateCmd.GetEncryptedKSN.getIns(), (byte) 0x00, (byte) 0x00, byteBuffer.array()));

		int statusCode = getCmdResponseStatusCode(data);
		commandResponseData.setStatusCode(statusCode);
		//9000
		if (statusCode == 0x9000) {
			byte[] respBytes = new byte[data.length - 2];
			System.arraycopy(data, 0, respBytes, 0, data.length - 2);
			// The payload without the status word is decoded as text with the default charset, not
			// turned into hex as getCommandResponseData does.
			commandResponseData.setData(new String(respBytes));
		}
		return commandResponseData;
	}

	/**
	 * 获取磁道数据,其中随机数由可修改参数决定物理长度
	 *
	 * @param optional 可选参数，依次为随机数（长度由子应用参数决定）和降级交易标志
	 * @return
	 */
	public CardInfo getMscData(Object... optional) {
		// index points to the next optional argument to read. Slot 0 holds the random when one is
		// configured, and the downgrade flag sits in the slot after it.
		int index = 0;
		CardInfo cardInfo = new CardInfo();
		StringBuilder internalMixedData = new StringBuilder();
		if (optional != null && optional.length > 0) {
			// The random is expected as hex text of exactly twice the configured byte length, e.g.
			// 8 configured bytes need 16 hex characters. Any check that fails returns null.
			if (CommonSubAppConfigParams.getSwipeCardRandomLen() > 0) {//需要传随机数
				if (optional[0] instanceof String) {
					String tmpRnd = (String) optional[0];
					TYLog.d(TAG, "swipe card random is " + tmpRnd);
					if (tmpRnd.trim().length() % 2 != 0) {
						cardInfo.setStatusCode(INVALID_ARGUMENT);
						TYLog.e(TAG, "input invalid:input random number length error.");
						return null;
					}
					if (tmpRnd.trim().length() != 2 *  CommonSubAppConfigParams.getSwipeCardRandomLen()) {
						TYLog.e(TAG, "input invalid:input random number length not consistent with cmd format");
						cardInfo.setStatusCode(INVALID_ARGUMENT);
						return null;
					} else {
						internalMixedData.append(tmpRnd);
					}
				}
				TYLog.e(TAG, "detect valid random number input.");
				// index moves past slot 0 whenever a random is configured, even when optional[0]
				// was not a String and nothing was appended.
				index = index + 1;
			}

			if (CommonSubAppConfigParams.getSwipeCardDownGradeTransactionLen() > 0) {
				// A missing flag is tolerated and only logged, while a value of the wrong type
				// returns null.
				if (index + 1 > optional.length) {
					TYLog.d(TAG, "user didn't input downgrade transaction flag");
				} else {
					if (optional[index] instanceof Byte) {
						byte downgradeTransactionFlag = ((Byte) optional[index]).byteValue();
						internalMixedData.append(GPMethods.bytesToHexString(new byte[]{downgradeTransactionFlag}));
						TYLog.e(TAG, "detect valid downgrade flag input.");
					} else {
						TYLog.e(TAG, "input downgrade transaction flag formate error,only byte is permitted.");
						cardInfo.setStatusCode(INVALID_ARGUMENT);
						return null;
					}
				}
			}
		} else if ((CommonSubAppConfigParams.getSwipeCardRandomLen() + CommonSubAppConfigParams.getSwipeCardDownGradeTransactionLen()) > 0) {
			// With no optional arguments at all, the call returns null whenever the configuration
			// expects a random or a downgrade flag.
			TYLog.e(TAG, "no random number or downgrade transaction flag input detected.");
			cardInfo.setStatusCode(INVALID_ARGUMENT);
			return null;
		}

		// The instruction byte is the one read from the device by getCommonSubAppConfigParam, so
		// this call depends on the constructor's configuration read. The random and flag hex are
		// sent as data only when something was collected.
		byte[] respData = cmdResponse(internalMixedData.length() > 0 ? new CommandApdu(PrivateCmd.CommonSubCmdMscData.getCls(),
				CommonSubAppConfigParams.getSwipeCardIns(), (byte) 0x00, (byte) 0x00,
				GPMethods.str2bytes(internalMixedData.toString())) : new CommandApdu(
				PrivateCmd.CommonSubCmdMscData.getCls(), CommonSubAppConfigParams.getSwipeCardIns(), (byte) 0x00,
				(byte) 0x00, 0));
		int statusCode = getCmdResponseStatusCode(respData);
		cardInfo.setStatusCode(statusCode);
		//9000
		if (statusCode == 0x9000) {
			byte[] respBytes = new byte[respData.length - 2];
			System.arraycopy(respData, 0, respBytes, 0, respData.length - 2);

			// The payload, stripped of the status word, is hex-encoded for the TLV parser. Fewer
			// than four entries returns the CardInfo with only its status set.
			List<Tlv> tlvList = TlvUtils.builderTlvList(GPMethods.bytesToHexString(respBytes));
			if (null == tlvList || tlvList.size() < 4) {
				TYLog.e(TAG,"track data back is not enough！");
				return cardInfo;
			}
			for (Tlv tlv : tlvList) {
				String tmpValue = tlv.getValue();
				if (tmpValue == null || tmpValue.length() == 0) {
					continue;
				}
				// Tags are parsed as decimal numbers. The configured batch-flow tag is checked
				// before the switch, so its value lands in batchFlowNum even if it equals one of
				// the numbered cases.
				if (Integer.parseInt(tlv.getTag()) == CommonSubAppConfigParams.getBatchflowTag()) {
					cardInfo.setBatchFlowNum(tmpValue);
					TYLog.d(TAG,"checkCard batchFlowNum:" + tmpValue);
					continue;
				}
				switch (Integer.parseInt(tlv.getTag())) {
					case 1:
						// Drops the final character whenever an f appears anywhere after the first
						// position, e.g. "1234f" becomes "1234".
						if (tmpValue.indexOf("f") > 0) {
							tmpValue = tmpValue.substring(0, tmpValue.length() - 1);
						}
						cardInfo.setCardNumber(tmpValue);
						TYLog.d(TAG,"checkCard cardNumber length:" + tmpValue.length());
						break;
					case 2:
						// Tracks 2 and 3 lose a trailing f only when the configured track type is
						// 1; otherwise the value is kept as received.
						if (CommonSubAppConfigParams.getEncTrackType() == 1 && tmpValue.endsWith("f")) {
							tmpValue = tmpValue.substring(0, tmpValue.length() - 1);
						}
						TYLog.d(TAG,"checkCard encTrack2Ex:" + tmpValue);
						cardInfo.setEncTrack2Ex(tmpValue);
						break;
					case 3:
						if (CommonSubAppConfigParams.getEncTrackType() == 1 && tmpValue.endsWith("f")) {
							tmpValue = tmpValue.substring(0, tmpValue.length() - 1);
						}
						cardInfo.setEncTrack3Ex(tmpValue);
						TYLog.d(TAG,"checkCard encTrack3Ex:" + tmpValue);
						break;
					case 4:
						cardInfo.setExpiryDate(tmpValue);
						TYLog.d(TAG,"checkCard expiryDate:" + tmpValue);
						break;
					case 5:
						cardInfo.setServiceCode(tmpValue);
						TYLog.d(TAG,"checkCard serviceCode:" + tmpValue);
						break;
					case 6:
						cardInfo.setRandomNum(tmpValue);
						TYLog.d(TAG,"checkCard randomNum:" + tmpValue);
						break;
					case 7:
						cardInfo.setBatchFlowNum(tmpValue);
						TYLog.d(TAG,"checkCard batchFlowNum:" + tmpValue);
						break;
					case 8: {
						// the decoded text is only used for the log, the stored value stays as received
						String track1Log = tmpValue;
						if (CommonSubAppConfigParams.getEncTrackType() == 1) {
							if (tmpValue != null) {
								byte[] tempArray = GPMethods.str2bytes(tmpValue);
								StringBuilder stringBuilder = new StringBuilder();
								// Each byte of the hex value is cast straight to a char, so 41 42
								// becomes "AB" for the length log.
								for (byte b : tempArray) {
									stringBuilder.append((char) b);
								}
								track1Log = stringBuilder.toString();
							}
						}
						cardInfo.setEncTrack1Ex(tmpValue);
						TYLog.d(TAG,"checkCard encTrack1Ex length:" + track1Log.length());
						break;
					}
				}
			}
		}
		return cardInfo;
	}

	/**
	 * 读取磁道数据
	 * 指定密钥针对不同磁道进行加密
	 *
	 * @param keyIndex 密钥索引号
	 * @return
	 */
	public CardInfo getMscDataEx(int keyIndex) {
		CardInfo cardInfo = new CardInfo();
		// Unlike getMscData, this uses the fixed instruction from PrivateCmd, P2 carries the key
		// index, and no random or downgrade flag is sent.
		byte[] respData = cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdMscData.getCls(), PrivateCmd.CommonSubCmdMscData.getIns(), (byte) 0x00, (byte) keyIndex, 0));
		int statusCode = getCmdResponseStatusCode(respData);
		cardInfo.setStatusCode(statusCode);
		//9000
		if (statusCode == 0x9000) {
			byte[] respBytes = new byte[respData.length - 2];
			System.arraycopy(respData, 0, respBytes, 0, respData.length - 2);
			// The parsing matches getMscData tag for tag, so a change in the tag handling has to
			// be made in both methods.
			List<Tlv> tlvList = TlvUtils.builderTlvList(GPMethods.bytesToHexString(respBytes));
			if (null == tlvList || tlvList.size() < 4) {
				TYLog.e(TAG,"track data back is not enough！");
				return cardInfo;
			}
			for (Tlv tlv : tlvList) {
				String tmpValue = tlv.getValue();
				if (tmpValue == null || tmpValue.length() == 0) {
					continue;
				}
				if (Integer.parseInt(tlv.getTag()) == CommonSubAppConfigParams.getBatchflowTag()) {

					cardInfo.setBatchFlowNum(tmpValue);
					TYLog.d(TAG,"checkCard batchFlowNum:" + tmpValue);
					continue;
				}
				switch (Integer.parseInt(tlv.getTag())) {
					case 1:
						if (tmpValue.indexOf("f") > 0) {
							tmpValue = tmpValue.substring(0, tmpValue.length() - 1);
						}
						cardInfo.setCardNumber(tmpValue);
						TYLog.d(TAG,"checkCard cardNumber length:" + tmpValue.length());
						break;
					case 2:
						if (CommonSubAppConfigParams.getEncTrackType() == 1 && tmpValue.endsWith("f")) {
							tmpValue = tmpValue.substring(0, tmpValue.length() - 1);
						}
						TYLog.d(TAG,"checkCard encTrack2Ex:" + tmpValue);
						cardInfo.setEncTrack2Ex(tmpValue);
						break;
					case 3:
						if (CommonSubAppConfigParams.getEncTrackType() == 1 && tmpValue.endsWith("f")) {
							tmpValue = tmpValue.substring(0, tmpValue.length() - 1);
						}
						cardInfo.setEncTrack3Ex(tmpValue);
						TYLog.d(TAG,"checkCard encTrack3Ex:" + tmpValue);
						break;
					case 4:
						cardInfo.setExpiryDate(tmpValue);
						TYLog.d(TAG,"checkCard expiryDate:" + tmpValue);
						break;
					case 5:
						cardInfo.setServiceCode(tmpValue);
						TYLog.d(TAG,"checkCard serviceCode:" + tmpValue);
						break;
					case 6:
						cardInfo.setRandomNum(tmpValue);
						TYLog.d(TAG,"checkCard randomNum:" + tmpValue);
						break;
					case 7:
						cardInfo.setBatchFlowNum(tmpValue);
						TYLog.d(TAG,"checkCard batchFlowNum:" + tmpValue);
						break;
					case 8: {
						// the decoded text is only used for the log, the stored value stays as received
						String track1Log = tmpValue;
						if (CommonSubAppConfigParams.getEncTrackType() == 1) {
							if (tmpValue != null) {
								byte[] tempArray = GPMethods.str2bytes(tmpValue);
								StringBuilder stringBuilder = new StringBuilder();
								for (byte b : tempArray) {
									stringBuilder.append((char) b);
								}
								track1Log = stringBuilder.toString();
							}

						}
						cardInfo.setEncTrack1Ex(tmpValue);
						TYLog.d(TAG,"checkCard encTrack1Ex length:" + track1Log.length());
						break;
					}
				}
			}
		}
		return cardInfo;
	}

	/**
	 * @param isEnc true:加密  false:明文
	 * @return
	 */
	public boolean isTrackEncrypt(boolean isEnc) {
		// A single data byte selects the mode: 0x04 for encrypted tracks and 0x01 for plain ones.
		byte[] encKey = isEnc ? new byte[]{0x04} : new byte[]{0x01};
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.SwitchTrackEncryptMode.getCls(), PrivateCmd.SwitchTrackEncryptMode.getIns(), (byte) 0x00, (byte) 0x00, encKey));
	}

	/**
	 * 获取加密pin
	 *
	 * @param index       密钥索引
	 * @param clearPin    16个字符
	 * @param account     可传空 or 账号
	 * @param algFormatID pinblock的格式
	 * @return 加密的pinblock
	 */
	public CommandResponseData getEncPinBlock(int index, String clearPin, String account, int algFormatID) {
		// Bit 0 of pinFormat says a clear PIN is included, and algFormatID is shifted into the
		// bits above it, since << binds tighter than |. A 16-character PIN with format 2 gives 1 |
		// 4 = 5.
		int pinFormat = 0;
		StringBuilder stringBuilder = new StringBuilder();
		// Only a PIN that is exactly 16 characters after trimming is appended; any other PIN is
		// left out and bit 0 stays 0.
		if (null != clearPin && clearPin.trim().length() == 16) {
			stringBuilder.append(clearPin);
			pinFormat = 1;
		}
		if (null != account && account.length() > 0) {
			// The account is converted from text to hex by str2HexStr and appended after the PIN,
			// and the combined hex becomes the data field. With neither part present, the command
			// carries no data.
			stringBuilder.append(GPMethods.str2HexStr(account));
		}
		pinFormat = pinFormat | algFormatID << 1;
		return getCommandResponseData(cmdResponse(stringBuilder.length() > 0 ? new CommandApdu(PrivateCmd.CommonSubCmdGetPinBlock.getCls(), PrivateCmd.CommonSubCmdGetPinBlock
				.getIns(), (byte) pinFormat, (byte) index, GPMethods.str2bytes(stringBuilder.toString())) : new CommandApdu(PrivateCmd.CommonSubCmdGetPinBlock.getCls(),
				PrivateCmd.CommonSubCmdGetPinBlock.getIns(), (byte) pinFormat, (byte) index, 0)));
	}

	/**
	 * 计算MAC
	 *
	 * @param KeyIndex        密钥索引
	 * @param clearTextString 待计算数据
	 * @param keyAlgorithm    算法
	 * @return MAC
	 */
	public CommandResponseData calculateMac(int KeyIndex, String clearTextString, int keyAlgorithm) {
		// The algorithm goes in P1, the key index in P2, and the hex data string is converted to
		// bytes for the data field.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdClcMac.getCls(), PrivateCmd.CommonSubCmdClcMac.getIns(), (byte)
				keyAlgorithm, (byte) KeyIndex, GPMethods.str2bytes(clearTextString))));
	}

	/**
	 * 自定义计算mac
	 *
	 * @param keyIndex 密钥索引
	 * @param srcData  源数据
	 * @param macAlg   算法 0-union, 1-x99, 2-x919，其它按0处理
	 * @return 输出长度为8
	 */
	public CommandResponseData calcMac(int keyIndex, String srcData, int macAlg) {
		// Values other than 1 and 2 fall through to the union method, the same as 0.
		if (macAlg == 0) {
			return calcMacUnion(keyIndex, srcData);
		} else if (macAlg == 1) {
			return calcMacX99(keyIndex, srcData);
		} else if (macAlg == 2) {
			return calcMacX919(keyIndex, srcData);
		} else {
			return calcMacUnion(keyIndex, srcData);
		}
	}

	private CommandResponseData calcMacUnion(int keyIndex, String srcData) {
		// The input is zero-padded to a multiple of 8 bytes, e.g. 10 bytes become 16. The first 8
		// bytes are then read directly, so srcData must decode to at least one byte.
		byte[] srcDArray = GPMethods.str2bytes(srcData);
		int paramSrcLength = srcDArray.length;
		int remainder = paramSrcLength % 8;
		int dealLength = remainder != 0 ? (8 - remainder + paramSrcLength) : paramSrcLength;
		byte[] dealData = new byte[dealLength];
		System.arraycopy(srcDArray, 0, dealData, 0, paramSrcLength);

		byte[] temArray = new byte[8];
		System.arraycopy(dealData, 0, temArray, 0, 8);
		int m = 8, n;
		// XORs every following 8-byte block into the first one; with 16 padded bytes this is a
		// single XOR of block 1 into block 0.
		for (int i = 1; i < dealLength / 8; i++) {
			n = 0;
			byte[] temArray2 = new byte[8];
			System.arraycopy(dealData, m, temArray2, n, 8);
			temArray = GPMethods.doXOR(temArray, temArray2);
			m += 8;
		}
		// The XOR result is replaced by the ASCII bytes of its upper-case hex text. Its 8 bytes
		// become 16 characters, split into a left half and a right half of 8 each.
		temArray = GPMethods.bytesToHexString(temArray).toUpperCase().getBytes();
		byte[] beforTemp = new byte[8];
		System.arraycopy(temArray, 0, beforTemp, 0, 8);
		byte[] afterTemp = new byte[8];
		System.arraycopy(temArray, 8, afterTemp, 0, 8);
		//第一次加密
		CommandResponseData firstEnc = encryptData(keyIndex, 0, beforTemp);
		// 36864 is 0x9000. The left half is encrypted with mode 0 under keyIndex, the result is
		// XORed with the right half, and that is encrypted again.
		if (null != firstEnc && firstEnc.getStatusCode() == 36864) {
			byte[] beforTemp2 = GPMethods.str2bytes((String) firstEnc.getData());
			//第一次异或
			beforTemp2 = GPMethods.doXOR(beforTemp2, afterTemp);
			//第二次加密
			CommandResponseData secEnc = encryptData(keyIndex, 0, beforTemp2);
			if (null != secEnc && secEnc.getStatusCode() == 36864) {
				byte[] afterTemp2 = GPMethods.str2bytes((String) secEnc.getData());
				byte[] afterTemp3 = new byte[8];
				// Only the first 8 ASCII characters of the upper-case hex of the second cipher
				// text are kept and hex-encoded again. A result starting 1A 2B 3C 4D therefore
				// yields "3141324233433444".
				System.arraycopy(GPMethods.bytesToHexString(afterTemp2).toUpperCase().getBytes(), 0, afterTemp3, 0, 8);
				secEnc.setStatusCode(0x9000);
				secEnc.setData(GPMethods.bytesToHexString(afterTemp3));
			}
			// If the second encryption fails, its response is returned as is; if the first fails,
			// the first response is returned.
			return secEnc;
		}
		return firstEnc;
	}


	/**
	 * ANSI X9.9 MAC计算,软实现
	 *
	 * @param keyIndex 密钥索引
	 * @param srcData  待计算数据
	 * @return
	 */
	private CommandResponseData calcMacX99(int keyIndex, String srcData) {

		byte[] srcDArray = GPMethods.str2bytes(srcData);
		int paramSrcLength = srcDArray.length;
		int remainder = paramSrcLength % 8;
		int dealLength = remainder != 0 ? (8 - remainder + paramSrcLength) : paramSrcLength;
		byte[] dealData = new byte[dealLength];
		System.arraycopy(srcDArray, 0, dealData, 0, paramSrcLength);

		byte[] temArray = new byte[8];
		System.arraycopy(dealData, 0, temArray, 0, 8);
		int m = 8, n;
		// Each pass encrypts the running block on the device and XORs the result with the next
		// data block. 24 bytes of input give two passes plus the final encryption, three round
		// trips in all.
		for (int i = 1; i < dealLength / 8; i++) {
			n = 0;
			byte[] temArray2 = new byte[8];
			System.arraycopy(dealData, m, temArray2, n, 8);
			CommandResponseData enc = encryptData(keyIndex, 0, temArray);
			// Any failed encryption ends the calculation, and its response, carrying the device's
			// status, is returned instead of a MAC.
			if (null == enc || enc.getStatusCode() != 0x9000) {
				return enc;
			}
			temArray = GPMethods.doXOR(GPMethods.str2bytes((String) enc.getData()), temArray2);
			m += 8;
		}
		//最后一次加密
		CommandResponseData enc = encryptData(keyIndex, 0, temArray);
		if (null == enc || enc.getStatusCode() != 0x9000) {
			return enc;
		}
		byte[] afterTemp2 = GPMethods.str2bytes((String) enc.getData());
		byte[] afterTemp3 = new byte[8];
		// Only the first 8 bytes of the final cipher text are kept and returned as 16 hex
		// characters.
		System.arraycopy(afterTemp2, 0, afterTemp3, 0, 8);
		enc.setStatusCode(0x9000);
		enc.setData(GPMethods.bytesToHexString(afterTemp3));
		return enc;
	}

	/**
	 * ANSI X9.19 MAC计算,软实现
	 *
	 * @param keyIndex 密钥索引
	 * @param srcData  待计算数据
	 * @return 输出8个字节
	 */
	private CommandResponseData calcMacX919(int keyIndex, String srcData) {
		byte[] srcDArray = GPMethods.str2bytes(srcData);
		int paramSrcLength = srcDArray.length;
		int remainder = paramSrcLength % 8;
		int dealLength = remainder != 0 ? (8 - remainder + paramSrcLength) : paramSrcLength;
		byte[] dealData = new byte[dealLength];
		System.arraycopy(srcDArray, 0, dealData, 0, paramSrcLength);

		byte[] temArray = new byte[8];
		System.arraycopy(dealData, 0, temArray, 0, 8);
		int m = 8, n;
		// The chaining is the same as in calcMacX99.
		for (int i = 1; i < dealLength / 8; i++) {
			n = 0;
			byte[] temArray2 = new byte[8];
			System.arraycopy(dealData, m, temArray2, n, 8);
			CommandResponseData enc = encryptData(keyIndex, 0, temArray);
			if (null == enc || enc.getStatusCode() != 0x9000) {
				return enc;
			}
			byte[] beforTemp2 = GPMethods.str2bytes((String) enc.getData());
			beforTemp2 = GPMethods.doXOR(beforTemp2, temArray2);
			temArray = beforTemp2;
			m += 8;
		}
		//第一次加密
		CommandResponseData enc = encryptData(keyIndex, 0, temArray);

		if (null == enc || enc.getStatusCode() != 0x9000) {
			return enc;
		}
		// After the chain, the result is encrypted twice more with the same key index and mode 0,
		// so n blocks cost n + 2 round trips. Each step stops on the first status other than
		// 0x9000.
		enc = encryptData(keyIndex, 0, GPMethods.str2bytes((String) enc.getData()));
		if (null == enc || enc.getStatusCode() != 0x9000) {
			return enc;
		}
		//第二次加密
		enc = encryptData(keyIndex, 0, GPMethods.str2bytes((String) enc.getData()));
		if (null == enc || enc.getStatusCode() != 0x9000) {
			return enc;
		}
		byte[] afterTemp2 = GPMethods.str2bytes((String) enc.getData());
		byte[] temp = new byte[8];
		System.arraycopy(afterTemp2, 0, temp, 0, 8);
		enc.setStatusCode(0x9000);
		enc.setData(GPMethods.bytesToHexString(temp));
		return enc;
	}

	/**
	 * 更新主密钥
	 *
	 * @param clearTextTransferKeyIndex 为传输密钥索引
	 * @param keyIndexToStoreKey        密钥存储的索引
	 * @param key                       密钥
	 * @param kcv                       KCV值 可以为null
	 * @return
	 */
	public CommandResponseData updateMainKey(int clearTextTransferKeyIndex, int keyIndexToStoreKey, String key,
											 String kcv) {
		// Data layout is key length byte, key, KCV length byte, KCV. A 16-byte key with a 4-byte
		// KCV gives 0x10, key, 0x04, KCV in 22 bytes. A null result from converting kcv sends
		// length 0 and no KCV.
		byte[] clearTextKey = GPMethods.str2bytes(key);
		int keyLength = clearTextKey.length;
		byte[] clearTextKCV = GPMethods.str2bytes(kcv);
		int kcvLength = null != clearTextKCV ? clearTextKCV.length : 0;
		byte[] command = new byte[1 + keyLength + 1 + kcvLength];
		command[0] = (byte) keyLength;
		System.arraycopy(clearTextKey, 0, command, 1, keyLength);
		command[1 + keyLength] = (byte) kcvLength;
		if (kcvLength > 0) {
			System.arraycopy(clearTextKCV, 0, command, 1 + keyLength + 1, kcvLength);
		}
		CommandResponseData commandResponseData = new CommandResponseData();
		// The transfer key index goes in P1 and the target index in P2; only the status code is
		// returned, with no data.
		int statusCode = getCmdResponseStatusCode(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateMainKey
				.getCls(), PrivateCmd.CommonSubCmdUpdateMainKey.getIns(), (byte) clearTextTransferKeyIndex,
				(byte) keyIndexToStoreKey, command)));
		commandResponseData.setStatusCode(statusCode);
		return commandResponseData;
	}

	/**
	 * 更新明文密钥
	 *
	 * @param keyIndexToStoreKey 密钥明文的索引
	 * @param key                密钥明文
	 * @return
	 */
	public CommandResponseData updateMainKey(int keyIndexToStoreKey, String key) {
		byte[] clearTextKey = GPMethods.str2bytes(key);
		CommandResponseData commandResponseData = new CommandResponseData();
		// P1 0x00 on this instruction stores the plain key under the main-key call. The
		// two-argument updateWorkKey sends P1 0x01 to the same instruction.
		int statusCode = getCmdResponseStatusCode(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateClearKey
				.getCls(), PrivateCmd.CommonSubCmdUpdateClearKey.getIns(), (byte) 0x00,
				(byte) keyIndexToStoreKey, clearTextKey)));
		commandResponseData.setStatusCode(statusCode);
		return commandResponseData;
	}


	/**
	 * 更新工作密钥
	 *
	 * @param mainKeyIndex       主密钥索引
	 * @param keyIndexToStoreKey 密钥存储的索引
	 * @param key                密钥
	 * @param kcv
	 * @return
	 */
	public CommandResponseData updateWorkKey(int mainKeyIndex, int keyIndexToStoreKey, String key,
											 String kcv) {
		// Same layout as the four-argument updateMainKey, but the main key index goes in P1 under
		// the work-key instruction.
		byte[] clearTextKey = GPMethods.str2bytes(key);
		int keyLength = clearTextKey.length;
		byte[] clearTextKCV = GPMethods.str2bytes(kcv);
		int kcvLength = null != clearTextKCV ? clearTextKCV.length : 0;
		byte[] command = new byte[1 + keyLength + 1 + kcvLength];
		command[0] = (byte) keyLength;
		System.arraycopy(clearTextKey, 0, command, 1, keyLength);
		command[1 + keyLength] = (byte) kcvLength;
		if (kcvLength > 0) {
			System.arraycopy(clearTextKCV, 0, command, 1 + keyLength + 1, kcvLength);
		}
		CommandResponseData commandResponseData = new CommandResponseData();
		int statusCode = getCmdResponseStatusCode(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateWorkKey
				.getCls(), PrivateCmd.CommonSubCmdUpdateWorkKey.getIns(), (byte) mainKeyIndex,
				(byte) keyIndexToStoreKey, command)));
		commandResponseData.setStatusCode(statusCode);
		return commandResponseData;
	}

	/**
	 * 更新工作密钥
	 *
	 * @param keyIndexToStoreKey 密钥明文存储的索引
	 * @param key                密钥明文
	 * @return
	 */
	public CommandResponseData updateWorkKey(int keyIndexToStoreKey, String key) {
		byte[] clearTextKey = GPMethods.str2bytes(key);
		CommandResponseData commandResponseData = new CommandResponseData();
		int statusCode = getCmdResponseStatusCode(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdUpdateClearKey
				.getCls(), PrivateCmd.CommonSubCmdUpdateClearKey.getIns(), (byte) 0x01,
				(byte) keyIndexToStoreKey, clearTextKey)));
		commandResponseData.setStatusCode(statusCode);
		return commandResponseData;
	}

	/**
	 * 获取硬件KCV
	 *
	 * @param keyAlg   密钥类型
	 * @param keyIndex 密钥索引
	 * @param kcvLen   KCV接收长度
	 * @return
	 */
	public CommandResponseData getKcv(int keyAlg, int keyIndex, int kcvLen) {
		// The wanted KCV length is sent as a single data byte, with the algorithm in P1 and the
		// key index in P2.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdGetKcv.getCls(),
				PrivateCmd.CommonSubCmdGetKcv.getIns(), (byte) keyAlg, (byte) keyIndex, new byte[]{(byte) kcvLen})));
	}

	/**
	 * select a sub cpu application
	 *
	 * @param subCpuAppId :aid for select
	 * @return
	 */
	public CommandResponseData startSubApplication(String subCpuAppId) {
		CommandResponseData usbResult = new CommandResponseData();
		// The AID string is hex text converted to bytes. Only a 90 00 reply updates the static
		// CURRENT_SUBAPP_ID, and data is set to true or false to match.
		int statusCode = getCmdResponseStatusCode(cmdResponse(new CommandApdu(PrivateCmd.ChoiceSubApplication
				.getCls(), PrivateCmd.ChoiceSubApplication.getIns(), (byte) 0x00,
				(byte) 0x00, GPMethods.str2bytes(subCpuAppId))));
		usbResult.setStatusCode(statusCode);
		if (0x9000 == statusCode) {
			CURRENT_SUBAPP_ID = subCpuAppId;
			usbResult.setData(true);
		} else {
			usbResult.setData(false);
		}
		return usbResult;
	}

	/**
	 * query the sub cpu application info
	 *
	 * @return
	 */
	public CommandResponseData querySubApplication() {
		CommandResponseData usbResult = new CommandResponseData();
		byte[] subAppinfoResponse = cmdResponse(new CommandApdu(PrivateCmd.ChoiceSubApplication
				.getCls(), PrivateCmd.ChoiceSubApplication.getIns(), (byte) 0x00,
				(byte) 0x01, 0));
		int statusCode = getCmdResponseStatusCode(subAppinfoResponse);
		usbResult.setStatusCode(statusCode);
		if (0x9000 == statusCode) {
			// The hex text covers the whole reply, status word included.
			usbResult.setData(GPMethods.bytesToHexString(subAppinfoResponse));
		}
		return usbResult;
	}

	/**
	 * 将子应用配置参数的返回数据整理为固定格式的参数串
	 */
	private String splitSubAppInfo(String data) {
		// Works on the hex text of the whole configuration reply, two characters per byte, and
		// expects at least 64 characters (32 bytes).
		if (null == data) {
			return null;
		}
		String retString = "";
		int len = data.length();
		int n = len - 4;
		// Characters 8-15 are reply bytes 4-7, the same four instruction bytes that the caller
		// stores directly.
		String payStr = data.substring(8, 16);
		String cmdStr = data.substring(18, 20);
		String ksnsubStr = data.substring(22, 54);
		int retLen = 0;
		// Counts how many of the 16 bytes 11-26 equal byte 9, and that count becomes the random
		// length. For example, byte 9 FF matched by eight of them gives "08".
		for (int i = 0; i < 16; i++) {

			if (cmdStr.equals(ksnsubStr.substring(i * 2, i * 2 + 2)))
				retLen++;
		}
		String strtmp = "";
		// Pads the count to two hex digits; the count never exceeds 16, which prints as "10".
		if (retLen < 16) {
			strtmp = "0" + Integer.toHexString(retLen);
		} else {
			strtmp = Integer.toHexString(retLen);
		}
		TYLog.d(TAG, "length of random in SubAppConfigParams:" + strtmp);
		String lenStr = strtmp;
		String logoStr = data.substring(54, 56);
		String pinStr = data.substring(58, 60);
		String macStr = data.substring(62, 64);

		// Output positions: 0-7 instruction bytes, 8-9 "00", 10-11 count, 12-13 byte 27, 14-15
		// byte 29, 16-19 count twice, 20-21 byte 110, 22-23 byte 31, 24-25 count. n is the hex
		// length without the status word, so byte 110 is used only when the payload reaches it;
		// otherwise "07" is used. getCommonSubAppConfigParam reads these positions back two
		// characters at a time.
		retString = payStr + "00" + lenStr + logoStr + pinStr + lenStr + lenStr + (222 <= n ? data.substring(220, 222) : "07") + macStr + lenStr;

		return retString;
	}

	/**
	 * 获取子应用配置参数
	 */
	public void getCommonSubAppConfigParam() {
		TYLog.d(TAG, "try to get sub app params");
		// P1 0x01 requests the configuration. The reply must have at least four bytes and a 90 00
		// status before anything is stored.
		byte[] getSubAppCmdParamsRes = cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdGetCmdConfigParam
				.getCls(), PrivateCmd.CommonSubCmdGetCmdConfigParam.getIns(), (byte) 0x01,
				(byte) 0x00, 0));
		if (null == getSubAppCmdParamsRes || getSubAppCmdParamsRes.length < 4) {
			TYLog.e(TAG, "get sub app params fail:response null or length error");
			// On failure nothing is written, so the static parameters keep whatever values they
			// had before.
			return;
		}
		int statusCode = getCmdResponseStatusCode(getSubAppCmdParamsRes);
		if (0x9000 != statusCode) {
			TYLog.e(TAG, "get sub app params fail,statusCode:" + statusCode);
			return;
		}
		TYLog.d(TAG, "get sub app params success");
		// Reply bytes 4 to 7 are stored as the instructions for swipe, PIN, MAC and master-key
		// update; getMscData, for example, sends the swipe one.
		CommonSubAppConfigParams.setSwipeCardIns(getSubAppCmdParamsRes[4]);
		CommonSubAppConfigParams.setPinIns(getSubAppCmdParamsRes[5]);
		CommonSubAppConfigParams.setMacIns(getSubAppCmdParamsRes[6]);
		CommonSubAppConfigParams.setMasterKeyUpdateIns(getSubAppCmdParamsRes[7]);
		String dataStr = GPMethods.bytesToHexString(getSubAppCmdParamsRes);
		dataStr = splitSubAppInfo(dataStr);
		// Each value is two hex digits from the string splitSubAppInfo built. The match count
		// feeds the swipe, PIN and MAC random lengths; byte 27 sets the downgrade length, byte 29
		// the PIN timeout length, byte 110 or 7 the batch-flow tag, and byte 31 the track type.
		CommonSubAppConfigParams.setSwipeCardRandomLen((byte) Integer.valueOf(dataStr.substring(10, 12), 16).intValue());
		CommonSubAppConfigParams.setSwipeCardDownGradeTransactionLen((byte) Integer.valueOf(dataStr.substring(12, 14), 16).intValue());
		CommonSubAppConfigParams.setInputPinTimeoutLen((byte) Integer.valueOf(dataStr.substring(14, 16), 16).intValue());
		CommonSubAppConfigParams.setInputPinRandomLen((byte) Integer.valueOf(dataStr.substring(16, 18), 16).intValue());
		CommonSubAppConfigParams.setCalculateMacRandomLen((byte) Integer.valueOf(dataStr.substring(18, 20), 16).intValue());
		CommonSubAppConfigParams.setBatchflowTag((byte) Integer.valueOf(dataStr.substring(20, 22), 16).intValue());
		CommonSubAppConfigParams.setEncTrackType((byte) Integer.valueOf(dataStr.substring(22, 24), 16).intValue());
		// The encrypt-data random length is set from the same match count as the swipe random
		// length, so after a successful read both hold the same number.
		int encrytDataRandomLen = Integer.valueOf(dataStr.substring(24, 26), 16).intValue();
		TYLog.d(TAG, "EncrytDataRandomLen:" + encrytDataRandomLen);
		CommonSubAppConfigParams.setEncrytDataRandomLen((byte) encrytDataRandomLen);
	}

	/***
	 * 自定义存储
	 *
	 * @param customType 自定义类型
	 * @param data
	 */
	public boolean customCacheStorage(int customType, byte[] data) {
		// customType 2 maps to P1 0, P2 1; type 3 to P1 1, P2 0; type 4 to P1 1, P2 1; any other
		// value to P1 0, P2 0.
		int area = 0x00;
		int util = customType == 0x02 ? 0x01 : 0x00;
		if (customType == 0x03) {
			util = 0x00;
			area = 0x01;
		}
		if (customType == 0x04) {
			util = 0x01;
			area = 0x01;
		}
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CommonSubCmdCustomCacheStorage.getCls(), PrivateCmd.CommonSubCmdCustomCacheStorage.getIns(),
				(byte) area, (byte) util, data));
	}

	public CommandResponseData writeCustomData(int addrIndex, String data) {
		CommandResponseData commandResponseData = new CommandResponseData();
		// The address goes in P1 and P2 0x01 marks a write; the text is converted with the
		// platform default charset.
		byte[] customCache = cmdResponse(
				new CommandApdu(PrivateCmd.CommonSubCmdCustomCacheStorage.getCls(), PrivateCmd.CommonSubCmdCustomCacheStorage.getIns(), (byte) addrIndex,
						(byte) 0x01, data.getBytes()));
		int statusCode = getCmdResponseStatusCode(customCache);
		commandResponseData.setStatusCode(statusCode);
		return commandResponseData;
	}

	/***
	 * 读取
	 * @param addrIndex 读取地址
	 * @return
	 */
	public CommandResponseData readCustomData(int addrIndex) {
		CommandResponseData commandResponseData = new CommandResponseData();
		// P2 0x00 marks a read at the address in P1.
		CommandApdu commandApdu = new CommandApdu(PrivateCmd.CommonSubCmdCustomCacheStorage.getCls(), PrivateCmd.CommonSubCmdCustomCacheStorage.getIns(),
				(byte) addrIndex, (byte) 0x00, 0);
		byte[] customCache = cmdResponse(commandApdu);
		int statusCode = getCmdResponseStatusCode(customCache);
		commandResponseData.setStatusCode(statusCode);
		if (statusCode == 0x9000) {
			// After the first 90 00, the same read is sent again and the text is taken from that
			// second reply. Its last two bytes are dropped and the rest is decoded with the
			// default charset; a reply of two bytes or fewer leaves the data unset.
			customCache = getValidDataFromResponse(cmdResponse(commandApdu));
			if (null != customCache && customCache.length > 2) {
				commandResponseData.setData(new String(customCache, 0, customCache.length - 2));
			}
		}
		return commandResponseData;
	}

	public CommandResponseData updateTDK(String tdk) {
		CommandResponseData commandResponseData = new CommandResponseData();
		boolean result = true;
		if (tdk == null || tdk.trim().length() == 0) {
			TYLog.i(TAG, "tdk will not be updated.");
			result = false;
			commandResponseData.setStatusCode(INVALID_ARGUMENT);
		} else {
			// Accepted trimmed lengths are 22, 24, 38, 40, 54 or 56 hex characters, i.e. 11, 12,
			// 19, 20, 27 or 28 bytes.
			if (tdk.trim().length() == 24 || tdk.trim().length() == 40 || tdk.trim().length() == 56 || tdk.trim().length() == 22 || tdk.trim().length() == 38 || tdk.trim().length() == 54) {
				TYLog.i(TAG, "prepare to update TDK");
				// An odd byte count gets FF appended, so 11, 19 and 27 bytes grow to 12, 20 and
				// 28.
				if (tdk.trim().length() / 2 % 2 != 0) {
					tdk = tdk + "FF";
				}
				// The frame is built by hand: class, instruction, P1 0x02 for this key, a
				// size-class byte in P2, a length byte, then the key. 12 bytes select 0x01, 20
				// select 0x00 and 28 select 0x02, so a 24-character key gives a 17-byte frame with
				// length 0x0C.
				byte[] readABlockCmd = new byte[5 + (tdk.trim().length() / 2)];
				byte[] cmdHead = new byte[]{PrivateCmd.CommonSubCmdUpdateWorkingKey.getCls(), PrivateCmd.CommonSubCmdUpdateWorkingKey
						.getIns(), (byte) 0x02, (byte) 0x00, (byte) 0x00};
				if ((tdk.trim().length() / 2) == 11 || (tdk.trim().length() / 2) == 12) {
					cmdHead[3] = (byte) 0x01;
				}
				if ((tdk.trim().length() / 2) == 19 || (tdk.trim().length() / 2) == 20) {
					cmdHead[3] = (byte) 0x00;
				}
				if ((tdk.trim().length() / 2) == 27 || (tdk.trim().length() / 2) == 28) {
					cmdHead[3] = (byte) 0x02;
				}
				cmdHead[4] = (byte) (tdk.trim().length() / 2);
				System.arraycopy(cmdHead, 0, readABlockCmd, 0, readABlockCmd.length - (tdk.trim().length() / 2));
				System.arraycopy(GPMethods.str2bytes(tdk), 0, readABlockCmd, readABlockCmd.length - (tdk.trim().length() / 2), (tdk.trim().length() / 2));
				// Sent with transceive directly, so the header-only logging in cmdResponse is
				// skipped.
				int statusCode = getCmdResponseStatusCode(transceive(readABlockCmd));
				commandResponseData.setStatusCode(statusCode);
				result = statusCode == 0x9000;
			} else {
				TYLog.i(TAG, "Failed updating tdk:length error.");
				result = false;
				commandResponseData.setStatusCode(INVALID_ARGUMENT);
			}
		}
		commandResponseData.setData(result);
		return commandResponseData;
	}

	public CommandResponseData updatePIK(String pik) {
		CommandResponseData commandResponseData = new CommandResponseData();
		boolean result = true;
		if (pik == null || pik.trim().length() == 0) {
			TYLog.i(TAG, "pik will not be updated.");
			result = false;
			commandResponseData.setStatusCode(INVALID_ARGUMENT);
		} else {
			if (pik.trim().length() == 24 || pik.trim().length() == 40 || pik.trim().length() == 56 || pik.trim().length() == 22 || pik.trim().length() == 38 || pik.trim().length() == 54) {
				TYLog.i(TAG, "prepare to update PIK");
				if (pik.trim().length() / 2 % 2 != 0) {
					pik = pik + "FF";
				}
				byte[] readABlockCmd = new byte[5 + (pik.trim().length() / 2)];
				// Same frame as in updateTDK, with P1 0x03.
				byte[] cmdHead = new byte[]{PrivateCmd.CommonSubCmdUpdateWorkingKey.getCls(), PrivateCmd.CommonSubCmdUpdateWorkingKey
						.getIns(), (byte) 0x03, (byte) 0x00, (byte) 0x00};
				if ((pik.trim().length() / 2) == 11 || (pik.trim().length() / 2) == 12) {
					cmdHead[3] = (byte) 0x01;
				}
				if ((pik.trim().length() / 2) == 19 || (pik.trim().length() / 2) == 20) {
					cmdHead[3] = (byte) 0x00;
				}
				if ((pik.trim().length() / 2) == 27 || (pik.trim().length() / 2) == 28) {
					cmdHead[3] = (byte) 0x02;
				}
				cmdHead[4] = (byte) (pik.trim().length() / 2);
				System.arraycopy(cmdHead, 0, readABlockCmd, 0, readABlockCmd.length - (pik.trim().length() / 2));
				System.arraycopy(GPMethods.str2bytes(pik), 0, readABlockCmd, readABlockCmd.length - (pik.trim().length() / 2), (pik.trim().length() / 2));
				int statusCode = getCmdResponseStatusCode(transceive(readABlockCmd));
				commandResponseData.setStatusCode(statusCode);
				result = statusCode == 0x9000;
			} else {
				TYLog.i(TAG, "Failed updating pik:length error.");
				result = false;
				commandResponseData.setStatusCode(INVALID_ARGUMENT);
			}
		}
		commandResponseData.setData(result);
		return commandResponseData;
	}

	public CommandResponseData updateMAK(String mak) {
		CommandResponseData commandResponseData = new CommandResponseData();
		boolean result = true;
		// Here an empty or wrong-length key only sets data to false; no status code is written,
		// unlike updateTDK and updatePIK.
		if (mak == null || mak.trim().length() == 0) {
			TYLog.i(TAG, "mak will not be updated.");
			result = false;
		} else {
			if (mak.trim().length() == 24 || mak.trim().length() == 40 || mak.trim().length() == 56 || mak.trim().length() == 22 || mak.trim().length() == 38 || mak.trim().length() == 54) {
				TYLog.i(TAG, "prepare to update MAK");
				if (mak.trim().length() / 2 % 2 != 0) {
					mak = mak + "FF";
				}
				byte[] readABlockCmd = new byte[5 + (mak.trim().length() / 2)];
				// Same frame as in updateTDK, with P1 0x04.
				byte[] cmdHead = new byte[]{PrivateCmd.CommonSubCmdUpdateWorkingKey.getCls(), PrivateCmd.CommonSubCmdUpdateWorkingKey
						.getIns(), (byte) 0x04, (byte) 0x00, (byte) 0x00};
				if ((mak.trim().length() / 2) == 11 || (mak.trim().length() / 2) == 12) {
					cmdHead[3] = (byte) 0x01;
				}
				if ((mak.trim().length() / 2) == 19 || (mak.trim().length() / 2) == 20) {
					cmdHead[3] = (byte) 0x00;
				}
				if ((mak.trim().length() / 2) == 27 || (mak.trim().length() / 2) == 28) {
					cmdHead[3] = (byte) 0x02;
				}
				cmdHead[4] = (byte) (mak.trim().length() / 2);
				System.arraycopy(cmdHead, 0, readABlockCmd, 0, readABlockCmd.length - (mak.trim().length() / 2));
				System.arraycopy(GPMethods.str2bytes(mak), 0, readABlockCmd, readABlockCmd.length - (mak.trim().length() / 2), (mak.trim().length() / 2));
				int statusCode = getCmdResponseStatusCode(transceive(readABlockCmd));
				commandResponseData.setStatusCode(statusCode);
				result = statusCode == 0x9000;
			} else {
				TYLog.i(TAG, "Failed updating mak:length error.");
				result = false;
			}
		}
		commandResponseData.setData(result);
		return commandResponseData;
	}

	/**
	 * encrypt without random or encrypt with random, depending on the sub application parameter
	 *
	 * @param random
	 * @param sourceData
	 * @return
	 */

	public CommandResponseData encryptTrack2Data(String random, String sourceData) {
		CommandResponseData commandResponseData = new CommandResponseData();
		// A null random is accepted only when the configured random length is not positive; the
		// data is then the source hex alone.
		if (random == null) {
			if (CommonSubAppConfigParams.getEncrytDataRandomLen() > 0) {
				TYLog.e(TAG, "device param random is not null");
				commandResponseData.setStatusCode(INVALID_ARGUMENT);
			} else {
				byte[] encrytData = cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getCls(),
						PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getIns(), (byte) 0x00, (byte) 0x00, GPMethods.str2bytes(sourceData)));
				int statusCode = getCmdResponseStatusCode(encrytData);
				commandResponseData.setStatusCode(statusCode);
				if (statusCode == 0x9000) {
					// The payload is returned as hex of all bytes except the final two.
					commandResponseData.setData(GPMethods.bytesToHexString(encrytData, encrytData.length - 2));
				}
			}

		} else {
			// A negative configured length rejects any random. Otherwise the random must be
			// exactly twice the configured byte count in hex characters, e.g. 4 bytes need 8
			// characters, and it is prepended to the source data.
			if (CommonSubAppConfigParams.getEncrytDataRandomLen() < 0) {
				TYLog.e(TAG, "device param random is null");
				commandResponseData.setStatusCode(INVALID_ARGUMENT);
			} else if (random.length() != (CommonSubAppConfigParams.getEncrytDataRandomLen() * 2)) {
				TYLog.e(TAG, " random length error");
				commandResponseData.setStatusCode(INVALID_ARGUMENT);
			} else {
				byte[] encrytData = cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getCls(),
						PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getIns(), (byte) 0x00, (byte) 0x00,
						GPMethods.str2bytes(random + sourceData)));
				int statusCode = getCmdResponseStatusCode(encrytData);
				commandResponseData.setStatusCode(statusCode);
				if (statusCode == 0x9000) {
					commandResponseData.setData(GPMethods.bytesToHexString(encrytData, encrytData.length - 2));
				}
			}

		}
		return commandResponseData;
	}

	/**
	 * encrypt with the key at the given index
	 *
	 * @param keyIndex
	 * @param sourceData
	 * @return
	 */

	public CommandResponseData encryptTrack2Data(int keyIndex, String sourceData) {
		// The key index in P2 takes the place of the random; the result is parsed by
		// getCommandResponseData.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getCls(),
				PrivateCmd.CommonSubCmdEncrytedTrackAndIcData.getIns(), (byte) 0x00, (byte) keyIndex, GPMethods.str2bytes(sourceData))));
	}

	/***
	 * 打开psam卡通道
	 * @param slot
	 * @return
	 */
	public CommandResponseData openPSAMCard(int slot) {
		// Slots 1, 2 and 3 map to 0x08, 0x10 and 0x20 in P2, and any other slot sends 0x00. P1
		// 0x00 opens and 0x01 closes, as in the channel methods below.
		byte slotArg = 0x00;
		if (slot == 3) {
			slotArg = 0x20;
		} else if (slot == 2) {
			slotArg = 0x10;
		} else if (slot == 1) {
			slotArg = 0x08;
		}
		return openCloseCardPipeResult(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, slotArg, 0)));
	}

	/***
	 * 关闭psam卡通道
	 * @param slot
	 * @return
	 */
	public CommandResponseData closePSAMCard(int slot) {
		byte slotArg = 0x00;
		if (slot == 3) {
			slotArg = 0x20;
		} else if (slot == 2) {
			slotArg = 0x10;
		} else if (slot == 1) {
			slotArg = 0x08;
		}
		return openCloseCardPipeResult(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, slotArg, 0)));
	}

	/***
	 * 打开msc卡通道
	 * @return
	 */
	public CommandResponseData openMsc() {
		// On this instruction P2 0x01 selects the magnetic channel, 0x02 the contact IC channel
		// and 0x04 the contactless one.
		return openCloseCardPipeResult(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) 0x01, 0)));
	}

	/***
	 * 关闭msc卡通道
	 * @return
	 */
	public CommandResponseData closeMsc() {
		return openCloseCardPipeResult(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) 0x01, 0)));
	}

	/***
	 * 打开ic通道
	 * @return
	 */
	public CommandResponseData openIC() {
		return openCloseCardPipeResult(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) 0x02, 0)));
	}

	/***
	 * 关闭ic通道
	 * @return
	 */
	public CommandResponseData closeIC() {
		return openCloseCardPipeResult(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) 0x02, 0)));
	}

	/***
	 * 打开非接通道
	 * @return
	 */
	public CommandResponseData openNFC() {
		return openCloseCardPipeResult(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x00, (byte) 0x04, 0)));
	}

	/***
	 * 关闭非接通道
	 * @return
	 */
	public CommandResponseData closeNFC() {
		return openCloseCardPipeResult(cmdResponse(new CommandApdu(PrivateCmd.CommonSubCmdOpenCloseCardPipe.getCls(),
				PrivateCmd.CommonSubCmdOpenCloseCardPipe.getIns(), (byte) 0x01, (byte) 0x04, 0)));
	}

	private CommandResponseData openCloseCardPipeResult(byte[] respData) {
		CommandResponseData commandResponseData = new CommandResponseData();
		int statusCode = getCmdResponseStatusCode(respData);
		commandResponseData.setStatusCode(statusCode);
		// data is true exactly when the status is 0x9000; a null or short reply gives status -32
		// and false.
		commandResponseData.setData(statusCode == 0x9000);
		return commandResponseData;
	}

	/***
	 * 获取设备序列号
	 * @return
	 */
	public String getDeviceSN() {
		// P1 0x01 and P2 0x06 request device info. The serial number is taken from TLV tag 0x86
		// and decoded with the default charset, and any failure gives "".
		byte[] data = cmdResponse(new CommandApdu(PrivateCmd.CmdGetDevInfo.getCls(), PrivateCmd.CmdGetDevInfo.getIns(), (byte) 0x01, (byte) 0x06, 0));
		int statusCode = getCmdResponseStatusCode(data);
		if (statusCode == 0x9000) {
			byte[] respBytes = new byte[data.length - 2];
			System.arraycopy(data, 0, respBytes, 0, data.length - 2);
			String dataSN = GPMethods.bytesToHexString(respBytes);
			Object tmpTag = TlvUtils.builderTlvMap(dataSN).get(Integer.valueOf(0x86));
			if (tmpTag == null || ((byte[]) tmpTag).length <= 0) {
				return "";
			}
			return new String((byte[]) tmpTag);
		}

		return "";
	}

	/**
	 * sha1 hash
	 *
	 * @param ZData 待 HASH 的数据
	 * @return 返回 hash 值
	 */
	public byte[] getSha1Hash(byte[] ZData) {
		byte[] receive = cmdResponse(new CommandApdu(PrivateCmd.EmvGetSha1Hash.getCls(), PrivateCmd.EmvGetSha1Hash.getIns(),
				(byte) 0x00, (byte) 0x00, ZData));
		// The last two bytes are dropped without checking the status, so a bare two-byte error
		// reply yields an empty array; the reply must have at least two bytes. The RSA and
		// pass-through methods below work the same way.
		if (null == receive) {
			TYLog.w(TAG, "getSha1Hash recv null");
			return null;
		}
		byte[] retByte = new byte[receive.length - 2];
		System.arraycopy(receive, 0, retByte, 0, receive.length - 2);
		return retByte;
	}

	/**
	 * Rsa 解密
	 *
	 * @param ZData 待 Rsa 的数据
	 * @return 返回 RSA 解密的数据
	 */
	public byte[] getRsaDecrypt(byte[] ZData) {
		byte[] receive = cmdResponse(new CommandApdu(PrivateCmd.EmvGetRsaDecrypt.getCls(), PrivateCmd.EmvGetRsaDecrypt.getIns(),
				(byte) 0x00, (byte) 0x00, ZData));
		if (null == receive) {
			TYLog.w(TAG, "getRsaDecrypt recv null");
			return null;
		}
		byte[] retByte = new byte[receive.length - 2];
		System.arraycopy(receive, 0, retByte, 0, receive.length - 2);
		return retByte;
	}

	/**
	 * emv ic 卡直通
	 *
	 * @param sendIndex 发送数据
	 * @return 返回数据
	 */
	public byte[] emvIcCardPassThrough(byte[] sendIndex) {
		byte[] receive = cmdResponse(new CommandApdu(PrivateCmd.EMVIcCardPassThrough.getCls(), PrivateCmd.EMVIcCardPassThrough.getIns(),
				(byte) 0x00, (byte) 0x00, sendIndex));
		if (null == receive) {
			TYLog.w(TAG, "emvIcCardPassThrough recv null");
			return null;
		}

		byte[] retByte = new byte[receive.length - 2];
		System.arraycopy(receive, 0, retByte, 0, receive.length - 2);
		return retByte;
	}

	/**
	 * EMV 非接卡直通
	 *
	 * @param sendIndex 发送数据
	 * @return 返回数据
	 */
	public byte[] emvNfcPassThrough(byte[] sendIndex) {
		TYLog.d(TAG, "准备发指令");
		byte[] receive = cmdResponse(new CommandApdu(PrivateCmd.EMVNfcPassThrough.getCls(), PrivateCmd.EMVNfcPassThrough.getIns(),
				(byte) 0x00, (byte) 0x00, sendIndex));
		if (null == receive) {
			TYLog.w(TAG, "emvNfcPassThrough recv null");
			return null;
		}
		TYLog.d(TAG, "指令回复完成");
		byte[] retByte = new byte[receive.length - 2];
		System.arraycopy(receive, 0, retByte, 0, receive.length - 2);
		return retByte;
	}

	/**
	 * to send force message to IC,and get back data is realData without last two bytes SW value
	 *
	 * @param sendData
	 * @return
	 */
	public CommandResponseData transmitIC(byte[] sendData) {
		// Same instruction as emvIcCardPassThrough, but the reply is split into a status and a hex
		// payload instead of being returned as trimmed bytes.
		CommandResponseData commandResponseData = getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.EMVIcCardPassThrough.getCls(),
				PrivateCmd.EMVIcCardPassThrough.getIns(), (byte) 0x00, (byte) 0x00, sendData)));
		return commandResponseData;
	}

	/**
	 * 给非接发送数据,返回时只包含回复，去除SW值
	 *
	 * @param sendData
	 * @return
	 */
	public CommandResponseData transmitRF(byte[] sendData) {
		CommandResponseData commandResponseData = getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.EMVNfcPassThrough.getCls(),
				PrivateCmd.EMVNfcPassThrough.getIns(), (byte) 0x00, (byte) 0x00, sendData)));
		return commandResponseData;
	}

	/**
	 * 给PSAM发送数据,返回时只包含回复，去除SW值
	 *
	 * @param pasmChanelId
	 * @param sendData
	 * @return
	 */
	public CommandResponseData transmitPSAM(int pasmChanelId, byte[] sendData) {
		// Channel 3 maps to 0x02 and channel 2 to 0x01 in P2; 1 and any other value send 0x00.
		byte slot = 0x00;
		if (pasmChanelId == 3) {
			slot = 0x02;
		} else if (pasmChanelId == 2) {
			slot = 0x01;
		}
		CommandResponseData commandResponseData = getCommandResponseData(
				cmdResponse(new CommandApdu(PrivateCmd.PSAMPassThrough.getCls(), PrivateCmd.PSAMPassThrough.getIns(), (byte) 0x00, slot, sendData)));
		return commandResponseData;
	}

	/***
	 * 获取随机数
	 * @return
	 */
	public CommandResponseData getEmvRandom() {
		CommandResponseData responseData = new CommandResponseData();
		byte[] respData = cmdResponse(new CommandApdu(PrivateCmd.GetEmvRandom.getCls(), PrivateCmd.GetEmvRandom.getIns(), (byte) 0x00, (byte) 0x00, 0));
		int statusCode = getCmdResponseStatusCode(respData);
		responseData.setStatusCode(statusCode);
		if (statusCode == 0x9000) {
			// Unlike getCommandResponseData, data here is the raw byte array without the status
			// word, not hex text.
			responseData.setData(cutCmdResponseStatusCode(respData));
		}
		return responseData;
	}

	/***
	 * 标签打开关闭
	 * @param tagOnOff
	 * @return
	 */
	public boolean tagSwitch(int tagOnOff) {
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.TagSwitch.getCls(), PrivateCmd.TagSwitch.getIns(), (byte) 0x00,
				(byte) tagOnOff, 0));
	}

	/***
	 * 切换读卡模式
	 * @param cardReaderModeValue
	 * @return
	 */
	public boolean selectCardReaderMode(int cardReaderModeValue) {
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CardReaderMode.getCls(), PrivateCmd.CardReaderMode.getIns(), (byte) 0x00,
				(byte) cardReaderModeValue, 0));
	}

	/***
	 * 打开标签读写模块NFC 通道
	 * @return
	 */
	public boolean openNfcChannel() {
		// P2 0x03 is sent for both opening and closing; the two differ only in the instruction.
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.OpenNfcChannel.getCls(), PrivateCmd.OpenNfcChannel.getIns(), (byte) 0x00,
				(byte) 0x03, 0));
	}

	/***
	 * 关闭标签读写模块NFC 通道
	 * @return
	 */
	public boolean closeNfcChannel() {
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.CloseNfcChannel.getCls(), PrivateCmd.CloseNfcChannel.getIns(), (byte) 0x00,
				(byte) 0x03, 0));
	}

	/***
	 * TAG卡或标签进行复位操作
	 * @return
	 */
	public CommandResponseData cardReset() {
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CardReset.getCls(), PrivateCmd.CardReset.getIns(), (byte) 0x00,
				(byte) 0x03, 0)));
	}

	/***
	 * 读取TAG卡或标签 UID
	 * @return
	 */
	public CommandResponseData readTagUid() {
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.ReadTagUid.getCls(), PrivateCmd.ReadTagUid.getIns(), (byte) 0x00,
				(byte) 0x01, 0)));
	}

	/***
	 * 写标签中的数据
	 * @param blkAdds
	 * @param data
	 * @return
	 */
	public boolean writeTagData(int blkAdds, byte[] data) {
		return isCmdExcuteSuccess(new CommandApdu(PrivateCmd.WriteTagData.getCls(), PrivateCmd.WriteTagData.getIns(), (byte) 0x00,
				(byte) blkAdds, data));
	}

	/***
	 * 读标签中的数据
	 * @param blkAddrS 起始地址
	 * @param blkAddrE 读取长度
	 * @return
	 */
	public CommandResponseData readTagData(int blkAddrS, int blkAddrE) {
		// blkAddrS goes in P2, and blkAddrE is passed as the expected response length.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.ReadTagData.getCls(), PrivateCmd.ReadTagData.getIns(), (byte) 0x00,
				(byte) blkAddrS, blkAddrE)));
	}

	/***
	 * 取数据
	 * @param data
	 * @return
	 */
	private byte[] getValidDataFromResponse(byte[] data) {
		TYLog.i(TAG, "call getValidDataFromResponse ");
		TYLog.i(TAG, "cmd response:" + GPMethods.bytesToHexString(data));
		// The reply is passed back unchanged, status word included; the null check only adds a log
		// line. Callers must strip the last two bytes themselves.
		if (null == data) {
			TYLog.e(TAG, "cmd response is null");
			data = null;
		}
		return data;
	}

	private boolean isResponseApduValid(ResponseApdu resp) {
		return resp.isSuccess() || resp.getSwValue() == 27267;
	}

	private byte[] cutCmdHead(byte[] data) {
		byte[] result = null;
		if (data != null && data.length > 4) {
			result = Arrays.copyOfRange(data, 4, data.length);
		}
		return result;
	}

	public byte[] timeout2HexByte(int timeout) {
		// Int2HexStr with width 4 followed by str2bytes gives the two bytes that nfcSearch and
		// readCard place in their data fields.
		String timeOutStr = GPMethods.Int2HexStr(timeout, 4);
		byte[] data = GPMethods.str2bytes(timeOutStr);
		return data;
	}

	/***
	 * 分包发送数据
	 * @param cls
	 * @param ins
	 * @param slot
	 * @param data
	 * @return 最后一包的返回数据
	 */
	private byte[] sendSubpackageData(byte cls, byte ins, byte slot, byte[] data) {
		byte[] result = null;
		// Up to 1024 bytes go in one command with P1 0x00. Longer data goes as full 1024-byte
		// chunks, the first with P1 0x01 and the rest with 0x02, then the remaining bytes with P1
		// 0x03. For example, 2500 bytes go out as 1024 bytes (01), 1024 bytes (02) and 452 bytes
		// (03).
		if (data.length <= MAX_DATA_LENGTH) {
			return getValidDataFromResponse(cmdResponse(new CommandApdu(cls, ins, (byte) 0x00, slot, data)));
		} else {
			if (data.length > MAX_DATA_LENGTH) {
				byte[] backData = null;
				int num = numOfPackage(data);
				for (int i = 0; i < num; i++) {
					int start = i * MAX_DATA_LENGTH;
					int end = start + MAX_DATA_LENGTH;
					byte[] realData = Arrays.copyOfRange(data, start, end);
					if (i == 0) {
						backData = getValidDataFromResponse(cmdResponse(new CommandApdu(cls, ins, (byte) 0x01, slot,
								realData)));
					} else {
						// Only a null reply stops the sequence; a chunk answered with an error
						// status does not.
						if (null != backData) {
							backData = getValidDataFromResponse(cmdResponse(new CommandApdu(
									cls, ins, (byte) 0x02, slot, realData)));
						} else {
							break;
						}
					}
				}
				if (null == backData) {
					result = null;
				} else {
					byte[] realData = Arrays.copyOfRange(data, num * MAX_DATA_LENGTH, data.length);
					// Only the reply to the final chunk is returned, raw.
					result = getValidDataFromResponse(cmdResponse(new CommandApdu(cls, ins,
							(byte) 0x03, slot, realData)));
				}
			}

		}
		return result;
	}

	/**
	 * 计算整包数量
	 *
	 * @param data
	 * @return
	 */
	private int numOfPackage(byte[] data) {
		// Floor division counts full chunks only, e.g. 2500 / 1024 = 2; the remainder is sent
		// separately.
		int num = data.length / MAX_DATA_LENGTH;
		return num;
	}

	private int certificateNumOfPackage(byte[] data) {
		// Same count for 256-byte certificate chunks, e.g. 600 / 256 = 2.
		int num = data.length / CERTIFICATE_MAX_DATA_LENGTH;
		return num;
	}

	/**
	 * 判断指令是否执行成功
	 *
	 * @param cmd
	 * @return
	 */
	private boolean isCmdExcuteSuccess(CommandApdu cmd) {
		byte[] data = getValidDataFromResponse(cmdResponse(cmd));
		// Arrays.equals is false for null and for any reply that carries data before 90 00.
		return Arrays.equals(data, RESPONSE_SUCCESS);
	}

	/**
	 * 发送Command Apdu
	 *
	 * @param cmd
	 */
	private byte[] cmdResponse(CommandApdu cmd) {
		// only the command header is logged, the data field may carry keys or PINs
		TYLog.i(TAG, "cmd send:" + GPMethods.bytesToHexString(Arrays.copyOf(apdu2Bytes(cmd), 4)));
		return transceive(apdu2Bytes(cmd));
	}

	/**
	 * 转换bytes
	 *
	 * @param cmd
	 * @return
	 */
	private byte[] apdu2Bytes(CommandApdu cmd) {
		return cmd.toByteArray();
	}

	/**
	 * 根据是否有数据域创建apdu
	 *
	 * @param cls
	 * @param ins
	 * @param slot  P1
	 * @param index P2
	 * @param data
	 * @return
	 */
	private CommandApdu createDiffCommandApduByDataField(byte cls, byte ins, byte slot, byte index, byte[] data) {
		CommandApdu commandApdu;
		// A null data argument produces a command with an expected length of 0 instead of a data
		// field.
		if (null != data) {
			commandApdu = new CommandApdu(cls, ins, slot, index, data);// 带有Data
		} else {
			commandApdu = new CommandApdu(cls, ins, slot, index, 0);// 不带有Data
		}
		return commandApdu;
	}

	/**
	 * 获取指令的执行结果
	 *
	 * @param respData
	 * @return
	 */
	private int getCmdResponseStatusCode(byte[] respData) {
		// A null, empty or one-byte reply gives -32, which never equals 0x9000, so callers treat
		// it as failure. Otherwise bytes2Int converts the last two bytes, and callers compare the
		// result with 0x9000.
		if (null == respData || respData.length < 2) {
			return -32;
		}
		byte[] respSW = new byte[]{respData[respData.length - 2], respData[respData.length - 1]};
		return GPMethods.bytes2Int(respSW);
	}

	/***
	 * 去掉尾巴 返回值
	 * @param respData
	 * @return
	 */
	private byte[] cutCmdResponseStatusCode(byte[] respData) {
		// Null gives null; any other reply must have at least two bytes.
		if (respData == null) {
			return null;
		}
		byte[] respBytes = new byte[respData.length - 2];
		System.arraycopy(respData, 0, respBytes, 0, respData.length - 2);
		return respBytes;
	}

	/***
	 * 处理返回的数据
	 * @param respData
	 * @return
	 */
	private CommandResponseData getCommandResponseData(byte[] respData) {
		ResponseApdu resp = new ResponseApdu(respData);
		CommandResponseData commandResponseData = new CommandResponseData();
		try {
			// The status is set only for a non-empty reply, and the payload, as hex text, only on
			// success. Any exception during parsing is printed, and the partly filled object is
			// still returned, never null.
			if (respData != null && respData.length > 0) {
				commandResponseData.setStatusCode(resp.getSwValue());
				if (resp.isSuccess()) {
					commandResponseData.setData(GPMethods.bytesToHexString(resp.getData()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commandResponseData;
	}

	public boolean updateCertificateKey(String certificateKey) {
		// The key is hex text; the result is true only for a 90 00 status.
		byte[] commandData = GPMethods.str2bytes(certificateKey);
		byte[] response = cmdResponse(new CommandApdu(PrivateCmd.UpdateCertificationKey.getCls(),
				PrivateCmd.UpdateCertificationKey.getIns(), (byte) 0x00, (byte) 0x00, commandData));
		int statusCode = getCmdResponseStatusCode(response);
		return statusCode == 0x9000;
	}

	public String getCertificateRandom() {
		// Requests 8 bytes; the payload is returned as hex, or null for any status other than
		// 0x9000.
		byte[] response = cmdResponse(new CommandApdu(PrivateCmd.GetCertificationRandom.getCls(),
				PrivateCmd.GetCertificationRandom.getIns(), (byte) 0x00, (byte) 0x00, 8));
		int statusCode = getCmdResponseStatusCode(response);
		String returnRandom = null;

		//9000
		if (statusCode == 0x9000) {
			byte[] respBytes = new byte[response.length - 2];
			System.arraycopy(response, 0, respBytes, 0, response.length - 2);
			returnRandom = GPMethods.bytesToHexString(respBytes);
		}
		return returnRandom;
	}


	public boolean injectCertificate(int index, String certpath, String pin) {
		File file = new File(certpath);
		boolean result = false;
		// A missing file returns false before any command is sent.
		if (!file.exists()) {
			TYLog.e("insertCertificate", "cert not exist!");
			return result;
		}
		byte[] fileData = CertificateUtils.getFileStream(certpath);
		if (null != fileData) {
			String s_oid = "AAAA";
			String s_index = GPMethods.int2String(index, 2);
			String s_type = "01";
			String s_len = GPMethods.paddingLeft0(Integer.toHexString(3 + fileData.length), 4);
			String l_oid = GPMethods.int2String(index + 1, 2);
			String l_len = GPMethods.paddingLeft0(Integer.toHexString(fileData.length), 4);
			// Header fields are concatenated as hex text: AAAA, the index, 01, the length 3 + file
			// size, index + 1, then the file size. Each length is two bytes from
			// Integer.toHexString, so a 100-byte file gives 0067 for 103 and 0064 for 100.
			String tmp = s_oid + s_index + s_type + s_len + l_oid + l_len;
			byte[] headByte = GPMethods.str2bytes(tmp);

			byte[] certDataTmp = CertificateUtils.addBytes(headByte, fileData);

			// getSha1Hash has the device hash the header plus the file and returns the hash
			// without its status word, and that hash is appended so the uploaded block ends with
			// its own digest.
			byte[] certData = CertificateUtils.addBytes(certDataTmp, getSha1Hash(certDataTmp));
			int p1 = 0x00;
			// The block goes out in 256-byte chunks, then the PIN is sent with P1 0x01 and P2
			// 0x01. The PIN is sent even if the upload failed, and true requires 90 00 on both the
			// last upload reply and the PIN command.
			byte[] response1 = sendCertificateSubpackageData(PrivateCmd.CertificateInsert.getCls(),
					PrivateCmd.CertificateInsert.getIns(), (byte) p1, certData);
			byte[] checkPwd = GPMethods.str2bytes(pin);
			byte[] response2 = cmdResponse(new CommandApdu(PrivateCmd.CertificateInsert.getCls(),
					PrivateCmd.CertificateInsert.getIns(), (byte) 0x01, (byte) 0x01, checkPwd));
			int statusCode1 = getCmdResponseStatusCode(response1);
			int statusCode2 = getCmdResponseStatusCode(response2);
			//9000
			if (statusCode1 == 0x9000 && statusCode2 == 0x9000) {
				result = true;
			}
		}
		return result;
	}


	/***
	 * 证书分包发送数据
	 */
	private byte[] sendCertificateSubpackageData(byte cls, byte ins, byte indata, byte[] data) {
		byte[] result = null;
		// Data up to 256 bytes goes in one command with P1 0 and indata in P2. Longer data uses P1
		// 0 with the chunk number in P2: 600 bytes go as chunks 0 and 1 of 256 bytes and chunk 2
		// of 88, and indata is not used on that path.
		if (data.length <= CERTIFICATE_MAX_DATA_LENGTH) {
			return cmdResponse(new CommandApdu(cls, ins, (byte) 0x00, indata, data));
		} else {
			byte[] backData = null;
			byte p1 = 0x00;
			int num = certificateNumOfPackage(data);
			for (int i = 0; i < num; i++) {
				int start = i * CERTIFICATE_MAX_DATA_LENGTH;
				int end = start + CERTIFICATE_MAX_DATA_LENGTH;
				byte[] realData = Arrays.copyOfRange(data, start, end);
				backData = cmdResponse(new CommandApdu(cls, ins, (byte) p1, (byte) i, realData));

			}
			// Only the reply to the last full chunk is checked for null before the remainder is
			// sent.
			if (null == backData) {
				result = null;
			} else {
				byte[] realData = Arrays.copyOfRange(data, num * CERTIFICATE_MAX_DATA_LENGTH, data.length);
				result = cmdResponse(new CommandApdu(cls, ins, (byte) p1, (byte) num, realData));
			}
		}
		return result;
	}


	public CommandResponseData rsaEncDecData(int rsaIndex, byte[] rsaData) {
		// The RSA key index goes in P1 and the data in the data field.
		return getCommandResponseData(cmdResponse(new CommandApdu(PrivateCmd.CmdEncDecRsaData.getCls(), PrivateCmd.CmdEncDecRsaData.getIns(),
				(byte) rsaIndex, (byte) 0x00, rsaData)));
	}

	/***
	 * 更新RSA密钥
	 * @param rsaIndex 索引
	 * @param rsaKey 密钥
	 * @return 是否更新成功
	 */
	public CommandResponseData saveRSAKey(int rsaIndex, byte[] rsaKey) {
		CommandResponseData commandResponseData = new CommandResponseData();
		// P1 0x00 stores the key at the index in P2; clearRSAKey uses P1 0x01 with no data and no
		// expected length.
		int statusCode = getCmdResponseStatusCode(cmdResponse(new CommandApdu(PrivateCmd.CmdUpdateRsaKey.getCls(), PrivateCmd.CmdUpdateRsaKey.getIns(),
				(byte) 0x00, (byte) rsaIndex, rsaKey)));
		commandResponseData.setStatusCode(statusCode);
		return commandResponseData;
	}

	/***
	 * 清除RSA密钥
	 * @param rsaIndex 索引
	 * @return 返回是否成功
	 */
	public CommandResponseData clearRSAKey(byte rsaIndex) {
		CommandResponseData commandResponseData = new CommandResponseData();
		int statusCode = getCmdResponseStatusCode(cmdResponse(new CommandApdu(PrivateCmd.CmdUpdateRsaKey.getCls(), PrivateCmd.CmdUpdateRsaKey.getIns(),
				(byte) 0x01, rsaIndex)));
		commandResponseData.setStatusCode(statusCode);
		return commandResponseData;
	}

	/**
	 * 生成CSR，暂未实现
	 *
	 * @return
	 */
	public byte[] generateCSR() {
		return null;
	}
}
