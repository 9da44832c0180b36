/*
 * Lazily creates one PBOCEngineImpl on the first call and returns that same instance afterwards;
 * the class lock keeps concurrent first calls from creating two.
 */
package com.landicorp.pbocengine;

import com.landicorp.pbocengine.pboc.PBOCEngineImpl;

/**
 * 获取PBOC引擎实例（进程内唯一）
 */
public final class PBOCFactory {
    private static PBOCEngine sDefault;

    private PBOCFactory() {
    }

    public static synchronized PBOCEngine getDefault() {
        if (sDefault == null) {
            sDefault = new PBOCEngineImpl();
        }
        return sDefault;
    }
}
