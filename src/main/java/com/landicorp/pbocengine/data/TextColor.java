/*
 * Log text colours; ordinals follow declaration order, with BLACK as 0.
 */
package com.landicorp.pbocengine.data;

/**
 * 日志输出颜色
 */
public enum TextColor {
    BLACK, RED, GREEN, BLUE, YELLOW
}
