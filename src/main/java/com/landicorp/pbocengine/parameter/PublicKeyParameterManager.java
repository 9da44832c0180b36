/*
 * Singleton list of CA public keys, each identified by its RID and index. find builds the same
 * 6-byte identifier for every stored key with makeParameterId and returns the first one equal to
 * the given identifier.
 */
package com.landicorp.pbocengine.parameter;

import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;

import java.util.Arrays;

/**
 * CA 公钥参数管理（文件 capkey.dat），以 RID + 索引标识
 */
public class PublicKeyParameterManager extends BaseParameterManager<PublicKeyInfo> {
    private static final PublicKeyParameterManager sInstance = new PublicKeyParameterManager();

    private PublicKeyParameterManager() {
    }

    public static PublicKeyParameterManager getInstance() {
        return sInstance;
    }

    /** 公钥标识：5 字节 RID + 1 字节索引 */
    public static byte[] makeParameterId(byte[] rid, byte index) {
        // copyOf zero-pads a shorter RID or drops bytes beyond the fifth, then byte 5 is set to
        // the index. Example: RID A000000333 with index 0x01 gives A00000033301.
        byte[] id = Arrays.copyOf(rid, 6);
        id[5] = index;
        return id;
    }

    /** 按标识查找，没有时返回 null */
    public synchronized PublicKeyInfo find(final byte[] id) {
        final PublicKeyInfo[] found = new PublicKeyInfo[1];
        foreach(new EachHandler<PublicKeyInfo>() {
            @Override
            public boolean handle(PublicKeyInfo key) {
                if (Arrays.equals(makeParameterId(key.getRid(), key.getCapkIdx()), id)) {
                    found[0] = key;
                    return false;
                }
                return true;
            }
        });
        return found[0];
    }
}
