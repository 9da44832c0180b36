/*
 * Stores and loads named groups of key/value settings in XML using dom4j, and can turn such a
 * group into an object of a class named at run time. Each group is a child of the root element,
 * picked out by the value of one attribute, and each setting is a child of that group: the element
 * name is the key and the text is the value. The write methods load the document, or make one with
 * an empty root, then find or append the group, merge the map into it and write the whole document
 * to the given path. The read methods follow the same load, root and find steps, then copy the
 * group's children into the caller's map.
 */
package com.landicorp.xml;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlRead {
	
	
	private final static String TAG = "landi_tag_andcomlib_XmlRead";

	public XmlRead(){
		
	}
	
	

	/**
	 * Loads the document as a classpath resource through getDocumentIn, but writes the result to
	 * filename on the file system. A new group element also takes the name rootElementName: with
	 * rootElementName "CaseConfig", attribute "name" and caseName "A", the group is written as
	 * <CaseConfig name="A"> inside the <CaseConfig> root.
	 */
	public void writeXmlIn(String filename, String rootElementName,
			String attribute, String caseName,
			LinkedHashMap<String, Object> map) {
		Log.i(TAG,"writeXml#fileName:" + filename +";rootElementName:" + rootElementName +";attribute:" +attribute+";caseName:"+caseName);
		Document document = getDocumentIn(filename);
		if (document == null) {
			document = createXml(rootElementName);
		}
		Element root = getRootElement(document);
		if (root == null) {
			root = DocumentHelper.createElement(rootElementName);
			document.setRootElement(root);
		}

		Element caseElement = null;
		boolean hasElement = false;

		caseElement = findElement(root, attribute, caseName);
		// Only a newly added group sets hasElement, which makes writeXmlToFile pretty-print even
		// when the file already exists.
		if (caseElement == null) {
			caseElement = root.addElement(rootElementName);
			caseElement.addAttribute(attribute, caseName);
			hasElement = true;
		}

		modifyElement(caseElement, map);

		writeXmlToFile(filename,  document, hasElement);

	}

	/**
	 * Follows the same steps as writeXmlIn, but the document is read from and written back to the
	 * same file-system path, so groups other than caseName are kept.
	 */
	public void writeXml(String filename, String rootElementName,
			String attribute, String caseName,
			LinkedHashMap<String, Object> map) {
		Log.i(TAG,"writeXml#fileName:" + filename +";rootElementName:" + rootElementName +";attribute:" +attribute+";caseName:"+caseName);
		Document document = getDocumentOut(filename);
		if (document == null) {
			document = createXml(rootElementName);
		}
		Element root = getRootElement(document);
		if (root == null) {
			root = DocumentHelper.createElement(rootElementName);
			document.setRootElement(root);
		}

		Element caseElement = null;
		boolean hasElement = false;

		caseElement = findElement(root, attribute, caseName);
		if (caseElement == null) {
			caseElement = root.addElement(rootElementName);
			caseElement.addAttribute(attribute, caseName);
			hasElement = true;
		}

		modifyElement(caseElement, map);

		writeXmlToFile(filename, document, hasElement);

	}

	/**
	 * Overwrites filename with the whole document. A new file uses dom4j's pretty-print format,
	 * and so does an existing file when hasElement is true. An existing file where only an
	 * existing group changed uses XMLWriter's default format. I/O errors are printed, not passed
	 * on, and the writer is closed in finally even after a failed write.
	 */
	private void writeXmlToFile(String filename,Document document, boolean hasElement){
		Log.i(TAG,"writeXmlToFile#fileName:" + filename);

		FileCfg file=new FileCfg();
		XMLWriter writer=null;
		OutputFormat Outformat=OutputFormat.createPrettyPrint();
		try {
			if(file.isExists(filename)){
				if(hasElement){
					writer = new XMLWriter(new FileWriter(filename), Outformat);
				}else{
					writer=new XMLWriter(new FileWriter(filename));
				}
				
			}else{
				writer = new XMLWriter(new FileWriter(filename), Outformat);
			}

			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(writer!=null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Returns false when the classpath resource yields no document or no root child has the
	 * attribute equal to caseName. Otherwise it adds the group's settings to map and returns true.
	 * The values added are element-text Strings, whatever types the map was written with.
	 */
	public boolean readXmlIn(String filename, String attribute,
			String caseName, LinkedHashMap<String, Object> map) {
		Document document = getDocumentIn(filename);
		if (document == null) {
			return false;
		}
		Element root = getRootElement(document);
		if (root == null) {
			return false;
		}
		Element caseElement = null;
		caseElement = findElement(root, attribute, caseName);
		if (caseElement == null) {
			return false;
		}

		addElementToMap(caseElement, map);
		return true;

	}

	/**
	 * Does the same as readXmlIn, but reads the document from a file-system path.
	 */
	public boolean readXmlOut(String filename, String attribute,
			String caseName, LinkedHashMap<String, Object> map) {
		Document document = getDocumentOut(filename);
		if (document == null) {
			return false;
		}
		Element root = getRootElement(document);
		if (root == null) {
			return false;
		}
		Element caseElement = null;
		caseElement = findElement(root, attribute, caseName);
		if (caseElement == null) {
			return false;
		}

		addElementToMap(caseElement, map);
		return true;

	}

	/**
	 * Builds an object of the class named className with its no-argument constructor, then passes
	 * each map entry's key and value, in map order, to ClassUtils.setFiled for that object.
	 * Returns null when the class is not found or cannot be instantiated; those errors are
	 * printed, not thrown.
	 */
	public Object getTestConfig(String className,
			LinkedHashMap<String, Object> map) {
		Class cls = getTestConfigClass(className);
		Object object = getTestConfigObject(cls);
		if (cls == null) {
			return null;
		}
		if (object == null) {
			return null;
		}

		Set<Map.Entry<String, Object>> set = map.entrySet();
		for (Entry<String, Object> entry : set) {
			String name = entry.getKey();
			Object obj = entry.getValue();
			Log.i(TAG,"##NAME##:" + name + ";###VALUE###:" + obj);
			ClassUtils.setFiled(cls, object, name, obj);
		}

		return object;

	}

	/**
	 * Prints the stack trace and returns null when className cannot be loaded.
	 */
	private Class getTestConfigClass(String className) {
		Class cls = null;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			cls = null;
		}

		return cls;
	}

	/**
	 * Uses Class.newInstance, so the class needs an accessible no-argument constructor;
	 * instantiation and access failures give null.
	 */
	private Object getTestConfigObject(Class cls) {
		if (cls == null) {
			return null;
		}

		try {
			return cls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses fileName as a resource found through this class's class loader. External general
	 * entities, external parameter entities and external DTD loading are turned off before
	 * parsing. A failed feature setting is printed and parsing still goes ahead; a
	 * DocumentException is printed and null is returned.
	 */
	public Document getDocumentIn(String fileName) {
		Document doc = null;

		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		InputStream ins = XmlRead.class.getClassLoader().getResourceAsStream(
				fileName);

		Log.i(TAG,"getDocumentIn fileName:" + fileName );
		try {
			doc = reader.read(ins);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		return doc;
	}

	/**
	 * Uses the same parser setup as getDocumentIn, but reads fileName as a file-system path.
	 */
	public Document getDocumentOut(String fileName) {
		Document doc = null;

		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}

		Log.i(TAG,"getDocumentOut fileName:" + fileName );
		try {
			doc = reader.read(new File(fileName));
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		return doc;
	}

	public Element getRootElement(Document document) {
		Element root = document.getRootElement();
		Log.i(TAG,"root element:" + root.getName());

		return root;
	}

	/**
	 * Checks only the direct children of root and returns the first whose attribute value equals
	 * caseName exactly; children without the attribute are skipped. For caseName "A", <x
	 * name="B"/> is passed over and <x name="A"/> is returned; null means no match.
	 */
	public Element findElement(Element root, String attribute, String caseName) {
		Element caseElement;
		Log.i(TAG,"findElement findElement:" + attribute +";caseName:" + caseName);

		Iterator it = root.elementIterator();
		while (it.hasNext()) {
			caseElement = (Element) it.next();
			Attribute attr = caseElement.attribute(attribute);
			if (attr == null) {
				continue;
			}
			Log.i(TAG,"value:" + attr.getValue() + " ;name:" + attr.getName()
					+ ";text:" + attr.getText());

			if (attr.getValue().equals(caseName)) {
				return caseElement;
			}
		}

		return null;
	}

	/**
	 * Puts each direct child's element name and text into map. If two children share a name, the
	 * later text replaces the earlier value, and LinkedHashMap keeps the key at its first
	 * position.
	 */
	private void addElementToMap(Element element,
			LinkedHashMap<String, Object> map) {
		Iterator it = element.elementIterator();
		while (it.hasNext()) {
			Element child = (Element) it.next();
			Log.i(TAG,"name:" + child.getName() + "#text:" + child.getText()
					);
			map.put(child.getName(), child.getText());
		}
	}

	/**
	 * For each map entry, in map order, sets the text of the first child whose name matches the
	 * key, or appends a new child if none does. With the child <timeout>10</timeout> and map
	 * {timeout=30, retry=3}, timeout's text becomes "30" and <retry>3</retry> is appended. Values
	 * must be non-null, since each is turned into text with toString.
	 */
	private void modifyElement(Element caseElement,
			LinkedHashMap<String, Object> map) {
		boolean has = false;
		
		Log.i(TAG,"modifyElement...");

		Set<Map.Entry<String, Object>> set = map.entrySet();
		for (Entry<String, Object> entry : set) {
			String name = entry.getKey().toString();
			Object obj = entry.getValue();

			Iterator it = caseElement.elementIterator();
			// has is reset on each non-matching child and set only by a match followed by break,
			// so after the loop it tells whether this key was found.
			while (it.hasNext()) {
				Element child = (Element) it.next();
				if (child.getName().equals(name)) {
					child.setText(obj.toString());
					has = true;
					break;
				} else {
					has = false;
				}
			}

			if (has == false) {
				Element element = caseElement.addElement(name);
				element.setText(obj.toString());
			}

		}

	}

	/**
	 * Creates an in-memory document whose only element is an empty root named rootElementName;
	 * nothing is written to disk.
	 */
	public Document createXml(String rootElementName) {
		Log.i(TAG,"createXml. rootElementName:" + rootElementName);

		Document document = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement(rootElementName);
		document.setRootElement(root);

		return document;
	}



}
