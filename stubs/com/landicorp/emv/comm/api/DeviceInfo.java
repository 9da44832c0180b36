// Stand-in for the EMV reader vendor's communication SDK (com.landicorp.emv.comm.api):
// which reader to open, by link kind and identifier (the Bluetooth address).
package com.landicorp.emv.comm.api;

public class DeviceInfo {

	private CommunicationManagerBase.DeviceCommunicationChannel devChannel;
	private String identifier;

	public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel devChannel) {
		this.devChannel = devChannel;
	}

	public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() {
		return devChannel;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
