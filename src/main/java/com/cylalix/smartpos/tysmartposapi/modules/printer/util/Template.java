/*
 * Result of XmlUtil.sax: the template's name plus its lines in document order.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印模板：名称及各行
 */
public class Template {

    private String name;
    /**
     * Created once and returned live by the getter; XmlUtil appends to it through that getter, so
     * no setter is needed.
     */
    private final List<PrintLine> printLineList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PrintLine> getPrintLineList() {
        return printLineList;
    }
}
