/*
 * Loads built-in default application and CA public key parameters into a PBOCEngine. getInstance
 * keeps one helper per engine. Each load method pushes every entry of its table through the engine
 * and reports whether all of them succeeded.
 */
package com.qd.qdcode.deivce.liandi.A8;

import com.landicorp.pbocengine.PBOCEngine;

/**
 * 导入默认的 AID 和 CA 公钥参数
 */
public class UpdateDefaultAIDAndRid {
    private static UpdateDefaultAIDAndRid instance;

    /** 默认 AID：银联借记、贷记、准贷记和纯电子现金应用 */
    private static final String[] DEFAULT_AIDS = {
            "9F0608A000000333010101DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000999999999DF2106000000100000",
            "9F0608A000000333010102DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000999999999DF2106000000100000",
            "9F0608A000000333010103DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000999999999DF2106000000100000",
            "9F0608A000000333010106DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000999999999DF2106000000100000"
    };

    /** 默认 CA 公钥（TLV：9F06 RID、9F22 索引、DF05 有效期、DF02 模、DF04 指数、DF03 校验值）；项目未内置，由 updateRID 下发 */
    private static final String[] DEFAULT_RIDS = {};

    private final PBOCEngine engine;

    private UpdateDefaultAIDAndRid(PBOCEngine engine) {
        this.engine = engine;
    }

    public static synchronized UpdateDefaultAIDAndRid getInstance(PBOCEngine engine) {
        // A different engine replaces the cached helper, so callers always get one bound to the
        // engine they pass.
        if (instance == null || instance.engine != engine) {
            instance = new UpdateDefaultAIDAndRid(engine);
        }
        return instance;
    }

    /** 逐个加入默认 AID，全部成功返回 true */
    public boolean loadDefaultAids() {
        boolean ok = true;
        for (String aid : DEFAULT_AIDS) {
            // &= does not short-circuit, so later entries are still sent after one fails, and the
            // result is false if any of them failed.
            ok &= engine.updateAID(1, aid);
        }
        return ok;
    }

    /** 逐个加入默认 CA 公钥，全部成功返回 true */
    public boolean loadDefaultRid() {
        boolean ok = true;
        // With the table empty the loop never runs, and the method returns true without touching
        // the engine.
        for (String rid : DEFAULT_RIDS) {
            ok &= engine.updateRID(1, rid);
        }
        return ok;
    }
}
