/*
 * Checks where addHostToLookup writes host entries in panel markup. add parses the markup, adds
 * host and port parameters under the prefix cam, then serialises the root without an XML
 * declaration so results compare as strings. The LinkedHashMap keeps insertion order, so entries
 * come out as host, then port.
 */
package com.tallarix.common.oglml.swing.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ConnectionLookupManagerTest {

	static String add(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("host", "10.0.0.1");
		params.put("port", "7788");
		ConnectionLookupManager.getDefault().addHostToLookup("cam", root, params, null);
		StringWriter out = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(root), new StreamResult(out));
		return out.toString();
	}

	@Test
	void writesEntriesIntoTheHostsLookup() throws Exception {
		String entries = "<entry key=\"cam.host\">10.0.0.1</entry><entry key=\"cam.port\">7788</entry>";
		// A hosts lookup directly under the root is rewritten in place, and its old entry is
		// replaced.
		assertEquals("<abs><lookup id=\"hosts\">" + entries + "</lookup></abs>",
				add("<abs><lookup id='hosts'><entry key='cam.host'>old</entry></lookup></abs>"));
		// A hosts lookup in the first meta is filled there, leaving the other lookup and the
		// second meta unchanged.
		assertEquals("<abs><meta><lookup id=\"x\"/><lookup id=\"hosts\">" + entries + "</lookup></meta><meta/></abs>",
				add("<abs><meta><lookup id='x'/><lookup id='hosts'/></meta><meta/></abs>"));
		// A meta without a hosts lookup gets one appended.
		assertEquals("<abs><label/><meta><lookup id=\"hosts\">" + entries + "</lookup></meta></abs>",
				add("<abs><label/><meta/></abs>"));
		// With no meta at all, a new one is inserted as the first child, before the label.
		assertEquals("<abs><meta><lookup id=\"hosts\">" + entries + "</lookup></meta><label/></abs>",
				add("<abs><label/></abs>"));
	}
}
