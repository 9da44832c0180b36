/*
 * Mutable holder for the attributes of one template line element, filled by XmlUtil.sax during
 * parsing. Every value stays a string as read from the XML, except gray, which the parser turns
 * into an int.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

/**
 * 模板中的一行（XML 元素 line 的属性）
 */
public class PrintLine {

    private String name;
    private String type;
    /**
     * This default stays when the XML has no textsize attribute, because XmlUtil calls the setter
     * only for a non-null attribute.
     */
    private String textsize = "3";
    /**
     * Default align "0" survives an absent align attribute in the same way as textsize.
     */
    private String align = "0";
    private String title;
    private String text;
    /**
     * XmlUtil.sax never sets bitmap, barcode or feedpaper, so after parsing they stay null unless
     * other code sets them.
     */
    private String bitmap;
    private String barcode;
    private String feedpaper;
    /**
     * Stays 0 when the XML gives no gray attribute, because the parser then skips setGray.
     */
    private int gray;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTextsize() {
        return textsize;
    }

    public void setTextsize(String textsize) {
        this.textsize = textsize;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBitmap() {
        return bitmap;
    }

    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setFeedpaper(String feedpaper) {
        this.feedpaper = feedpaper;
    }

    public int getGray() {
        return gray;
    }

    public void setGray(int gray) {
        this.gray = gray;
    }
}
