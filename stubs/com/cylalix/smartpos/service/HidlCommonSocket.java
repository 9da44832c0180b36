/*
 * Stand-in for the terminal's modem misc server behind the abstract local socket
 * hidl_common_socket, which drives PSAM slots 3 and 4: "miscserver sendAt <0|1> <AT command>"
 * (0 slot 3, 1 slot 4) with AT+SPBPSAP=1 / =0 (power the SAM on / off) and AT+CSIM=[<length>,]<APDU
 * hex> (answered "+CSIM: <length>,"<response hex>""). Replies end with OK, or are ERROR /
 * +CME ERROR as a modem answers.
 */
package com.cylalix.smartpos.service;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HidlCommonSocket {

    public static final String NAME = "hidl_common_socket";

    private static final Pattern COMMAND = Pattern.compile("miscserver sendAt ([01]) (AT\\+[A-Z]+)=(.*)");
    private static final boolean[] POWERED = new boolean[2];

    /**
     * The reply to one command written to the socket
     */
    public static synchronized String answer(String command) {
        Matcher m = COMMAND.matcher(command.trim());
        if (!m.matches()) {
            return "ERROR\r\n";
        }
        int i = Integer.parseInt(m.group(1));
        PsamCard sam = PosServiceHost.get().secureElement().sam(3 + i);
        String arg = m.group(3);
        if (m.group(2).equals("AT+SPBPSAP") && (arg.equals("1") || arg.equals("0"))) {
            if (sam == null) {
                return "+CME ERROR: 10\r\n";
            }
            POWERED[i] = arg.equals("1");
            return "\r\nOK\r\n";
        }
        String apdu = arg.substring(arg.lastIndexOf(',') + 1).replace("\"", "");
        if (!m.group(2).equals("AT+CSIM") || !apdu.matches("([0-9A-Fa-f]{2}){4,}")) {
            return "ERROR\r\n";
        }
        if (sam == null || !POWERED[i]) {
            return "+CME ERROR: 3\r\n";
        }
        String r = SecureElement.hexString(sam.transmit(SecureElement.hexBytes(apdu))).toUpperCase(Locale.ROOT);
        return "+CSIM: " + r.length() + ",\"" + r + "\"\r\n\r\nOK\r\n";
    }
}
