// Stand-in for the EMV reader vendor's communication SDK (com.landicorp.emv.comm.api):
// the callback a Bluetooth link reports a data exchange through.
package com.landicorp.emv.comm.api;

public interface CommunicationCallBack {

	void onSendOK();

	void onProgress(byte[] data);

	void onReceive(byte[] data);

	void onTimeout();

	void onError(int code, String msg);
}
