// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader): a command sent to the reader.
package com.landicorp.mpos.reader;

public abstract class AbstractPacket {

	/** The bytes that go over the link. */
	public abstract byte[] pack();
}
