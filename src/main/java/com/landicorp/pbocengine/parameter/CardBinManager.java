/*
 * Tells whether a card number starts with any prefix listed, one per line, in cardbin.dat in the
 * engine directory. The file is read again on every call, so edits take effect at once.
 */
package com.landicorp.pbocengine.parameter;

import com.landicorp.pbocengine.util.FilePath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 卡 BIN 黑名单：引擎目录下 cardbin.dat，每行一个卡号前缀
 */
public class CardBinManager {
    private static final CardBinManager sInstance = new CardBinManager();

    private CardBinManager() {
    }

    public static CardBinManager getInstance() {
        return sInstance;
    }

    /** 卡号以名单中某个前缀开头时返回 true；没有名单文件时都不在名单内 */
    public boolean hasCard(String pan) {
        if (pan == null || pan.isEmpty()) {
            return false;
        }
        // The directory is the parent of the EMV log path, which getEMVLogPath creates if it is
        // missing.
        File file = new File(new File(FilePath.getEMVLogPath()).getParentFile(), "cardbin.dat");
        if (!file.exists()) {
            return false;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && pan.startsWith(line)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A read error ends the scan, and the method falls through to false.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
