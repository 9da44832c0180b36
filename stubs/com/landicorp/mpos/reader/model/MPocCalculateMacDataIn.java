// Stand-in for the MPOS reader vendor's SDK (com.landicorp.mpos.reader.model): input of the
// reader's MAC command (key index FF0C, data FF0D).
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPocCalculateMacDataIn {

	private final byte keyIndex;
	private final byte[] macData;

	public MPocCalculateMacDataIn(byte keyIndex, byte[] macData) {
		this.keyIndex = keyIndex;
		this.macData = macData;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		list.add(new BERTLV("FF0C", new byte[]{keyIndex}));
		list.add(new BERTLV("FF0D", macData));
		return list;
	}
}
