package com.landicorp.android.mpos.reader;

/**
 * Result of PrivaDorMPOS.inputPinAndGegetTrack: the swiped card's number, tracks 2 and 3 with 'D'
 * as separator, and the PIN block as upper-case hex.
 */
public interface InputPinAndGegetTrackListener {

	void onInputPinAndGetTrackSucc(String cardNo, String track2, String track3, String pinData);

	void onError(int code, String msg);
}
