/*
 * Runs three APDU exchanges in order (SELECT, GET PROCESSING OPTIONS, READ RECORD), stops at the
 * first whose status is not 9000, and then parses the record as TLV. Outcomes reach the subclass
 * as data, as an error code from 1 to 4, or through onServiceCrash when the driver throws
 * RequestException. Callbacks run on the reader's own thread.
 */
package com.landicorp.pbocengine.reader;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.TLVData;
import com.landicorp.pbocengine.util.TLVDataList;

/**
 * 银联非接卡读卡：选择银联应用、获取处理选项、读记录，取出卡号、二磁、卡序号和有效期。
 * 在后台线程读卡，结果由子类的回调处理。
 */
public abstract class UPCardReader {
    private static final String UNIONPAY_RID = "A000000333";

    private final RFCpuCardDriver driver;

    public UPCardReader(RFCpuCardDriver driver) {
        this.driver = driver;
    }

    public void startRead() {
        // Each call starts a new thread, so callbacks never run on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "UPCardReader").start();
    }

    private void read() {
        try {
            // SELECT by name: 00 A4 04 00, Lc 05, the 5-byte RID, Le 00.
            byte[] rsp = driver.exchangeApdu(ByteUtil.hexString2Bytes("00A40400" + "05" + UNIONPAY_RID + "00"));
            if (!isOk(rsp)) {
                onReadError(1, "非银联卡");
                return;
            }
            // GET PROCESSING OPTIONS with data 83 00, an empty PDOL template.
            rsp = driver.exchangeApdu(ByteUtil.hexString2Bytes("80A8000002830000"));
            if (!isOk(rsp)) {
                onReadError(2, "获取处理选项失败");
                return;
            }
            // READ RECORD for record 1; P2 0C is (SFI 1 << 3) | 4, which addresses short file 1.
            rsp = driver.exchangeApdu(ByteUtil.hexString2Bytes("00B2010C00"));
            if (!isOk(rsp)) {
                onReadError(3, "读记录失败");
                return;
            }
            // 70 模板内的数据元
            TLVDataList record = TLVDataList.fromBinary(ByteUtil.bytes2HexString(body(rsp)));
            // Tags are looked up inside template 70 when it is present, otherwise at the top
            // level.
            TLVDataList tlvs = record.contains("70")
                    ? TLVDataList.fromBinary(record.getTLV("70").getValue()) : record;
            TLVData t57 = tlvs.getTLV("57");
            if (t57 == null) {
                onReadError(3, "卡片无二磁道数据");
                return;
            }
            // The track 2 separator D becomes '=', and one trailing F pad nibble is dropped.
            String track2 = t57.getValue().replace('D', '=');
            if (track2.endsWith("F")) {
                track2 = track2.substring(0, track2.length() - 1);
            }
            // Tag 5A is preferred, with its F padding removed; otherwise the card number is taken
            // from track 2.
            String pan = tlvs.contains("5A") ? tlvs.getTLV("5A").getValue().replace("F", "")
                    : TrackUtil.getCardNo(track2);
            // A missing 5F34 gives an empty array, not null.
            byte[] cardSn = tlvs.contains("5F34") ? tlvs.getTLV("5F34").getBytesValue() : new byte[0];
            // 5F24 is YYMMDD, so its first four digits give YYMM; otherwise the expiry is taken
            // from track 2.
            String expire = tlvs.contains("5F24") ? tlvs.getTLV("5F24").getValue().substring(0, 4)
                    : TrackUtil.getExpireDate(track2);
            // Track 3 is always passed as null.
            onDataReaded(pan, track2, null, cardSn, expire, tlvs);
        } catch (RequestException e) {
            onServiceCrash();
        } catch (IllegalArgumentException e) {
            // Non-hex or malformed TLV data arrives here as IllegalArgumentException.
            onReadError(4, "卡片数据格式错误");
        }
    }

    private static boolean isOk(byte[] rsp) {
        return rsp != null && rsp.length >= 2 && rsp[rsp.length - 2] == (byte) 0x90 && rsp[rsp.length - 1] == 0;
    }

    private static byte[] body(byte[] rsp) {
        // Drops the status word; callers check isOk first, which guarantees at least two bytes.
        byte[] b = new byte[rsp.length - 2];
        System.arraycopy(rsp, 0, b, 0, b.length);
        return b;
    }

    protected abstract void onDataReaded(String pan, String track2, String track3, byte[] cardSn,
                                         String expireDate, TLVDataList tlvData);

    protected abstract void onReadError(int error, String message);

    protected abstract void onServiceCrash();
}
