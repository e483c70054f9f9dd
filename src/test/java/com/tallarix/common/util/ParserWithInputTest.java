/*
 * Checks that the shared ParserWithInput round-trips XML: an element parsed from a string is
 * serialized, reparsed and compared node by node with isEqualNode. The serializer writes an XML
 * declaration only when asked. The second test also goes through raw bytes, writing via an
 * LSOutput and reading from a ByteArrayInputStream. It checks that CDATA survives as a
 * CDATASection and that malformed markup raises LSException.
 */
package com.tallarix.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;

class ParserWithInputTest {
	private final ParserWithInput p = ParserWithInput.getParserWithInput();

	private Element parse(String xml) {
		return p.getParser().parse(p.createInput(xml)).getDocumentElement();
	}

	@Test
	void declarationOnlyWhenAsked() {
		Element e = parse("<a x=\"1\"><b/></a>");
		String plain = p.createSerializer(false).writeToString(e);
		assertFalse(plain.contains("<?xml"), plain);
		// Prepending a declaration to the plain output must reparse to an equal tree, which shows
		// the output without a declaration is still complete, well-formed markup.
		assertTrue(parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + plain).isEqualNode(e));
		assertTrue(p.createSerializer(true).writeToString(e).startsWith("<?xml"));
	}

	@Test
	void roundTripKeepsCdataAndMalformedInputThrows() {
		// The accented attribute and the < and && inside CDATA test both encoding and escaping on
		// the way out.
		Element e = parse("<a x=\"\u00e9\"><![CDATA[if (a < b && c) {}]]>text<b/></a>");
		assertInstanceOf(CDATASection.class, e.getFirstChild());
		assertTrue(parse(p.createSerializer(true).writeToString(e)).isEqualNode(e));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LSOutput out = p.createOutput();
		out.setByteStream(bytes);
		p.createSerializer(true).write(e, out);
		Element back = p.getParser().parse(p.createInput(new ByteArrayInputStream(bytes.toByteArray())))
				.getDocumentElement();
		assertTrue(back.isEqualNode(e));
		assertEquals("if (a < b && c) {}", back.getFirstChild().getNodeValue());

		// The b element is never closed, so parsing must throw rather than return a partial
		// document.
		assertThrows(LSException.class, () -> parse("<a><b></a>"));
	}
}
