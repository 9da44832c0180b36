/*
 * Adds a MAC-calculation command to BasicReader and exposes the reader as a lazily created
 * singleton. calculateMacEcb records the listener and sets CAL_MAC_ECB as the current command,
 * builds the request through pakcetCalculateMacEcbCmd and sends it. When the reply arrives,
 * processRespPacket lets the base class handle it first. Then, for this command only, it pulls the
 * FF0E TLV out of the reply data and hands that TLV's value bytes to the listener.
 */
package com.landicorp.android.mpos.reader;

import com.landicorp.mpos.reader.AbstractPacket;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.BasicRequestPacket;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.TlvUtils;

public class PrivaDorReader extends BasicReader {

	private static PrivaDorReader reader;

	/**
	 * Its bytes FF 8A 02 01 00 are the CLA, INS, P1, P2 and Le that pakcetCalculateMacEcbCmd sets,
	 * and processRespPacket matches mCommandId against it.
	 */
	public static final long CAL_MAC_ECB = 0xFF8A020100L;

	@Override
	public void processRespPacket(BasicResponsePacket responsePacket) {
		super.processRespPacket(responsePacket);
		if (mCommandId == CAL_MAC_ECB) {
			// With no listener the reply is dropped and no error is raised.
			if (calcMacListener == null)
				return;
			if (responsePacket.getData() != null) {
				BERTLV macTlv = TlvUtils.parseTLV(responsePacket.getData())
						.get("FF0E");
				if (macTlv != null) {
					calcMacListener.onCalcMacSucc(macTlv.getValueBytes());
				} else {
					processError(19);
				}
			} else {
				processError(19);
			}
		}
	}

	public static BasicReader getInstance() {
		return getInstance_2();
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance; a failing constructor
	 * leaves the field null, returns null and lets the next call try again.
	 */
	public synchronized static PrivaDorReader getInstance_2() {
		if (reader != null) {
			return reader;
		} else {
			try {
				reader = new PrivaDorReader();
			} catch (Exception e) {
				reader = null;
			}
			return reader;
		}
	}

	public synchronized void calculateMacEcb(MPocCalculateMacDataIn mPocCalculateMacDataIn, BasicReaderListeners.CalcMacListener calc) {
		// The listener and command id must be set before sending, so the reply is routed here.
		// Build or send failures are printed and reported as error 19.
		this.calcMacListener = calc;
		mCommandId = CAL_MAC_ECB;
		try {
			AbstractPacket packet = pakcetCalculateMacEcbCmd(mPocCalculateMacDataIn);
			request(packet);
		} catch (Exception e) {
			e.printStackTrace();
			processError(19);
		}
	}

	public AbstractPacket pakcetCalculateMacEcbCmd(MPocCalculateMacDataIn mPocCalculateMacDataIn) throws Exception{
		BasicRequestPacket packet = new BasicRequestPacket();
		packet.setCla((byte) 0xFF);
		packet.setIns((byte) 0x8A);
		packet.setP1((byte) 0x02);
		packet.setP2((byte) 0x01);
		packet.setData(TlvUtils.makeTlvHex(mPocCalculateMacDataIn.toTLVs()));
		packet.setLe((byte) 0x00);
		return packet;
	}
}
