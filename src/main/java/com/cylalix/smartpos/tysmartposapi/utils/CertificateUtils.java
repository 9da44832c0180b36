/*
 * Reads a whole file into a byte array and joins two byte arrays end to end; both are independent
 * static helpers with no shared state.
 */
package com.cylalix.smartpos.tysmartposapi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CertificateUtils {


	/**
	 * to get file stream
	 * @param path
	 * @return
	 */
	public static byte[] getFileStream(String path) {
		// Stays null if opening the file fails; any exception is printed and swallowed rather than
		// passed to the caller.
		byte[] PickContactsImage = null;

		FileInputStream inStream = null;
		try {

			File file = new File(path);
			inStream = new FileInputStream(file);
			PickContactsImage = new byte[inStream.available()];
			inStream.read(PickContactsImage);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(inStream != null){
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return PickContactsImage;
	}

	/**
	 * to add bytes
	 * @param data1
	 * @param data2
	 * @return
	 */
	public static byte[] addBytes(byte[] data1, byte[] data2) {
		// The result holds data1 followed by data2, so {1,2} and {3} give {1,2,3}.
		byte[] data3 = new byte[data1.length + data2.length];
		System.arraycopy(data1, 0, data3, 0, data1.length);
		System.arraycopy(data2, 0, data3, data1.length, data2.length);
		return data3;
	}
}
