// Stand-in for the EMV reader vendor's communication SDK (com.landicorp.emv.comm.api):
// the link kinds a reader is opened over, and the listener a device search reports to.
package com.landicorp.emv.comm.api;

public abstract class CommunicationManagerBase {

	public enum DeviceCommunicationChannel {
		BLUETOOTH
	}

	public interface DeviceSearchListener {
		/** One device was found; its identifier is the Bluetooth address. */
		void discoverOneDevice(DeviceInfo deviceInfo);

		void discoverComplete();
	}
}
