/*
 * Receives either a plain success or an error code with a message once the reader's EMV stop
 * completes.
 */
package com.landicorp.android.mpos.reader;

/**
 * Result of PrivaDorMPOS.PBOCStop.
 */
public interface PBOCStopListener {

	void onPBOCStopSuccess();

	void onError(int code, String msg);
}
