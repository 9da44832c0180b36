package com.landicorp.android.mpos.reader;

import android.content.Context;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.android.mpos.reader.util.FormatTranUtils;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The MPOS reader as the payment code uses it: one PrivaDorReader, with PBOC start and stop and a
 * combined swipe, track and PIN call built from the reader's own commands. All callbacks arrive on
 * the reader's link thread.
 */
public class PrivaDorMPOS {

	/** The card refused the transaction (AAC). */
	public static final int ERR_DECLINED = 10;

	/** Seconds allowed for the online PIN of a PBOC transaction. */
	private static final int PBOC_PIN_TIMEOUT = 60;

	private static PrivaDorMPOS instance;

	private final PrivaDorReader reader;

	private PrivaDorMPOS() {
		reader = PrivaDorReader.getInstance_2();
	}

	public synchronized static PrivaDorMPOS getInstance(Context context) {
		if (instance == null) {
			instance = new PrivaDorMPOS();
		}
		return instance;
	}

	public boolean isConnected() {
		return reader.isConnected();
	}

	public void openDevice(DeviceInfo deviceInfo, BasicReaderListeners.OpenDeviceListener listener) {
		reader.openDevice(deviceInfo, listener);
	}

	public void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener) {
		reader.getDeviceInfo(listener);
	}

	public void loadMasterKey(byte index, byte[] key, BasicReaderListeners.LoadMasterKeyListener listener) {
		reader.loadMasterKey(index, key, listener);
	}

	public void loadPinKey(byte index, byte[] key, BasicReaderListeners.LoadPinKeyListener listener) {
		reader.loadPinKey(index, key, listener);
	}

	public void loadTrackKey(byte index, byte[] key, BasicReaderListeners.LoadTrackKeyListener listener) {
		reader.loadTrackKey(index, key, listener);
	}

	public void loadMacKey(byte index, byte[] key, BasicReaderListeners.LoadMacKeyListener listener) {
		reader.loadMacKey(index, key, listener);
	}

	public void waitingCard(BasicReaderListeners.WaitCardType type, String amount, String tip, int timeout, BasicReaderListeners.WaitingCardListener listener) {
		reader.waitingCard(type, amount, tip, timeout, listener);
	}

	public void getPANPlain(BasicReaderListeners.GetPANListener listener) {
		reader.getPANPlain(listener);
	}

	public void getTrackDataPlain(BasicReaderListeners.GetTrackDataPlainListener listener) {
		reader.getTrackDataPlain(listener);
	}

	public void qpbocStartTrade(MPosQPBOCStartTradeParameter parameter, BasicReaderListeners.QpbocStartListener listener) {
		reader.qpbocStartTrade(parameter, listener);
	}

	public void cancleTrade() {
		reader.cancleTrade();
	}

	public void printSlip(int pages, List<MPosPrintLine> lines, int timeout, BasicReaderListeners.PrintListener listener) {
		reader.printSlip(pages, lines, timeout, listener);
	}

	/**
	 * PIN entry bound to param's card number; the 12-digit amount is shown on the reader.
	 */
	public void inputPin(InputPinParameter param, BasicReaderListeners.InputPinListener listener) {
		reader.inputPin(param.getCardNO(), bcd(param.getAmount()), param.getTimeout(), listener);
	}

	/**
	 * For a swiped card: reads its number and tracks, then takes the PIN for that number. The
	 * first failing step ends the call with its error.
	 */
	public void inputPinAndGegetTrack(final InputPinParameter param, final InputPinAndGegetTrackListener listener) {
		reader.getPANPlain(new BasicReaderListeners.GetPANListener() {
			@Override
			public void onGetPANSucc(final String pan) {
				reader.getTrackDataPlain(new BasicReaderListeners.GetTrackDataPlainListener() {
					@Override
					public void onGetTrackDataPlainSucc(String track1, final String track2, final String track3) {
						reader.inputPin(pan, bcd(param.getAmount()), param.getTimeout(), new BasicReaderListeners.InputPinListener() {
							@Override
							public void onInputPinSucc(byte[] pinBlock) {
								listener.onInputPinAndGetTrackSucc(pan, track2.replace("=", "D"),
										track3 == null ? null : track3.replace("=", "D"), ByteUtils.byteArray2HexString(pinBlock));
							}

							@Override
							public void onError(int code, String msg) {
								listener.onError(code, msg);
							}
						});
					}

					@Override
					public void onError(int code, String msg) {
						listener.onError(code, msg);
					}
				});
			}

			@Override
			public void onError(int code, String msg) {
				listener.onError(code, msg);
			}
		});
	}

	/**
	 * Runs the reader's EMV kernel on the chip card. emvListener gets the card data (or the
	 * kernel's error); then, when the card asks to go online, the PIN is taken and startListener
	 * gets the PIN block with the field 55 data. An offline approval gives an all-FF PIN block (no
	 * PIN taken); a refusal is reported to startListener as ERR_DECLINED.
	 */
	public void startPBOC(StartPBOCParam param, final BasicReaderListeners.EMVProcessListener emvListener, final PBOCStartListener startListener) {
		final byte[] amount = bcd(param.getAuthorizedAmount());
		List<BERTLV> transData = new ArrayList<BERTLV>();
		transData.add(new BERTLV("9C", new byte[]{param.getTransactionType()}));
		transData.add(new BERTLV("9F02", amount));
		transData.add(new BERTLV("9F03", bcd(param.getOtherAmount())));
		transData.add(new BERTLV("9A", bcd(param.getDate())));
		transData.add(new BERTLV("9F21", bcd(param.getTime())));
		reader.startEMVProcess(transData, param.isForceOnline(), !param.isForbidContactCard(), !param.isForbidContactlessCard(),
				new BasicReaderListeners.EMVProcessListener() {
					@Override
					public void onEMVProcessSucc(MPosEMVProcessResult result) {
						emvListener.onEMVProcessSucc(result);
						final StartPBOCResult startResult = new StartPBOCResult();
						startResult.setICCardData(result.getICCardData());
						if (result.getCryptogramType() == MPosEMVProcessResult.ARQC) {
							startResult.setOption(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST);
							reader.inputPin(result.getPan(), amount, PBOC_PIN_TIMEOUT, new BasicReaderListeners.InputPinListener() {
								@Override
								public void onInputPinSucc(byte[] pinBlock) {
									startResult.setPwdData(pinBlock);
									startListener.onPBOCStartSuccess(startResult);
								}

								@Override
								public void onError(int code, String msg) {
									startListener.onError(code, msg);
								}
							});
						} else if (result.getCryptogramType() == MPosEMVProcessResult.TC) {
							startResult.setOption(StartPBOCResult.StartPBOCResultOption.APPROVE);
							startResult.setPwdData(ByteUtils.hexString2ByteArray("FFFFFFFFFFFFFFFF"));
							startListener.onPBOCStartSuccess(startResult);
						} else {
							startListener.onError(ERR_DECLINED, "卡片拒绝交易");
						}
					}

					@Override
					public void onError(int code, String msg) {
						emvListener.onError(code, msg);
					}
				});
	}

	/**
	 * Ends the PBOC transaction on the card.
	 */
	public void PBOCStop(final PBOCStopListener listener) {
		reader.stopEMVProcess(new BasicReaderListeners.EMVStopListener() {
			@Override
			public void onEMVStopSucc() {
				listener.onPBOCStopSuccess();
			}

			@Override
			public void onError(int code, String msg) {
				listener.onError(code, msg);
			}
		});
	}

	/** Digits packed two to a byte ("000000000150" gives 00 00 00 00 01 50); null stays null. */
	private static byte[] bcd(String digits) {
		return digits == null ? null : FormatTranUtils.ASCString2BCD_2(digits);
	}
}
