/*
 * Tests XmlRead and XmlWrite against XML files kept in a JUnit temporary folder. The first test
 * writes two named cases, rewrites one and reads it back. The second finds a named case nested
 * after an unnamed element. The third creates a file and adds a case built from an object's
 * fields. CaseCfg is the typed config that getTestConfig fills from a read map and that
 * addTestConfig turns into child elements.
 */
package com.landicorp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class XmlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Public fields only: getTestConfig must turn the text "7" into the int 7, and loop, never
	 * set, is expected to be written as "false".
	 */
	public static class CaseCfg {
		public int times;
		public String host;
		public boolean loop;
	}

	@Test
	public void writeReadAndBuildConfig() throws Exception {
		String file = new File(tmp.getRoot(), "cases.xml").getPath();
		XmlRead xml = new XmlRead();
		LinkedHashMap<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("times", 5);
		a.put("host", "127.0.0.1");
		xml.writeXml(file, "CaseConfig", "name", "ftp", a);
		LinkedHashMap<String, Object> b = new LinkedHashMap<String, Object>();
		b.put("loop", true);
		xml.writeXml(file, "CaseConfig", "name", "file", b);
		a.put("times", 7);
		// Same name as the first write, but with times now 7. The read below expects "7", not 5,
		// so the lookup for "ftp" must see this latest write.
		xml.writeXml(file, "CaseConfig", "name", "ftp", a);

		LinkedHashMap<String, Object> read = new LinkedHashMap<String, Object>();
		assertTrue(xml.readXmlOut(file, "name", "ftp", read));
		// Values come back as text ("7"), not as the Integer that was written.
		assertEquals("7", read.get("times"));
		// An unknown name gives false.
		assertFalse(xml.readXmlOut(file, "name", "none", new LinkedHashMap<String, Object>()));

		CaseCfg cfg = (CaseCfg) xml.getTestConfig(CaseCfg.class.getName(), read);
		assertEquals(7, cfg.times);
		assertEquals("127.0.0.1", cfg.host);
	}

	@Test
	public void caseAfterAnUnnamedElementIsFound() throws Exception {
		File file = new File(tmp.getRoot(), "mixed.xml");
		// The "gps" case sits inside the root after a note element that has no name attribute, so
		// the search has to pass over that element and go on to the case.
		Files.write(file.toPath(), ("<CaseConfig><note>x</note>"
				+ "<CaseConfig name=\"gps\"><times>2</times></CaseConfig></CaseConfig>").getBytes(StandardCharsets.UTF_8));
		LinkedHashMap<String, Object> read = new LinkedHashMap<String, Object>();
		assertTrue(new XmlRead().readXmlOut(file.getPath(), "name", "gps", read));
		assertEquals("2", read.get("times"));
	}

	@Test
	public void xmlWriteCreatesAndAddsConfig() throws Exception {
		String file = new File(tmp.getRoot(), "new.xml").getPath();
		new XmlWrite().createTestConfig(file);
		XmlRead xml = new XmlRead();
		Document doc = xml.getDocumentOut(file);
		assertEquals("CaseConfig", doc.getRootElement().getName());

		CaseCfg cfg = new CaseCfg();
		cfg.times = 3;
		cfg.host = "h";
		// loop is left at its default, and the assertion below expects "false" for it.
		new XmlWrite().addTestConfig(doc.getRootElement(), "wifi", cfg);
		Element added = xml.findElement(doc.getRootElement(), "name", "wifi");
		assertEquals("3", added.elementText("times"));
		assertEquals("false", added.elementText("loop"));
	}
}
