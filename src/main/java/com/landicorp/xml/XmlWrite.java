/*
 * Builds test-case configuration XML with dom4j. createTestConfig writes a file holding only an
 * empty CaseConfig root, and addTestConfig appends one named CaseConfig group to a given element,
 * filled from an object through ClassUtils.getClassToMap.
 */
package com.landicorp.xml;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XmlWrite {
	   Document document = DocumentHelper.createDocument(); 

	/**
	 * Creates or overwrites path with a document holding just <CaseConfig/>, indented with four
	 * spaces and new lines. If the file cannot be opened, the error is printed and nothing is
	 * written; write errors are also printed, not thrown.
	 */
	public void createTestConfig(String path) {
		OutputFormat format = new OutputFormat("    ", true);
		
		XMLWriter writer = null;
		try {
			writer = new XMLWriter(new FileWriter(path), format);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = DocumentHelper.createElement("CaseConfig");
			
			document.setRootElement(rootElement);
		    
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Appends <CaseConfig name="..."> under root with one child per map entry, named by the key
	 * and holding the value's toString text, so every value must be non-null. Nothing is saved
	 * here; the caller must write root's document itself.
	 */
	public void addTestConfig(Element root,String name,Object object) {
		
		Element caseConfig = root.addElement("CaseConfig");
		caseConfig.addAttribute("name",name);
		
		Map<?, ?> caseMap=ClassUtils.getClassToMap(object);
		for (Map.Entry<?, ?> entry : caseMap.entrySet()) {
			String elementName = entry.getKey().toString();
			Object obj = entry.getValue();
			Element dataElement = caseConfig.addElement(elementName);
			dataElement.setText(obj.toString());
		}

	}

	/**
	 * Writes a sample student document, with a name attribute and hello and world children, to
	 * student.xml through a byte stream and to student2.xml through a character writer, both with
	 * four-space indenting.
	 */
	private void test() {
		
		Document doc = DocumentHelper.createDocument();
		Element element = DocumentHelper.createElement("student");
		doc.setRootElement(DocumentHelper.createElement("student"));
		doc = DocumentHelper.createDocument(element);
		
		OutputFormat format = new OutputFormat("    ", true);

		
		XMLWriter xmlWriter = null;
		XMLWriter xmlWriter2 = null;
		try {
			xmlWriter = new XMLWriter(new FileOutputStream("student.xml"),format);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		
		element.addAttribute("name", "zhangsan");
		
		Element e1 = element.addElement("hello");
		Element e2 = element.addElement("world");
		
		e1.setText("hello Text");
		e2.setText("world text");
		
		try {
			xmlWriter.write(doc);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			xmlWriter2 = new XMLWriter(new FileWriter("student2.xml"), format);	
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			xmlWriter2.write(doc);
		} catch (IOException e) {
				e.printStackTrace();
		}
		try {
			xmlWriter2.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
