/*
 * Turns TLV parameter strings into AidParameter and PublicKeyInfo entries, edits the two manager
 * lists and saves each change with sync. Each public method returns false on unparsable input or a
 * missing required tag, without touching stored data. Otherwise it returns the result of sync, or
 * false when a remove finds nothing. Changes stay in memory even when sync fails.
 */
package com.landicorp.pbocengine.parameter;

import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.pbocengine.util.ByteUtil;
import com.landicorp.pbocengine.util.TLVData;
import com.landicorp.pbocengine.util.TLVDataList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 以 TLV 参数串更新 AID 和 CA 公钥参数，更新后写回参数文件
 */
public class PBOCParameterManager {
    private static final PBOCParameterManager sInstance = new PBOCParameterManager();

    private PBOCParameterManager() {
    }

    public static PBOCParameterManager me() {
        return sInstance;
    }

    /**
     * 增加（或替换同 AID 的）AID 参数。9F06 AID，DF01 ASI（0 允许部分匹配），9F08 版本号，
     * DF11/DF12/DF13 TAC 缺省/联机/拒绝，9F1B 最低限额，DF15 阈值，DF16/DF17 最大/目标百分比，
     * DF14 缺省DDOL，DF18 联机PIN支持，9F7B 电子现金限额，DF19/DF20/DF21 非接脱机最低/交易/CVM 限额
     */
    public boolean addAID(String tlv) {
        TLVDataList list;
        try {
            list = TLVDataList.fromBinary(tlv);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (!list.contains("9F06")) {
            return false;
        }
        AidParameter p = new AidParameter();
        p.setAID(list.getTLV("9F06").getBytesValue());
        // DF01 is inverted into partSelect: present and non-zero gives 0 (exact AID only), while
        // absent or 00 gives 1 (partial match allowed).
        p.setPartSelect((byte) (list.contains("DF01") && list.getTLV("DF01").getByteValue() != 0 ? 0 : 1));
        // value leaves a field null when its tag is absent.
        p.setAppVerNo(value(list, "9F08"));
        p.setTACDefault(value(list, "DF11"));
        p.setTACOnline(value(list, "DF12"));
        p.setTACDenial(value(list, "DF13"));
        p.setFloorLmt(value(list, "9F1B"));
        p.setLmt(value(list, "DF15"));
        p.setMaxPercent(value(list, "DF16"));
        p.setPercent(value(list, "DF17"));
        p.setDDOL(value(list, "DF14"));
        p.setTmCap(value(list, "DF18"));
        p.setEcLimt(number(list, "9F7B"));
        p.setRfFloorLmt(number(list, "DF19"));
        p.setRfLimt(number(list, "DF20"));
        p.setRfCVMLimt(number(list, "DF21"));

        AidParameterManager manager = AidParameterManager.getInstance();
        // Removing first keeps at most one entry per AID, so adding an AID again replaces the old
        // entry.
        removeAid(manager, p.getAID());
        manager.add(p);
        // 长 AID 排在前面，部分匹配时优先精确的参数
        manager.sort(new Comparator<AidParameter>() {
            @Override
            public int compare(AidParameter a1, AidParameter a2) {
                // Sorts by AID length, longest first; Collections.sort is stable, so AIDs of equal
                // length keep their insertion order.
                return a2.getAID().length - a1.getAID().length;
            }
        });
        return manager.sync();
    }

    public boolean removeAID(String tlv) {
        TLVDataList list;
        try {
            list = TLVDataList.fromBinary(tlv);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (!list.contains("9F06")) {
            return false;
        }
        AidParameterManager manager = AidParameterManager.getInstance();
        // The && skips sync when nothing was removed, so an unknown AID returns false and the file
        // is left unchanged.
        return removeAid(manager, list.getTLV("9F06").getBytesValue()) && manager.sync();
    }

    public boolean clearAID() {
        AidParameterManager.getInstance().clear();
        // Memory is cleared first, so even if sync fails the list stays empty until the next init.
        return AidParameterManager.getInstance().sync();
    }

    /**
     * 增加（或替换同 RID 和索引的）CA 公钥。9F06 RID，9F22 索引，DF05 有效期，DF06 哈希算法，
     * DF07 公钥算法，DF02 模，DF04 指数，DF03 校验值
     */
    public boolean addRID(String tlv) {
        TLVDataList list;
        try {
            list = TLVDataList.fromBinary(tlv);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The RID must be exactly 5 bytes, because makeParameterId builds key identifiers from a
        // 5-byte RID plus the index; the modulus and exponent are required.
        if (!list.contains("9F06") || !list.contains("9F22") || !list.contains("DF02") || !list.contains("DF04")
                || list.getTLV("9F06").getLength() != 5) {
            return false;
        }
        PublicKeyInfo key = new PublicKeyInfo();
        key.setRid(list.getTLV("9F06").getBytesValue());
        key.setCapkIdx(list.getTLV("9F22").getByteValue());
        key.setExpDate(value(list, "DF05"));
        // The hash and algorithm indicators default to 1 when their tags are absent.
        key.setHashInd(list.contains("DF06") ? list.getTLV("DF06").getByteValue() : 1);
        key.setArithInd(list.contains("DF07") ? list.getTLV("DF07").getByteValue() : 1);
        key.setModul(list.getTLV("DF02").getBytesValue());
        key.setExponent(list.getTLV("DF04").getBytesValue());
        key.setCheckSum(value(list, "DF03"));

        PublicKeyParameterManager manager = PublicKeyParameterManager.getInstance();
        // Any existing key with the same RID and index is dropped before adding, leaving one key
        // per pair.
        removeKeys(manager, key.getRid(), key.getCapkIdx());
        manager.add(key);
        return manager.sync();
    }

    /**
     * 删除该 RID 的公钥：index 为某个索引，Integer.MIN_VALUE 表示该 RID 的全部公钥
     */
    public boolean removeRID(int index, String tlv) {
        TLVDataList list;
        try {
            list = TLVDataList.fromBinary(tlv);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (!list.contains("9F06")) {
            return false;
        }
        PublicKeyParameterManager manager = PublicKeyParameterManager.getInstance();
        // Example: index 3 removes only the key whose index byte is 03 under that RID.
        return removeKeys(manager, list.getTLV("9F06").getBytesValue(), index) && manager.sync();
    }

    public boolean clearRID() {
        PublicKeyParameterManager.getInstance().clear();
        return PublicKeyParameterManager.getInstance().sync();
    }

    private static byte[] value(TLVDataList list, String tag) {
        TLVData tlv = list.getTLV(tag);
        return tlv == null ? null : tlv.getBytesValue();
    }

    /** 金额类参数按 GBK 数字串保存，如 DF20 000999999999 保存为 "000999999999" */
    private static byte[] number(TLVDataList list, String tag) {
        // The hex text itself is stored, not the decoded bytes, so a 6-byte amount becomes 12
        // bytes.
        TLVData tlv = list.getTLV(tag);
        return tlv == null ? null : ByteUtil.toGBK(tlv.getValue());
    }

    private static boolean removeAid(AidParameterManager manager, final byte[] aid) {
        // Matches are collected during foreach and removed afterwards; every entry with an equal
        // AID is removed, and the result says whether any were.
        final List<AidParameter> found = new ArrayList<AidParameter>();
        manager.foreach(new BaseParameterManager.EachHandler<AidParameter>() {
            @Override
            public boolean handle(AidParameter p) {
                if (Arrays.equals(p.getAID(), aid)) {
                    found.add(p);
                }
                return true;
            }
        });
        for (AidParameter p : found) {
            manager.remove(p);
        }
        return !found.isEmpty();
    }

    private static boolean removeKeys(PublicKeyParameterManager manager, final byte[] rid, final int index) {
        final List<PublicKeyInfo> found = new ArrayList<PublicKeyInfo>();
        manager.foreach(new BaseParameterManager.EachHandler<PublicKeyInfo>() {
            @Override
            public boolean handle(PublicKeyInfo k) {
                // index is compared after a cast to byte, matching the byte returned by
                // getCapkIdx.
                if (Arrays.equals(k.getRid(), rid) && (index == Integer.MIN_VALUE || k.getCapkIdx() == (byte) index)) {
                    found.add(k);
                }
                return true;
            }
        });
        for (PublicKeyInfo k : found) {
            manager.remove(k);
        }
        return !found.isEmpty();
    }
}
