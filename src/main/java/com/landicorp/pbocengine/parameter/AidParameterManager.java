/*
 * Singleton list of AidParameter entries with a lookup from a card AID to its parameters. find
 * walks the entries in list order and stops at the first match, so the longest-first order set by
 * addAID decides which entry a partial match picks.
 */
package com.landicorp.pbocengine.parameter;

import java.util.Arrays;

/**
 * AID 参数管理（文件 aid.dat）
 */
public class AidParameterManager extends BaseParameterManager<AidParameter> {
    private static final AidParameterManager sInstance = new AidParameterManager();

    private AidParameterManager() {
    }

    public static AidParameterManager getInstance() {
        return sInstance;
    }

    /**
     * 找卡片 AID 对应的参数：AID 相同，或参数允许部分匹配且卡片 AID 以参数 AID 开头；没有时返回 null
     */
    public synchronized AidParameter find(final byte[] aid) {
        final AidParameter[] found = new AidParameter[1];
        foreach(new EachHandler<AidParameter>() {
            @Override
            public boolean handle(AidParameter p) {
                byte[] a = p.getAID();
                // Example: a stored A000000333 with partSelect 1 matches the card AID
                // A00000033301, because the card value is longer and its first five bytes are
                // equal; with partSelect 0, only an identical AID matches.
                if (Arrays.equals(a, aid) || (p.getPartSelect() == 1 && aid.length > a.length
                        && Arrays.equals(a, Arrays.copyOf(aid, a.length)))) {
                    found[0] = p;
                    return false;
                }
                return true;
            }
        });
        return found[0];
    }
}
