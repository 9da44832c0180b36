/*
 * Parses a track 2 string around its separator, which is the first '=' or, if there is none, the
 * first 'D'. A null, empty or separator-free track makes each track getter return an empty string.
 */
package com.landicorp.pbocengine.reader;

/**
 * Track util.
 */
public final class TrackUtil {

    private TrackUtil() {
    }

    public static boolean isValidCard(String track2) {
        int sp = findCardSeparator(track2);
        return sp != -1;
    }

    public static String getCardNo(String track2) {
        int sp = findCardSeparator(track2);
        if (sp == -1) {
            return "";
        }
        return track2.substring(0, sp);
    }


    public static String getServiceCode(String track2) {
        int sp = findCardSeparator(track2);
        if (sp == -1) {
            return "";
        }
        // The expiry is the 4 characters after the separator and the service code is the next 3.
        // Example: for 1234567890123456=25121010000 the separator is at index 16, which gives card
        // number 1234567890123456, expiry 2512 and service code 101.
        int end = sp + 5 + 3;
        if (end > track2.length()) {
            return "";
        }
        return track2.substring(sp + 5, end);
    }

    public static String getExpireDate(String track2) {
        int start = findCardSeparator(track2);
        if (start == -1) {
            return "";
        }
        int end = start + 1 + 4;
        if (end > track2.length()) {
            return "";
        }
        return track2.substring(start + 1, end);
    }

    public static String getCardSN(String cardSN) {
        // Left-pads a 2-character sequence number to 3 characters, so 01 becomes 001. Null and
        // values of any other length pass through unchanged.
        if (cardSN != null && cardSN.length() == 2) {
            cardSN = "0" + cardSN;
        }
        return cardSN;
    }

    private static int findCardSeparator(String track2) {
        if (track2 == null || track2.isEmpty()) {
            return -1;
        }
        int sp = track2.indexOf('=');
        if (sp < 0) {
            sp = track2.indexOf('D');
        }

        return sp;
    }
}
