// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader.model): what the reader's
// EMV kernel read from the card and the cryptogram the card gave.
package com.landicorp.mpos.reader.model;

public class MPosEMVProcessResult {

	/** 9F27 values */
	public static final byte AAC = 0x00, TC = 0x40, ARQC = (byte) 0x80;

	private final String pan, track2, panSerial, expireData;
	private final byte cryptogramType;
	private final byte[] icCardData;

	public MPosEMVProcessResult(String pan, String track2, String panSerial, String expireData, byte cryptogramType, byte[] icCardData) {
		this.pan = pan;
		this.track2 = track2;
		this.panSerial = panSerial;
		this.expireData = expireData;
		this.cryptogramType = cryptogramType;
		this.icCardData = icCardData;
	}

	public String getPan() {
		return pan;
	}

	/** track 2 equivalent data, separator D */
	public String getTrack2() {
		return track2;
	}

	public String getPanSerial() {
		return panSerial;
	}

	/** YYMMDD */
	public String getExpireData() {
		return expireData;
	}

	public byte getCryptogramType() {
		return cryptogramType;
	}

	/** the TLVs for field 55 */
	public byte[] getICCardData() {
		return icCardData;
	}
}
