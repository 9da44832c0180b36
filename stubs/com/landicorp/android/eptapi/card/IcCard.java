// Stand-in for the physical chip card a run puts in the A8's contact slot or holds to its
// contactless field: its ATR, its applications (AID, label, data objects) and its answers to APDUs.
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IcCard {
    private final byte[] atr;
    private final List<App> apps = new ArrayList<App>();
    private App selected;

    public IcCard(String atrHex) {
        this.atr = BytesUtil.hexString2Bytes(atrHex);
    }

    /**
     * Adds an application. dataTlvHex holds its data objects (e.g. 5A, 57, 5F24, 5F34, 82, 8E,
     * 9F38, 9F79), which may also be wrapped in templates such as 70 or 77.
     */
    public IcCard addApp(String aidHex, String label, String dataTlvHex) {
        apps.add(new App(BytesUtil.hexString2Bytes(aidHex), label, parseTlv(BytesUtil.hexString2Bytes(dataTlvHex))));
        return this;
    }

    public byte[] getAtr() {
        return atr.clone();
    }

    public List<App> getApps() {
        return apps;
    }

    /** Answers SELECT by name, GET PROCESSING OPTIONS, READ RECORD (SFI 1, record 1) and GET DATA. */
    public byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] body = apdu.length > 5 ? BytesUtil.subBytes(apdu, 5, Math.min(apdu[4] & 0xFF, apdu.length - 5)) : new byte[0];
        if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
            for (App app : apps) {
                // The first app whose AID begins with the name wins and P2 is ignored, so a
                // repeated SELECT never moves on to the next occurrence as ISO 7816 cards allow.
                if (startsWith(app.aid, body)) {
                    selected = app;
                    return ok(app.fci());
                }
            }
            return sw(0x6A82);
        }
        if (selected == null) {
            return sw(0x6985);
        }
        if (cla == 0x80 && ins == 0xA8) {
            selected.atc++;
            byte[] aip = selected.get("82") != null ? selected.get("82") : new byte[]{0x7C, 0x00};
            // Any PDOL data in the command is ignored and the AFL is fixed at SFI 1, record 1, not
            // taken from the app's data.
            return ok(tlv("77", concat(tlv("82", aip), tlv("94", new byte[]{0x08, 0x01, 0x01, 0x00}))));
        }
        // P2 0C means SFI 1 read by record number; any other record falls through to 6D00, where a
        // card would answer 6A83 (record not found).
        if (cla == 0x00 && ins == 0xB2 && p1 == 0x01 && p2 == 0x0C) {
            ByteArrayOutputStream rec = new ByteArrayOutputStream();
            for (String tag : new String[]{"57", "5A", "5F20", "5F24", "5F34", "9F1F", "5F30"}) {
                if (selected.get(tag) != null) {
                    byte[] t = tlv(tag, selected.get(tag));
                    rec.write(t, 0, t.length);
                }
            }
            return ok(tlv("70", rec.toByteArray()));
        }
        if (cla == 0x80 && ins == 0xCA) {
            String tag = BytesUtil.bytes2HexString(new byte[]{(byte) p1, (byte) p2});
            if (tag.startsWith("00")) {
                tag = tag.substring(2);
            }
            // Any stored tag is returned, including 9F36 from the data rather than the counter GPO
            // bumps, while a card answers GET DATA only for a few objects.
            byte[] v = selected.get(tag);
            return v == null ? sw(0x6A88) : ok(tlv(tag, v));
        }
        return sw(0x6D00);
    }

    public static class App {
        private final byte[] aid;
        private final String label;
        private final Map<String, byte[]> data;
        private int atc;

        App(byte[] aid, String label, Map<String, byte[]> data) {
            this.aid = aid;
            this.label = label;
            this.data = data;
        }

        public byte[] getAid() {
            return aid.clone();
        }

        public String getLabel() {
            return label;
        }

        public byte[] get(String tag) {
            return data.get(tag);
        }

        public int nextAtc() {
            return ++atc;
        }

        /** FCI: 6F { 84 AID, A5 { 50 label, 87 priority, 9F38 PDOL } }. */
        public byte[] fci() {
            ByteArrayOutputStream a5 = new ByteArrayOutputStream();
            byte[] t = tlv("50", label.getBytes());
            a5.write(t, 0, t.length);
            for (String tag : new String[]{"87", "9F38", "9F11", "9F12", "BF0C"}) {
                if (data.get(tag) != null) {
                    t = tlv(tag, data.get(tag));
                    a5.write(t, 0, t.length);
                }
            }
            return tlv("6F", concat(tlv("84", aid), tlv("A5", a5.toByteArray())));
        }
    }

    // ---- BER-TLV helpers shared by the stand-in kernel ----

    private static final String[] TEMPLATES = {"6F", "70", "77", "A5", "BF0C", "61"};

    /** Parses TLV data, opening the usual templates; returns null when the data is malformed. */
    public static Map<String, byte[]> parseTlv(byte[] data) {
        Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
        return parseInto(data, 0, data == null ? 0 : data.length, out) ? out : null;
    }

    private static boolean parseInto(byte[] d, int off, int end, Map<String, byte[]> out) {
        while (off < end) {
            if (d[off] == 0x00 || d[off] == (byte) 0xFF) {
                off++;
                continue;
            }
            int tagStart = off;
            if ((d[off++] & 0x1F) == 0x1F) {
                while (off < end && (d[off] & 0x80) != 0) {
                    off++;
                }
                off++;
            }
            if (off >= end) {
                return false;
            }
            String tag = BytesUtil.bytes2HexString(BytesUtil.subBytes(d, tagStart, off - tagStart));
            int len = d[off++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 2 || off + n > end) {
                    return false;
                }
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (d[off++] & 0xFF);
                }
            } else if (len == 0x80) {
                return false;
            }
            if (off + len > end) {
                return false;
            }
            boolean template = false;
            for (String t : TEMPLATES) {
                template |= t.equals(tag);
            }
            if (template) {
                if (!parseInto(d, off, off + len, out)) {
                    return false;
                }
            } else {
                out.put(tag, BytesUtil.subBytes(d, off, len));
            }
            off += len;
        }
        return true;
    }

    public static byte[] tlv(String tag, byte[] value) {
        byte[] t = BytesUtil.hexString2Bytes(tag);
        byte[] l;
        if (value.length < 0x80) {
            l = new byte[]{(byte) value.length};
        } else if (value.length < 0x100) {
            l = new byte[]{(byte) 0x81, (byte) value.length};
        } else {
            l = new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        }
        return concat(t, concat(l, value));
    }

    public static byte[] concat(byte[] a, byte[] b) {
        return BytesUtil.merage(new byte[][]{a, b});
    }

    private static boolean startsWith(byte[] aid, byte[] name) {
        if (name.length == 0 || name.length > aid.length) {
            return false;
        }
        for (int i = 0; i < name.length; i++) {
            if (aid[i] != name[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] ok(byte[] data) {
        return concat(data, new byte[]{(byte) 0x90, 0x00});
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
