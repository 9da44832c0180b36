/*
 * The tests power on a ReaderDevice at a Bluetooth address and open it through PrivaDorReader.
 * They load a master key into slot 0, then ask calculateMacEcb for a MAC. Each listener puts its
 * answer in a blocking queue, and next waits up to ten seconds for it. One test loads a work key
 * enciphered under the master key and compares the reader's MAC with ecbMac computed locally. The
 * other checks the error code when no MAC key is loaded.
 */
package com.landicorp.android.mpos.reader;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.device.ReaderDevice;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;

/** The ECB MAC command of PrivaDorReader against the reader stand-in. */
public class PrivaDorReaderTest {

	/**
	 * The same address is used to power on the device and to identify it when opening.
	 */
	private static final String ADDR = "02:00:00:00:00:02";
	/**
	 * Both keys are 16 bytes, used as two-key triple DES by des.
	 */
	private static final byte[] TMK = bytes("11223344556677888877665544332211");
	private static final byte[] MAK = bytes("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");

	/**
	 * Each callback adds one entry and next takes it off. add throws if the four places are full.
	 */
	private final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(4);
	private ReaderDevice device;
	private PrivaDorReader reader;

	@Before
	public void setUp() throws Exception {
		device = ReaderDevice.powerOn(ADDR, "M35000124", "");
		reader = PrivaDorReader.getInstance_2();
		DeviceInfo info = new DeviceInfo();
		info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		info.setIdentifier(ADDR);
		reader.openDevice(info, new BasicReaderListeners.OpenDeviceListener() {
			public void openSucc() { answers.add("ok"); }
			public void openFail() { answers.add("fail"); }
		});
		// The open must succeed before any test runs.
		assertEquals("ok", next());
		device.loadMasterKey(0, TMK);
	}

	@After
	public void tearDown() {
		device.powerOff();
	}

	@Test
	public void macComesBackFromTagFF0E() throws Exception {
		// Enciphering the two 8-byte MAK blocks under TMK gives 16 bytes. The check value is the
		// first 4 bytes of an all-zero block enciphered under MAK.
		byte[] cipher = des(Cipher.ENCRYPT_MODE, TMK, MAK);
		byte[] kcv = des(Cipher.ENCRYPT_MODE, MAK, new byte[8]);
		// The key record is the 16 enciphered bytes followed by the 4 check bytes, 20 in all.
		byte[] load = new byte[20];
		System.arraycopy(cipher, 0, load, 0, 16);
		System.arraycopy(kcv, 0, load, 16, 4);
		device.loadWorkKey(3, 0, load);
		byte[] data = "0200702406C020C09A11".getBytes();
		assertEquals(ecbMac(data), mac(data));
	}

	@Test
	public void macWithoutAMacKeyReportsError19() throws Exception {
		// No work key was loaded in this test, so the reader reports error 19.
		assertEquals("19", mac(new byte[]{1, 2, 3}));
	}

	/**
	 * Success yields the MAC bytes as a String and failure yields the decimal code, so the caller
	 * tells them apart by content only.
	 */
	private String mac(byte[] data) throws Exception {
		reader.calculateMacEcb(new MPocCalculateMacDataIn((byte) 0, data), new BasicReaderListeners.CalcMacListener() {
			public void onCalcMacSucc(byte[] mac) { answers.add(new String(mac)); }
			public void onError(int code, String msg) { answers.add(String.valueOf(code)); }
		});
		return (String) next();
	}

	private Object next() throws InterruptedException {
		Object o = answers.poll(10, TimeUnit.SECONDS);
		if (o == null) {
			// Failing here keeps a silent reader from blocking the test.
			throw new AssertionError("no answer from the reader");
		}
		return o;
	}

	/** XOR of the 8-byte blocks; its left hex half enciphered, XORed with the right half, enciphered; first 8 hex characters. */
	private static String ecbMac(byte[] data) throws Exception {
		byte[] x = new byte[8];
		// The last block is padded as if with zeros: with 20 bytes, bytes 16 to 19 fold into x[0]
		// to x[3] only.
		for (int i = 0; i < data.length; i++) {
			x[i % 8] ^= data[i];
		}
		// The 8 XORed bytes become 16 uppercase hex characters. h[0..7] is the left half and
		// h[8..15] the right half.
		byte[] h = hex(x).getBytes();
		byte[] r = des(Cipher.ENCRYPT_MODE, MAK, java.util.Arrays.copyOf(h, 8));
		for (int i = 0; i < 8; i++) {
			r[i] ^= h[8 + i];
		}
		// The 16 hex characters are cut to the first 8.
		return hex(des(Cipher.ENCRYPT_MODE, MAK, r)).substring(0, 8);
	}

	/**
	 * The 16-byte key is stretched to K1 K2 K1 for DESede. With NoPadding, data must be a multiple
	 * of 8 bytes.
	 */
	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		byte[] k = java.util.Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Masking with 0xFF keeps negative bytes from printing as sign-extended values.
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	private static byte[] bytes(String s) {
		// Each pair of hex characters gives one byte. An odd final character is dropped.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
