// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader.model): a contactless
// (qPBOC) transaction's terminal data.
package com.landicorp.mpos.reader.model;

public class MPosQPBOCStartTradeParameter {

	private byte onlineFlag;
	private byte tradeType;
	private String tradeAmount;
	private String date;
	private String time;

	/** 1 online, 0 offline */
	public void setOnlineFlag(byte onlineFlag) {
		this.onlineFlag = onlineFlag;
	}

	public byte getOnlineFlag() {
		return onlineFlag;
	}

	public void setTradeType(byte tradeType) {
		this.tradeType = tradeType;
	}

	public byte getTradeType() {
		return tradeType;
	}

	/** 12 digits in minor units */
	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	public String getTradeAmount() {
		return tradeAmount;
	}

	/** yyMMdd */
	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	/** HHmmss */
	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}
}
