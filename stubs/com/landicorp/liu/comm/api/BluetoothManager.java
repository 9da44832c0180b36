// Stand-in for the reader vendor's Bluetooth link settings (com.landicorp.liu.comm.api): whether a
// reader must be paired before it is opened (1) or not (0), and the pause in ms the link takes
// between opening and the first exchange. Both come from the system properties
// landicorp.bt.needPair and landicorp.bt.sleepTime, and can be changed with the setters.
package com.landicorp.liu.comm.api;

public class BluetoothManager {
	private static int needPair = Integer.getInteger("landicorp.bt.needPair", 1);
	private static int sleepTime = Integer.getInteger("landicorp.bt.sleepTime", 0);

	public static int getNeedPair() {
		return needPair;
	}

	public static void setNeedPair(int need) {
		if (need != 0 && need != 1) {
			throw new IllegalArgumentException("needPair is 0 or 1");
		}
		needPair = need;
	}

	public static int getSleepTime() {
		return sleepTime;
	}

	public static void setSleepTime(int ms) {
		if (ms < 0) {
			throw new IllegalArgumentException("sleepTime < 0");
		}
		sleepTime = ms;
	}
}
