/*
 * Wraps a tag-to-value map as given, without copying, and prints it as EMVCardLog followed by the
 * map's own text.
 */
package com.cylalix.smartpos.tysmartposapi.inner.model;

import java.util.Map;

/**
 * 卡片交易日志记录：按卡片日志格式（9F4F）的标签与值（十六进制）
 */
public class EMVCardLog {

    private final Map<String, String> fields;

    public EMVCardLog(Map<String, String> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "EMVCardLog" + fields;
    }
}
