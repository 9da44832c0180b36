// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader): the callbacks each
// reader command answers through, and the card kinds.
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;

public class BasicReaderListeners {

	/** Which card kinds a wait accepts. */
	public enum WaitCardType {
		MAGNETIC_IC_CARD_RFCARD
	}

	/** The kind of card found. */
	public enum CardType {
		IC_CARD, MAGNETIC_CARD, RF_CARD
	}

	/** Outcome of a contactless transaction. */
	public enum QpbocStartTrade {
		ONLINE, APPROVE, DECLINE
	}

	public interface ErrorListener {
		void onError(int code, String msg);
	}

	public interface OpenDeviceListener {
		void openSucc();

		void openFail();
	}

	public interface GetDeviceInfoListener extends ErrorListener {
		void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);
	}

	public interface LoadMasterKeyListener extends ErrorListener {
		void onLoadMasterKeySucc();
	}

	public interface LoadPinKeyListener extends ErrorListener {
		void onLoadPinKeySucc();
	}

	public interface LoadTrackKeyListener extends ErrorListener {
		void onLoadTrackKeySucc();
	}

	public interface LoadMacKeyListener extends ErrorListener {
		void onLoadMacKeySucc();
	}

	public interface CalcMacListener extends ErrorListener {
		void onCalcMacSucc(byte[] mac);
	}

	public interface WaitingCardListener extends ErrorListener {
		void onWaitingCardSucc(CardType cardType);

		void onProgressMsg(String msg);
	}

	public interface GetPANListener extends ErrorListener {
		void onGetPANSucc(String pan);
	}

	public interface GetTrackDataPlainListener extends ErrorListener {
		/** tracks 1, 2 and 3 as read, track 2 and 3 with '=' as separator */
		void onGetTrackDataPlainSucc(String track1, String track2, String track3);
	}

	public interface InputPinListener extends ErrorListener {
		/** the PIN block (ISO 9564 format 0) under the PIN key, or eight FF bytes when no PIN was keyed */
		void onInputPinSucc(byte[] pinBlock);
	}

	public interface EMVProcessListener extends ErrorListener {
		void onEMVProcessSucc(MPosEMVProcessResult result);
	}

	public interface EMVStopListener extends ErrorListener {
		void onEMVStopSucc();
	}

	public interface QpbocStartListener extends ErrorListener {
		/** icData is the hex of the field 55 TLVs; expireData is YYMMDD */
		void onQpbocStartSucc(QpbocStartTrade result, String icData, String cardNo, String track2, String cardSerialNumber, String expireData, String dataJson);
	}

	public interface PrintListener extends ErrorListener {
		void onPrintSucc();
	}
}
