// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader.model): the reader's identity.
package com.landicorp.mpos.reader.model;

public class MPosDeviceInfo {
	/** serial number of the reader */
	public String deviceSN;
	/** customer serial number written into the reader; may be empty */
	public String clientSN;
}
