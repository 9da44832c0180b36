package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.StartPBOCResult;

/**
 * Result of PrivaDorMPOS.startPBOC: the PIN block and field 55 data of an approved or online
 * transaction, or the error that ended it.
 */
public interface PBOCStartListener {

	void onPBOCStartSuccess(StartPBOCResult startPBOCResult);

	void onError(int code, String msg);
}
