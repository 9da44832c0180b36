/*
 * Immutable command APDU builder: constructors fix the header bytes plus optional data or Le, and
 * toByteArray lays them out in an array sized exactly to the parts present.
 */
package com.cylalix.smartpos.tysmartposapi.ccid.model;

/**
 * 指令APDU：CLA INS P1 P2 [Lc Data] [Le]
 * 数据域超过255字节时 Lc 用扩展形式 00 Lc1 Lc2；Le 为0表示不带 Le
 */
public class CommandApdu {

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private final byte[] data;
    private final int le;

    public CommandApdu(byte cla, byte ins, byte p1, byte p2) {
        this(cla, ins, p1, p2, null, 0);
    }

    public CommandApdu(byte cla, byte ins, byte p1, byte p2, int le) {
        this(cla, ins, p1, p2, null, le);
    }

    public CommandApdu(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        this(cla, ins, p1, p2, data, 0);
    }

    /**
     * Every public constructor passes either null data or le 0, so a built command never carries
     * both.
     */
    private CommandApdu(byte cla, byte ins, byte p1, byte p2, byte[] data, int le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data;
        this.le = le;
    }

    public byte[] toByteArray() {
        // Null and empty data are treated alike, so no Lc byte is written.
        int n = data == null ? 0 : data.length;
        // Lc takes one byte up to 255 data bytes and three above that; 300 bytes gives lcLen 3.
        int lcLen = n == 0 ? 0 : (n > 255 ? 3 : 1);
        byte[] out = new byte[4 + lcLen + n + (le > 0 ? 1 : 0)];
        out[0] = cla;
        out[1] = ins;
        out[2] = p1;
        out[3] = p2;
        int pos = 4;
        if (lcLen == 1) {
            out[pos++] = (byte) n;
        } else if (lcLen == 3) {
            // Extended Lc is a zero byte then the length big-endian, so 300 becomes 00 01 2C.
            out[pos++] = 0;
            out[pos++] = (byte) (n >> 8);
            out[pos++] = (byte) n;
        }
        if (n > 0) {
            System.arraycopy(data, 0, out, pos, n);
            pos += n;
        }
        // Le is one byte and the cast keeps its low 8 bits, so 256 becomes 00; 3 data bytes with
        // le 16 give 4+1+3+1 = 9 bytes.
        if (le > 0) {
            out[pos] = (byte) le;
        }
        return out;
    }
}
