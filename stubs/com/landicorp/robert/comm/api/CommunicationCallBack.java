// Stand-in for the MPOS reader vendor's communication SDK (com.landicorp.robert.comm.api):
// the callback a Bluetooth link reports a data exchange through.
package com.landicorp.robert.comm.api;

public interface CommunicationCallBack {

	void onSendOK();

	void onProgress(byte[] data);

	void onReceive(byte[] data);

	void onTimeout();

	void onError(int code, String msg);
}
