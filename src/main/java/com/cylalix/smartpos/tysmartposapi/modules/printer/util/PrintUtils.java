/*
 * Turns a newline-separated print script into one PrintElement per line. Each element carries the
 * text plus the alignment, size and bold flag taken from an optional leading header that ends at
 * the first ';'.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印脚本解析。每行一个文本元素，行首可带格式段 "!对齐,字号,粗体;"（如 "!2,3,1;合计"）
 */
public class PrintUtils {

    public static List<PrintElement> parsePrintLines(String script) {
        List<PrintElement> list = new ArrayList<>();
        // Limit -1 keeps trailing empty strings, so "a\n" yields two elements, and the blank one
        // becomes a single space.
        for (String line : script.split("\n", -1)) {
            int align = 0;
            int size = 3;
            boolean bold = false;
            // Index 0 holds '!', so any ';' found sits at index 1 or later. A line that starts
            // with '!' but has no ';' is printed as written.
            if (line.startsWith("!") && line.indexOf(';') > 0) {
                String[] f = line.substring(1, line.indexOf(';')).split(",");
                // A non-numeric field throws NumberFormatException and aborts the whole parse;
                // "!;x" throws too, since the empty header gives parseInt(""). Example:
                // "!2,3,1;合计" gives align 2, size 3, bold true and text "合计".
                align = Integer.parseInt(f[0].trim());
                if (f.length > 1) {
                    size = Integer.parseInt(f[1].trim());
                }
                if (f.length > 2) {
                    // Only exactly "1" means bold; any other value leaves it false.
                    bold = "1".equals(f[2].trim());
                }
                line = line.substring(line.indexOf(';') + 1);
            }
            if (line.isEmpty()) {
                line = " ";
            }
            list.add(new PrintElement(line, align, size, bold));
        }
        return list;
    }
}
