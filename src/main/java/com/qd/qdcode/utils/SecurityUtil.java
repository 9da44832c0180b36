/*
 * Static helpers for converting between hex strings, byte arrays and integers, and for padding and
 * cryptography over data given as hex strings. The usual flow is that `hexDecode` turns hex into
 * bytes, a JCE operation or local loop runs over them, and `hexEncode(...).toUpperCase()` returns
 * hex again. The MAC methods pad the message, then chain 8-byte blocks through `des`, which
 * encrypts or decrypts a buffer in place. The class has no fields, so calls share no state and may
 * come in any order. Most methods catch failures and return null (false for the verifiers) instead
 * of throwing.
 */
package com.qd.qdcode.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

	/**
	 * Decodes the bytes as UTF-8 and returns null for null input; UTF-8 is a charset every Java
	 * platform must support, so the catch branch is not reached in practice.
	 */
	public static String byteToString(byte[] idn) {
		String strIDN = null;
		if (idn == null) {
			return null;
		} else {
			try {
				strIDN = new String(idn, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return strIDN;
		}
	}

	/**
	 * 字符串转二进制数组
	 */
	public static byte[] str2bytes(String hexString) {
		// Null, empty or odd-length input gives null; a non-hex pair makes `parseInt` throw
		// NumberFormatException. Example: "0A1f" gives {0x0A, 0x1F}.
		if (hexString == null || hexString.length() == 0 || hexString.length() % 2 != 0) {
			return null;
		} else {
			String tmp = null;
			byte[] bytes = new byte[hexString.length() / 2];
			StringBuilder stringBuilder = new StringBuilder(hexString);
			for (int i = 0; i < stringBuilder.length() - 1; i = i + 2) {
				tmp = hexString.substring(i, (i + 2));
				bytes[i / 2] = (byte) (Integer.parseInt(tmp, 16));
			}
			return bytes;
		}
	}

	/**
	 * Writes two lowercase hex digits per byte, for example {0x05, (byte)0xAB} gives "05ab". Null
	 * gives "" rather than null.
	 */
	public static String hexEncode(byte buf[]) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer();
		int len = buf.length;
		for (int i = 0; i < len; i++) {
			// `toHexString` drops leading zeros, so bytes below 0x10 need an explicit '0' to keep
			// each byte at two characters.
			if ((buf[i] & 0xFF) < 0x10)
				result.append('0');
			result.append(Integer.toHexString(buf[i] & 0xFF));
		}

		return result.toString();
	}

	/**
	 * Same contract as `str2bytes`: null, empty or odd length gives null. Most methods below
	 * decode their hex arguments through this one.
	 */
	public static byte[] hexDecode(String hexStr) {
		if (hexStr == null || hexStr.length() == 0 || hexStr.length() % 2 != 0) {
			return null;
		} else {
			String tmp = null;
			byte[] bytes = new byte[hexStr.length() / 2];
			StringBuffer stringBuffer = new StringBuffer(hexStr);
			for (int i = 0; i < stringBuffer.length() - 1; i = i + 2) {
				tmp = hexStr.substring(i, (i + 2));
				bytes[i / 2] = (byte) (Integer.parseInt(tmp, 16));
			}
			return bytes;
		}
	}

	public static String encodeHexString(String source) {
		// `getBytes()` uses the platform default charset, so non-ASCII text may encode differently
		// from one machine to another.
		byte[] bytes = source.getBytes();
		StringBuilder hexString = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble comes first and the low nibble second, so 0x4A gives "4a".
			hexString.append("0123456789abcdef".charAt((bytes[i] & 0xf0) >> 4));
			hexString.append("0123456789abcdef".charAt((bytes[i] & 0x0f) >> 0));
		}
		return hexString.toString();
	}

	public static String hexStringToString(String hexString) {
		// An odd-length string makes `charAt(i + 1)` throw, which is caught and returns null. The
		// collected bytes are decoded as UTF-8.
		try {
			// Convert Hex 0 to F to Character.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(hexString.length() / 2);
			// 49204c6f7665204a617661 split into two characters
			// 49,20,4c,6f,76,65,20,4a,61,76,61...
			for (int i = 0; i < hexString.length(); i += 2) {
				baos.write((("0123456789abcdef".indexOf(Character.toLowerCase(hexString.charAt(i))) << 4)
						| ("0123456789abcdef".indexOf(Character.toLowerCase(hexString.charAt(i + 1))))));
			}
			return new String(baos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static byte[] hexToBytes(String hexString) {
		// An odd-length string drops its last character, because the array size rounds down: "ABC"
		// gives {0xAB}.
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static String encodeWord(int data) {
		// Keeps only the low 16 bits, as four uppercase hex digits: 300 gives "012C".
		return (hexEncode(new byte[] { (byte) ((data & 0xFF00) >>> 8), (byte) (data & 255) }).toUpperCase());
	}

	public static byte[] integer2Bytes(int length, int l) {
		byte[] b = new byte[l];
		for (int i = 0; i < l; i++) {
			// Writes the low `l` bytes big-endian, so (0x1234, 2) gives {0x12, 0x34}.
			b[i] = (byte) (length >> (8 * (l - 1 - i)) & 0xFF);
		}
		return b;
	}

	public static String Int2HexStr(int data, int l) {
		// A negative value gives eight two's-complement digits, for example -1 gives "FFFFFFFF".
		String hex = Integer.toHexString(data).toUpperCase();
		int i = hex.length();
		if (i > l) {
			// A value that is too long keeps its low-order digits: (0x12345, 4) gives "2345".
			return hex.substring(i - l, i);
		} else if (i == l) {
			return hex;
		} else {
			// A value that is too short is left-padded with zeros: (255, 4) gives "00FF".
			StringBuffer buffer = new StringBuffer(hex);

			for (i = 0; i < l - hex.length(); i++) {
				buffer.insert(0, '0');
			}
			return buffer.toString();
		}
	}

	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		// `arraycopy` throws IndexOutOfBoundsException if `begin + count` passes the end of `src`.
		System.arraycopy(src, begin, bs, 0, count);
		return bs;
	}

	public static String Long2HexStr(long data, int l) {
		String hex = Long.toHexString(data).toUpperCase();
		int i = hex.length();
		if (i > l) {
			return hex.substring(i - l, i);
		} else if (i == l) {
			return hex;
		} else {
			StringBuffer buffer = new StringBuffer(hex);

			for (i = 0; i < l - hex.length(); i++) {
				buffer.insert(0, '0');
			}
			return buffer.toString();
		}

	}

	public static byte[] int2Bytes(int b) {
		// A ByteBuffer is big-endian by default, so 1 gives {0, 0, 0, 1}.
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt(b);
		byte[] result = buffer.array();
		return result;
	}

	public static byte[] long2Bytes(long length) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(length);
		byte[] result = buffer.array();
		return result;
	}

	/**
	 * Reads only the first four bytes, big-endian, and returns them as an unsigned value from 0 to
	 * 4294967295. Example: {0xFF, 0, 0, 1} gives 4278190081.
	 */
	public static long unsigned4BytesToInt(byte[] buf) {

		int firstByte = 0;
		int secondByte = 0;
		int thirdByte = 0;
		int fourthByte = 0;
		int index = 0;
		firstByte = (0x000000FF & (int) buf[index]);
		secondByte = (0x000000FF & (int) buf[index + 1]);
		thirdByte = (0x000000FF & (int) buf[index + 2]);
		fourthByte = (0x000000FF & (int) buf[index + 3]);
		// The shifts are done in `int` and can go negative, so masking with 0xFFFFFFFFL after
		// widening restores the unsigned value.
		return ((long) (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte)) & 0xFFFFFFFFL;
	}

	public static byte calcLRC(byte[] bytes) {
		// XOR of all the bytes; an empty array gives 0.
		byte out = 0x00;
		for (int i = 0; i < bytes.length; i++) {
			out = (byte) (out ^ bytes[i]);
		}
		return out;
	}

	/**
	 * Same big-endian 8-byte layout as `long2Bytes`; a null argument throws NullPointerException
	 * when it is unboxed.
	 */
	public static byte[] generate8bytetime(Long l) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(l);
		byte[] mybyte = buffer.array();
		return mybyte;
	}

	public static String doXOR(String str1, String str2) {
		// Only equal lengths are accepted. An odd length makes `hexDecode` return null, so the
		// loop then throws.
		if (str1.length() != str2.length()) {
			return null;
		}
		byte[] b1 = hexDecode(str1);
		byte[] b2 = hexDecode(str2);
		byte[] b3 = new byte[b1.length];
		for (int i = 0; i < b1.length; i++) {
			b3[i] = (byte) ((b1[i] ^ b2[i]) & 0xff);
		}
		return hexEncode(b3).toUpperCase();
	}

	public static byte[] xor(byte[] m, byte[] t) {
		// The output length follows `m`, so `t` must be at least as long.
		int s = m.length;
		byte[] ob = new byte[s];
		for (int i = 0; i < s; i++) {
			ob[i] = (byte) (m[i] ^ t[i]);
		}
		return ob;
	}

	public static String doReverse(String srcStr) {
		// Flips every bit of each byte, so "0F" gives "F0".
		byte[] b1 = hexDecode(srcStr);
		for (int i = 0; i < b1.length; i++) {
			b1[i] = (byte) ((~b1[i]) & 0xff);
		}
		return hexEncode(b1).toUpperCase();
	}

	public static String key16To24(String key16) {
		// A 32-hex double-length key K1K2 becomes the 48-hex K1K2K1; any other length gives null.
		if (key16.length() == 32) {
			return key16 + key16.substring(0, 16);
		}
		return null;
	}

	public static String padding05(String message) {
		// Counts the bytes as half the hex length and pads to the next multiple of 8. Example: 5
		// bytes give 5 % 8 = 5, so three "05" bytes are added. Input that is already aligned gives
		// 8 and is left unchanged.
		int paddingNumber = 8 - message.length() / 2 % 8;
		if (paddingNumber != 8) {
			String padding = "";
			for (int j = 0; j < paddingNumber; j++) {
				padding += "05";
			}
			message += padding;
		}
		return message;
	}

	public static String padding00(String message) {
		int paddingNumber = 8 - message.length() / 2 % 8;
		if (paddingNumber != 8) {
			String padding = "";
			for (int j = 0; j < paddingNumber; j++) {
				padding += "00";
			}
			message += padding;
		}
		return message;
	}

	public static String padding20(String message) {
		int paddingNumber = 8 - message.length() / 2 % 8;
		if (paddingNumber != 8) {
			String padding = "";
			for (int j = 0; j < paddingNumber; j++) {
				padding += "20";
			}
			message += padding;
		}
		return message;
	}

	public static String padding80(String message) {
		// Always appends "80", then zeros up to a block boundary. A message of 6 bytes gets
		// "8000". A message that is already aligned gets "80" plus seven "00", which is a whole
		// extra block.
		int paddingNumber = 8 - message.length() / 2 % 8;
		String padding00 = "";
		for (int j = 0; j < paddingNumber - 1; j++) {
			padding00 += "00";
		}
		return message + "80" + padding00;
	}

	public static String padding(String str, int length, int paddingType, int paddingDir) {
		StringBuffer buf = new StringBuffer(str);
		String paddingStr;
		// Type 1 pads with '0', type 2 with a space and type 3 with 'F'. Direction 1 pads on the
		// left and any other value on the right. A string already at or beyond `length` is
		// returned as is. Example: ("12", 5, 1, 1) gives "00012".
		if (paddingType == 1)
			paddingStr = "0";
		else if (paddingType == 2)
			paddingStr = " ";
		else if (paddingType == 3)
			paddingStr = "F";
		else
			paddingStr = null;
		while (buf.length() < length) {
			if (paddingDir == 1) {
				buf.insert(0, paddingStr);
			} else {
				buf.append(paddingStr);
			}
		}
		return buf.toString();
	}

	/**
	 * `mode` goes straight to `Cipher.init`, so it must be `Cipher.ENCRYPT_MODE` or
	 * `Cipher.DECRYPT_MODE`, unlike the byte[] overload, which takes 0 or 1. With NoPadding the
	 * data must decode to a multiple of 8 bytes, or `doFinal` throws and null is returned.
	 */
	public static String desecb(String key, String data, int mode) {
		try {
			SecretKeySpec skc = null;
			Cipher cipher = null;
			if (key.length() == 16) {
				skc = new SecretKeySpec(hexDecode(key), "DES");
				cipher = Cipher.getInstance("DES/ECB/NoPadding");
			} else if (key.length() == 32) {
				// A 32-hex key is expanded to K1K2K1, as `key16To24` does, because DESede needs 24
				// key bytes.
				skc = new SecretKeySpec(hexDecode(key + key.substring(0, 16)), "DESede");
				cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			} else if (key.length() == 48) {
				skc = new SecretKeySpec(hexDecode(key), "DESede");
				cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			} else {
				return null;
			}
			cipher.init(mode, skc);

			return (hexEncode(cipher.doFinal(hexDecode(data)))).toUpperCase();
		} catch (Exception e) {

			return null;
		}
	}

	/*
	 * main key (in) 8 bytes Data (i/o) 8 bytes Mode(in) 0:encode, 1 decode
	 */
	public static void des(byte[] key, byte[] data, int mode) {
		// Encrypts (mode 0) or decrypts (any other mode) exactly one ECB pass and copies the
		// result back into `data`, so callers keep using the same buffer. `data` must be a
		// multiple of 8 bytes. A key that is not 8 bytes, or any exception, leaves `data`
		// untouched without any signal.
		Cipher cipher = null;
		try {
			SecretKeySpec skc = null;
			if (key.length == 8) {
				int m;
				if (mode == 0) {
					m = Cipher.ENCRYPT_MODE;
				} else {
					m = Cipher.DECRYPT_MODE;
				}
				skc = new SecretKeySpec(key, "DES");
				cipher = Cipher.getInstance("DES/ECB/NoPadding");

				cipher.init(m, skc);

				byte[] result = cipher.doFinal(data);
				System.arraycopy(result, 0, data, 0, result.length);

			}
		} catch (Exception e) {
		}
	}

	/**
	 * CBC-MAC using single DES under the left 8 key bytes. `mackey_iv` must be 16 hex digits,
	 * because its decoded bytes become the chaining buffer. Padding modes 0, 1, 2 and 3 pad with
	 * 00, 20, 80 then 00, and 05. Any other mode leaves `msg` null, the method throws internally,
	 * and null is returned.
	 */
	public static String generateMAC(String key16, String data, String mackey_iv, int dataPaddingMode, int outputDL) {
		try {
			if (key16.length() == 32 || key16.length() == 16) {
				byte[] L = new byte[8];
				byte[] R = new byte[8];
				System.arraycopy(hexDecode(key16), 0, L, 0, 8);
				byte[] buff = hexDecode(mackey_iv);
				// data to hex format
				byte[] msg = null;
				if (dataPaddingMode == 0) {
					msg = hexDecode(padding00(data));
				} else if (dataPaddingMode == 1) {
					msg = hexDecode(padding20(data));
				} else if (dataPaddingMode == 2) {
					msg = hexDecode(padding80(data));
				} else if (dataPaddingMode == 3) {
					msg = hexDecode(padding05(data));
				}
				// Every padding helper except `padding80` leaves the data as it is when it is
				// already aligned, and this count ignores any partial trailing block.
				int count = msg.length / 8;
				for (int i = 0; i < count; i++) {

					for (int j = 0; j < 8; j++) {
						// Each block is XORed into the running buffer before encryption, so every
						// output depends on all the earlier blocks.
						buff[j] = (byte) ((buff[j] ^ msg[i * 8 + j]) & 0xff);
					}
					des(L, buff, 0);
				}
				// With a 16-byte key, the last block is decrypted under the right half and then
				// encrypted again under the left half; an 8-byte key skips this step.
				if (key16.length() == 32) {
					byte[] Kb = hexDecode(key16);
					System.arraycopy(Kb, 8, R, 0, 8);
					des(R, buff, 1);
					des(L, buff, 0);
				}
				String result_mac = hexEncode(buff).toUpperCase();
				// Output length 1 keeps the first 4 bytes (8 hex digits), except with space
				// padding, which always returns all 16 digits.
				if (outputDL == 1 && dataPaddingMode != 1) {
					result_mac = result_mac.substring(0, 8);
				}
				return result_mac;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Same chaining as `generateMAC`, but any padding mode other than 0 or 1 uses 80 padding. With
	 * a 16-byte key the final step is one more encryption under the right half, instead of a
	 * decrypt followed by an encrypt.
	 */
	public static String generateMACAlg2(String key16, String data, String mackey_iv, int dataPaddingMode,
			int outputDL) {

		try {
			if (key16.length() == 32 || key16.length() == 16) {
				byte[] L = new byte[8];
				byte[] R = new byte[8];
				System.arraycopy(hexDecode(key16), 0, L, 0, 8);
				byte[] buff = hexDecode(mackey_iv);
				// data to hex format
				byte[] msg = null;
				if (dataPaddingMode == 0) {
					msg = hexDecode(padding00(data));
				} else if (dataPaddingMode == 1) {
					msg = hexDecode(padding20(data));
				} else {
					msg = hexDecode(padding80(data));
				}
				int count = msg.length / 8;
				for (int i = 0; i < count; i++) {

					for (int j = 0; j < 8; j++) {
						buff[j] = (byte) ((buff[j] ^ msg[i * 8 + j]) & 0xff);
					}
					des(L, buff, 0); // encrypt
				}
				if (key16.length() == 32) {
					byte[] Kb = hexDecode(key16);
					System.arraycopy(Kb, 8, R, 0, 8);
					des(R, buff, 0); // encrypt
				}
				String result_mac = hexEncode(buff).toUpperCase();
				if (outputDL == 1 && dataPaddingMode != 1) {
					result_mac = result_mac.substring(0, 8);
				}
				return result_mac;
			}
		} catch (Exception e) {

		}
		return null;
	}


	/**
	 * Uses L from key bytes 0 to 7 and R from bytes 8 to 15. LX comes from bytes 16 to 23 of a
	 * 48-hex key, or from bytes 8 to 15 of a 32-hex key. Every block is encrypted under L. The
	 * first block is then also encrypted under LX, and the last one under R. A one-block message
	 * therefore goes through L, then LX, then R.
	 */
	public static String generateMACAlg4(String key24, String data, String mackey_iv, int dataPaddingMode,
			int outputDL) {
		try {
			byte[] L = new byte[8];
			byte[] LX = new byte[8];
			byte[] R = new byte[8];
			if (key24.length() == 48) {
				System.arraycopy(hexDecode(key24), 16, LX, 0, 8);
			} else if (key24.length() == 32) {
				System.arraycopy(hexDecode(key24), 8, LX, 0, 8);
			} else {
				return null;
			}
			System.arraycopy(hexDecode(key24), 0, L, 0, 8);
			System.arraycopy(hexDecode(key24), 8, R, 0, 8);
			byte[] buff = hexDecode(mackey_iv);
			// data to hex format
			byte[] msg = null;
			if (dataPaddingMode == 0) {
				msg = hexDecode(padding00(data));
			} else if (dataPaddingMode == 1) {
				msg = hexDecode(padding20(data));
			} else {
				msg = hexDecode(padding80(data));
			}
			int count = msg.length / 8;
			for (int i = 0; i < count; i++) {

				for (int j = 0; j < 8; j++) {

					buff[j] = (byte) ((buff[j] ^ msg[i * 8 + j]) & 0xff);
				}
				des(L, buff, 0);

				if (i == 0) {
					des(LX, buff, 0);
				}
				if (i == count - 1) {

					des(R, buff, 0);
				}
			}

			String result_mac = hexEncode(buff).toUpperCase();
			if (outputDL == 1 && dataPaddingMode != 1) {
				result_mac = result_mac.substring(0, 8);
			}
			return result_mac;

		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * 生成CRC32
	 * 
	 * @param data
	 *            数据
	 * @param initvalue
	 *            初始值
	 * @param inversion
	 *            为1时结果取反
	 */
	public static String generateCRC32(byte[] data, byte[] initvalue, int inversion) {
		long crc32 = 0;
		// `initvalue` must have at least four bytes; they are read big-endian as the starting
		// register.
		crc32 = unsigned4BytesToInt(initvalue);
		for (int i = 0; i < data.length; i++) {
			crc32 = SecurityUtil.lGenCRC32(crc32, data[i]);
		}
		if (inversion == 1) {
			// `~` on a long also sets the upper 32 bits, but `Long2HexStr(..., 8)` keeps only the
			// low eight digits, so the output is the inverted 32-bit CRC.
			crc32 = ~crc32;
		}
		return Long2HexStr(crc32, 8);
	}

	/**
	 * Bitwise CRC-32 step with no lookup table, using the reflected polynomial 0xEDB88320. It
	 * mixes the data byte into the low byte of the register, shifts eight times, then XORs with
	 * the register shifted right by one byte.
	 */
	public static long lGenCRC32(long lCRC, byte bData) {
		long l;
		long lTemp;
		// `bData` is sign-extended to a long, so the `& 0xFF` keeps only its 8 real bits.
		lTemp = ((bData ^ lCRC) & 0xFF);
		for (l = 8; l > 0; l--) {
			if ((lTemp & 0x00000001) == 0x00000001) {
				lTemp = (lTemp >> 1) ^ 0xEDB88320L;
			} else {
				lTemp = (lTemp >> 1);
			}
		}
		return (((lCRC >> 8) & 0x00FFFFFF) ^ lTemp);
	}

	/**
	 * Hashes the decoded bytes of a hex string and returns 40 uppercase hex digits (20 bytes).
	 */
	public static String generateSHA1(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(hexDecode(data));
			byte[] m = md.digest();
			return hexEncode(m).toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] generateSHA1(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data);
			byte[] m = md.digest();
			return m;
		} catch (Exception e) {
			return null;
		}
	}
    /**
     * `strN`, `strE` and `stPrivateExponent` are parsed as decimal. Mode 0 encrypts and any other
     * mode decrypts. The public key is used when `mode != cmd` and the private key when they are
     * equal: (0, 0) encrypts with the private key, and (1, 0) decrypts with the public one. `strE`
     * is parsed only on the public-key path.
     */
    public static String generateRSA(String strN, String strE, String stPrivateExponent,String input, int mode, int cmd) {
        int m;
        if (mode == 0) {
            m = Cipher.ENCRYPT_MODE;
        } else {
            m = Cipher.DECRYPT_MODE;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            BigInteger mod = new BigInteger(strN);
            BigInteger pubE;
            Key k;
            if (mode != cmd) {
                pubE = new BigInteger(strE);
                RSAPublicKeySpec pubKey = new RSAPublicKeySpec(mod, pubE);
                k = (PublicKey) keyFactory.generatePublic(pubKey);
            } else {
                BigInteger priE = new BigInteger(stPrivateExponent);
                RSAPrivateKeySpec priKey = new RSAPrivateKeySpec(mod, priE);
                k = (PrivateKey) keyFactory.generatePrivate(priKey);
            }
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(m, k);
            byte[] result = cipher.doFinal(hexDecode(input));
            return hexEncode(result).toUpperCase();
        } catch (Exception e) {
            return null;
        }
    }
	/**
	 * Same key selection as the decimal overload, but the key is hex DER: X.509
	 * SubjectPublicKeyInfo for the public key and PKCS#8 for the private key.
	 */
	public static String generateRSA(String key_DER_HEX, String input, int mode, int cmd) {
		int m;
		if (mode == 0) {
			m = Cipher.ENCRYPT_MODE;
		} else {
			m = Cipher.DECRYPT_MODE;
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			Key k = null;
			if (mode != cmd) {
				X509EncodedKeySpec pubKey = new X509EncodedKeySpec(hexDecode(key_DER_HEX));
				k = keyFactory.generatePublic(pubKey);
			} else {
				PKCS8EncodedKeySpec priKey = new PKCS8EncodedKeySpec(hexDecode(key_DER_HEX));
				k = keyFactory.generatePrivate(priKey);
			}
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(m, k);
			byte[] result = cipher.doFinal(hexDecode(input));
			return hexEncode(result).toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Signs the decoded hex input using a private key built from the decimal modulus and exponent,
	 * and returns the signature as uppercase hex.
	 */
	public static String generateSHA1withRSA(String strN, String stPrivateExponent, String input) {

		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			BigInteger mod = new BigInteger(strN);
			BigInteger priE = new BigInteger(stPrivateExponent);
			RSAPrivateKeySpec priKey = new RSAPrivateKeySpec(mod, priE);
			PrivateKey k = keyFactory.generatePrivate(priKey);

			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(k);
			signature.update(hexDecode(input));
			return hexEncode(signature.sign()).toUpperCase();
		} catch (Exception e) {

			return null;
		}
	}

	/**
	 * Returns false both for a signature that does not match and for any exception, such as bad
	 * hex or bad numbers.
	 */
	public static boolean verifySHA1withRSA(String strN, String strE, String input, String result) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			BigInteger mod = new BigInteger(strN);
			BigInteger pubE = new BigInteger(strE);
			RSAPublicKeySpec pubKey = new RSAPublicKeySpec(mod, pubE);
			PublicKey k = keyFactory.generatePublic(pubKey);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(k);
			signature.update(hexDecode(input));
			return signature.verify(hexDecode(result));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Like the decimal overload, but the private key is given as PKCS#8 DER in hex.
	 */
	public static String generateSHA1withRSA(String key_PKCS8_HEX, String data) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec priKey = new PKCS8EncodedKeySpec(hexDecode(key_PKCS8_HEX));
			PrivateKey k = keyFactory.generatePrivate(priKey);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(k);
			signature.update(hexDecode(data));
			return hexEncode(signature.sign()).toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The public key is X.509 DER in hex; the data and the signature are hex as well.
	 */
	public static boolean verifySHA1withRSA(String key_DER_HEX, String data, String result) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec pubKey = new X509EncodedKeySpec(hexDecode(key_DER_HEX));
			PublicKey k = keyFactory.generatePublic(pubKey);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(k);
			signature.update(hexDecode(data));
			return signature.verify(hexDecode(result));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Hashes the hex data first, so the signature or MAC covers only the 20-byte SHA-1 value. Flag
	 * 2 signs that hash with a PKCS#8 RSA key. Any other flag runs `generateMAC` with a zero IV
	 * and 80 padding; 20 bytes pad to 24, which is three blocks. Output length 2 keeps all 16 hex
	 * digits.
	 */
	public static String generateDAP(String keyPair, String data, int dapFlag) {
		String dataHash = generateSHA1(data); // 160 bit(20 byte)
		if (dapFlag == 2) {
			return generateSHA1withRSA(keyPair, dataHash);
		} else {
			return generateMAC(keyPair, dataHash, "0000000000000000", 2, 2);
		}
	}
	/**
	 * Takes `available()` as the file size and keeps only the last 51200 bytes. For example, a
	 * 60000-byte file skips 8800 and reads 51200. A single `read` call may fill less than the
	 * array, and the rest stays zero. A missing or unreadable file gives null.
	 */
	public static byte[] readResFileData(String fileUrl) {
		byte[] fBytes = null;
		try {
			FileInputStream fis = new FileInputStream(new File(fileUrl));
			DataInputStream dis = new DataInputStream(fis);
			int len = dis.available();
			// 超过 50*1024 时只读取最后 50*1024 字节
			if (len > 50 * 1024) {
				dis.skip(len - 50 * 1024);
				len = 50 * 1024;
			}
			fBytes = new byte[len];
			try {
				dis.read(fBytes, 0, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dis.close();
			fis.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return fBytes;
	}

	/**
	 * Same as the path overload, but for an already built File.
	 */
	public static byte[] readResFileData(File f) {
		byte[] fBytes = null;
		try {
			FileInputStream fis = new FileInputStream(f);
			DataInputStream dis = new DataInputStream(fis);
			int len = dis.available();
			// 超过 50*1024 时只读取最后 50*1024 字节
			if (len > 50 * 1024) {
				dis.skip(len - 50 * 1024);
				len = 50 * 1024;
			}
			fBytes = new byte[len];
			try {
				dis.read(fBytes, 0, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dis.close();
			fis.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return fBytes;
	}
	public static String Bcd2String(byte[] b) throws IndexOutOfBoundsException{
		String s;
		char[] temp = new char[b.length*2];
		int j=0;
		char chartemp;
		for(int i=0; i<b.length; i++){
			// Adding 55 maps nibble values 10 to 15 to 'A' to 'F', and adding 48 maps 0 to 9 to
			// '0' to '9', so {0x1A} gives "1A".
			chartemp = (char)(((b[i] & 0xF0) >> 4) > 9 ? (((b[i] & 0xF0) >> 4) + 55) : (((b[i] & 0xF0) >> 4) + 48));
			temp[j++] = chartemp;
			chartemp = (char)((b[i] & 0x0F) > 9 ? ((b[i] & 0x0F) + 55) : ((b[i] & 0x0F) + 48));
			temp[j++] = chartemp;
		}
		s = new String(temp);
		return s;
	}

	public static byte[] hexStr2Bytes(String src) {
		// An odd length gets a '0' inserted before the last character, so "ABC" becomes "AB0C" and
		// gives {0xAB, 0x0C}.
		if (src.length()%2 != 0){
			StringBuilder stringBuilder = new StringBuilder(src);
			stringBuilder.insert(src.length() - 1,'0');
			src = stringBuilder.toString();
		}
		int m = 0, n = 0;
		int l = src.length() / 2; // 算出长度
		byte[] ret = new byte[l];
		for (int i = 0; i < l; i++) {
			m = i * 2 + 1;
			n = m + 1;
			char s1 =src.charAt(m-1);
			char s2 =src.charAt(n-1);
			int z = Integer.valueOf(parse(s1) << 4 | parse(s2));
			ret[i] = Byte.valueOf((byte) z);
		}
		return ret;
	}
	/**
	 * The check order matters: lowercase first, then uppercase, then digits. The 0x0F mask keeps
	 * any other character within one nibble.
	 */
	private static int parse(char byte2) {
		int value;
		if (byte2 >= 'a') {
			value = byte2 - 'a' + 10;
		} else if (byte2 >= 'A') {
			value = byte2 - 'A' + 10;
		} else {
			value = byte2 - '0';
		}
		return value & 0x0F;
	}
	
	public static String asciiToHex(String asciiStr){

	StringBuffer sb = new StringBuffer();
	// Uses the default charset; adding 256 turns negative bytes into 128 to 255 before formatting.
	// Example: "A1" gives "4131".
	byte bs[] = asciiStr.getBytes();
	int bit;
	for(int i=0;i<bs.length;i++){
	bit = bs[i];
	if(bit<0){
	bit+=256;
	}
	String bitStr = Integer.toString(bit,16);
	if(bitStr.length()==1){
	sb.append("0"+bitStr);
	}else{
	sb.append(bitStr);
	}
	}
	String result = sb.toString().toUpperCase();
	return result;
	}

	public static String hexToAscii(String hexStr){

	// An odd trailing character is dropped, and the bytes are decoded with the default charset.
	byte[] bs = new byte[hexStr.length()/2];
	for(int i=0;i<bs.length;i++){
	bs[i]=(byte)Integer.parseInt(hexStr.substring(2*i,2*i+2),16);
	}
	return new String(bs);
	}
	/*
	 * 十进制转换为十六进制字符串
	 *
	 *6249 18E9
	 */
	public static String sumHex(int sum){
	// Tries all 65536 four-digit combinations until the value matches `sum`, and returns lowercase
	// digits: 255 gives "00ff". Values outside 0 to 65535 give "".
	char[] digitHex = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};//这是一个十六进制数一共有这是个数
	int di1,di2,di3,di4;
	for(di1=0;di1<16;di1++){//第一位
	for(di2=0;di2<16;di2++){
	for(di3=0;di3<16;di3++){
	for(di4=0;di4<16;di4++){
	//循环遍历，得到十六进制的每一位
	if(di1*16*16*16+di2*16*16+di3*16+di4*1 == sum){
	return String.valueOf(digitHex[di1])
	+digitHex[di2]
	+digitHex[di3]
	+digitHex[di4];//得到四位十六进制数
	}
	}
	}
	}
	}
	return "";//当在这个数不包含在16进制内的时候返回空
	}

    /**
     * `pinkey` must have at least 13 characters. The code takes the 12 characters that end just
     * before the last one, then prefixes "0000" to build an 8-byte block. It decrypts `data` with
     * the hex form of `工作密钥` (8, 16 or 24 bytes select DES or 3DES), XORs that block in, and reads
     * the result.
     */
    public static String decryptPIN(byte[] 工作密钥, byte[] data, String pinkey) throws Exception {

        int len1 = pinkey.length() - 1;
        String subpinkey = SecurityUtil.substring(pinkey, len1 -12, len1);
        String subpinkey2 = "0000" + subpinkey;

        byte[] subpinkeybyte = hexDecode(subpinkey2);
        byte[] pindecryptbyte = desecb(SecurityUtil.hexEncode(工作密钥), data, Cipher.DECRYPT_MODE);

        byte[] resultTmp = xor(subpinkeybyte, pindecryptbyte);

        String pin = hexEncode(resultTmp);

        // The first two hex digits are parsed as decimal to get the PIN length. For example, the
        // block "06123456ffffffff" gives length 6 and then "123456".
        int len = Integer.valueOf(pin.substring(0, 2)).intValue();

        pin = pin.substring(2, 2 + len);

        return pin;

    }
	
	/**
	 * Negative indexes count from the end, and out-of-range indexes are clamped. Example:
	 * ("abcdef", -3, -1) gives start 3, end 5 and "de". A start past the end gives "".
	 */
	public static String substring(String str, int start, int end) {
		if (str == null) {
			return null;
		}

		// handle negatives
		if (end < 0) {
			end = str.length() + end; // remember end is negative
		}
		if (start < 0) {
			start = str.length() + start; // remember start is negative
		}

		// check length next
		if (end > str.length()) {
			end = str.length();
		}
		
		if (start > end) {
			return "";
		}

		if (start < 0) {
			start = 0;
		}

		if (end < 0) {
			end = 0;
		}

		return str.substring(start, end);
	}
    /**
     * Here mode 0 encrypts and any other mode decrypts, which is not the convention of the String
     * overload. Data is zero-padded up to a multiple of 8 bytes first, for example 10 bytes become
     * 16. Errors print a stack trace and return null.
     */
    public static byte[] desecb(String key, byte[] data, int mode) {
        int m;
        try {
        	//做des和tdes运算的时候，如果最后长度不是8字节时候需要补全8字符的
        	int len = 8 - data.length % 8 ;
        	// `len` is 8 for data that is already aligned or empty, so those inputs are not
        	// padded.
        	if(len < 8){
	    		int newLen = data.length + len;
	    		byte[] newData = new byte[newLen];
	    		System.arraycopy(data, 0, newData, 0, data.length);
	    		data = newData;
	    	}
        	

            if (mode == 0) {
                m = Cipher.ENCRYPT_MODE;
            } else {
                m = Cipher.DECRYPT_MODE;
            }

            SecretKeySpec skc = null;
            Cipher cipher = null;

            if (key.length() == 16) {
                skc = new SecretKeySpec(hexDecode(key), "DES");
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
            } else if (key.length() == 32) {
                skc = new SecretKeySpec(hexDecode(key + key.substring(0, 16)), "DESede");
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            } else if (key.length() == 48) {
                skc = new SecretKeySpec(hexDecode(key), "DESede");
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            } else {
                return null;
            }

            cipher.init(m, skc);

            return cipher.doFinal(data);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Has an empty body, so running the class does nothing.
     */
    public static void main(String[] args) {

    }
}
