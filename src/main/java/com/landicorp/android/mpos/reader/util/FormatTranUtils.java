/*
 * Static string helpers that turn a decimal amount into a 12-digit string for ByteUtils, turn hex
 * text into bytes, and mask a card number.
 */
package com.landicorp.android.mpos.reader.util;

import com.landicorp.mpos.util.ByteUtils;

public class FormatTranUtils {

	private static final String TAG = "AmountUtil";

	public FormatTranUtils() {
	}

	/**
	 * Null or empty input gives null. The fraction is padded or cut (not rounded) to two digits
	 * and the dot dropped, then zeros are prepended to 12 digits, so "12.5" becomes "1250" and
	 * then "000000001250"; input of 12 or more digits gets no padding.
	 */
	public static byte[] amountStr2Bcd(String amount) {
		if (amount == null || "".equals(amount)) {
			return null;
		} else {
			String[] tmpAmounts = amount.split("\\.");
			if (tmpAmounts.length < 2) {
				amount = amount + "00";
			} else {
				if (tmpAmounts[1].length() == 1) {
					tmpAmounts[1] = tmpAmounts[1] + "0";
				} else if (tmpAmounts[1].length() > 2) {
					tmpAmounts[1] = tmpAmounts[1].substring(0, 2);
				}
				amount = tmpAmounts[0] + tmpAmounts[1];
			}
			int len = amount.length();
			for (int i = 0; i < 12 - len; i++) {
				amount = "0" + amount;
			}

			return ByteUtils.hexString2ByteArray(amount);
		}
	}

	/**
	 * Reads two characters per byte and ignores an odd last one. A-F and a-f become 10-15, while a
	 * digit keeps its ASCII code and the byte cast drops the excess bits, so "1A" gives 0x31<<4 |
	 * 0x0A = 0x31A, stored as 0x1A.
	 */
	public static byte[] ASCString2BCD_2(String ASCString) {
		byte[] outBCD;
		char[] nibbles;
		int i, j;
		byte ch1, ch2;
		nibbles = ASCString.toCharArray();
		outBCD = new byte[ASCString.length() / 2];
		i = 0;
		for (j = 0; j < ASCString.length() / 2; j++) {
			ch1 = (byte) nibbles[i++];
			ch2 = (byte) nibbles[i++];
			if ((ch1 >= 0X41 && ch1 <= 0X46) || (ch1 >= 0X61 && ch1 <= 0X66)) {
				if (ch1 >= 0X41 && ch1 <= 0X46) {
					ch1 -= 0X41;
				}
				if (ch1 >= 0X61 && ch1 <= 0X66) {
					ch1 -= 0X61;
				}
				ch1 += 10;
			}
			if ((ch2 >= 0X41 && ch2 <= 0X46) || (ch2 >= 0X61 && ch2 <= 0X66)) {
				if (ch2 >= 0X41 && ch2 <= 0X46) {
					ch2 -= 0X41;
				}
				if (ch2 >= 0X61 && ch2 <= 0X66) {
					ch2 -= 0X61;
				}
				ch2 += 10;
			}
			outBCD[j] = (byte) ((ch1 << 4) | (ch2 & 0x0f));
		}
		return outBCD;
	}

	/**
	 * After spaces are removed, keeps the first six and last four characters and stars the rest,
	 * so 16 digits show 6 + 6 stars + 4; ten or fewer characters come back unmasked.
	 */
	public static String formatCard(String originCard) {
		String card = originCard.replace(" ", "");
		int cardLength = card.length();
		if (cardLength <= 10) {
			return card;
		}
		String start = card.substring(0, 6);
		String end = card.substring(cardLength - 4);
		String middle = getRepeatString("*", cardLength - 10);
		return start + middle + end;
	}

	private static String getRepeatString(String s, int count) {
		String r = "";
		for (int i = 0; i < count; i++) {
			r += s;
		}
		return r;
	}
}
