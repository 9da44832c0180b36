/*
 * Parses a template XML stream with SAX into one Template, acting only on start tags. A template
 * element sets the name, and each line element becomes a PrintLine appended in document order.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * 模板 XML 解析（SAX）：
 * &lt;template name="..."&gt;&lt;line name="" type="" textsize="" align="" gray="" title="" text=""/&gt;...&lt;/template&gt;
 */
public class XmlUtil {

    /**
     * Returns only after the whole stream is parsed, and parse errors propagate as exceptions. A
     * second template element overwrites the name.
     */
    public static Template sax(InputStream is) throws Exception {
        final Template template = new Template();
        // Elements are matched on qName, so a namespace-prefixed element name does not match.
        SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                if ("template".equals(qName)) {
                    template.setName(attrs.getValue("name"));
                } else if ("line".equals(qName)) {
                    PrintLine line = new PrintLine();
                    line.setName(attrs.getValue("name"));
                    line.setType(attrs.getValue("type"));
                    // Setters run only for attributes that are present, so PrintLine's defaults
                    // (textsize "3", align "0", gray 0) survive otherwise.
                    if (attrs.getValue("textsize") != null) {
                        line.setTextsize(attrs.getValue("textsize"));
                    }
                    if (attrs.getValue("align") != null) {
                        line.setAlign(attrs.getValue("align"));
                    }
                    if (attrs.getValue("gray") != null) {
                        // A gray value that is not an integer throws NumberFormatException out of
                        // the handler, which ends the parse.
                        line.setGray(Integer.parseInt(attrs.getValue("gray")));
                    }
                    // title and text stay null when the attribute is absent.
                    line.setTitle(attrs.getValue("title"));
                    line.setText(attrs.getValue("text"));
                    template.getPrintLineList().add(line);
                }
            }
        });
        return template;
    }
}
