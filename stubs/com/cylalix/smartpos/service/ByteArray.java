/*
 * Stand-in for the POS service's ByteArray parcelable: a list of byte arrays (EMV parameter lists).
 */
package com.cylalix.smartpos.service;

import java.util.ArrayList;
import java.util.List;

public class ByteArray {

    private final List<byte[]> byteArray;

    public ByteArray(List<byte[]> byteArray) {
        this.byteArray = new ArrayList<>(byteArray);
    }

    public List<byte[]> getByteArray() {
        return byteArray;
    }
}
