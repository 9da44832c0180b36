/*
 * Describes one print item, built either as text with alignment, size and bold flag, or as a
 * bitmap. The two constructors fill disjoint fields. A bitmap element has null text, align 0, size
 * 0 and bold false, and a text element has a null bitmap. A consumer can therefore tell the kinds
 * apart by checking getBitmap for null.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

import android.graphics.Bitmap;

/**
 * 打印元素：文本或图片
 */
public class PrintElement {

    private String text;
    private String leftText;
    private String centerText;
    private String rightText;
    private String ratio;
    private Bitmap bitmap;
    /**
     * align and textSize are plain ints with no range check in this class.
     */
    private int align;
    private int textSize;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strikeout;

    public PrintElement(String text, int align, int textSize, boolean bold) {
        this.text = text;
        this.align = align;
        this.textSize = textSize;
        this.bold = bold;
    }

    public PrintElement(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getText() {
        return text;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getCenterText() {
        return centerText;
    }

    public String getRightText() {
        return rightText;
    }

    public String getRatio() {
        return ratio;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getAlign() {
        return align;
    }

    public int getTextSize() {
        return textSize;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public boolean isStrikeout() {
        return strikeout;
    }
}
