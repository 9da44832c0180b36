/*
 * Stand-in for a Mifare Classic 1K card put in the P30 reader's contactless field by a run: 16
 * sectors of 4 blocks of 16 bytes, the last block of each sector holding key A (6 bytes), the
 * access bits and key B (6 bytes); all keys FFFFFFFFFFFF when new. A sector is opened by
 * authenticating with its key A or key B; value blocks use the Mifare layout (value, inverted
 * value, value, address, inverted address, address, inverted address).
 */
package com.cylalix.smartpos.service;

import java.util.Arrays;

public class MifareCard {

    private final byte[] uid;
    private final byte[][] blocks = new byte[64][16];
    private int authSector = -1;

    public MifareCard(byte[] uid) {
        this.uid = uid.clone();
        for (int s = 0; s < 16; s++) {
            byte[] trailer = blocks[s * 4 + 3];
            Arrays.fill(trailer, 0, 6, (byte) 0xFF);
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
            Arrays.fill(trailer, 10, 16, (byte) 0xFF);
        }
        System.arraycopy(this.uid, 0, blocks[0], 0, Math.min(this.uid.length, 16));
    }

    public byte[] getUid() {
        return uid.clone();
    }

    public synchronized byte[] block(int blockNo) {
        return blocks[blockNo].clone();
    }

    /**
     * @param keyB true for key B; false authenticates with key A
     * @return false (and the sector closed) on a wrong key
     */
    synchronized boolean authenticate(int blockNo, boolean keyB, byte[] key) {
        byte[] trailer = blocks[blockNo / 4 * 4 + 3];
        byte[] expected = keyB ? Arrays.copyOfRange(trailer, 10, 16) : Arrays.copyOf(trailer, 6);
        authSector = Arrays.equals(expected, key) ? blockNo / 4 : -1;
        return authSector >= 0;
    }

    synchronized boolean isOpen(int blockNo) {
        return blockNo < 64 && blockNo / 4 == authSector;
    }

    synchronized void halt() {
        authSector = -1;
    }

    synchronized byte[] read(int blockNo) {
        return blocks[blockNo].clone();
    }

    synchronized void write(int blockNo, byte[] data) {
        blocks[blockNo] = Arrays.copyOf(data, 16);
    }

    /**
     * The value of a value block, or null when the block is not in value format
     */
    synchronized Integer value(int blockNo) {
        byte[] b = blocks[blockNo];
        int v = le(b, 0);
        if (le(b, 4) != ~v || le(b, 8) != v || b[12] != b[14] || b[13] != (byte) ~b[12] || b[15] != (byte) ~b[12]) {
            return null;
        }
        return v;
    }

    synchronized void setValue(int blockNo, int v) {
        byte[] b = new byte[16];
        putLe(b, 0, v);
        putLe(b, 4, ~v);
        putLe(b, 8, v);
        b[12] = (byte) blockNo;
        b[13] = (byte) ~blockNo;
        b[14] = (byte) blockNo;
        b[15] = (byte) ~blockNo;
        blocks[blockNo] = b;
    }

    static int le(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static void putLe(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
