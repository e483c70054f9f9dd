/*
 * Checks that getSimpleTextContent joins only the element's direct text and CDATA children,
 * untrimmed, and skips child elements and comments.
 */
package com.tallarix.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class XMLUtilsTest {

	@Test
	void simpleTextJoinsDirectTextAndCdataUntrimmed() {
		ParserWithInput p = ParserWithInput.getParserWithInput();
		Element e = p.getParser().parse(p.createInput("<a> x <![CDATA[<y>]]><b>no</b><!--no--> z </a>"))
				.getDocumentElement();
		// " x " + "<y>" + " z " gives the expected string, while the b text and the comment are
		// left out.
		assertEquals(" x <y> z ", XMLUtils.getSimpleTextContent(e));
		// An element with no children yields the empty string, not null.
		assertEquals("", XMLUtils.getSimpleTextContent(e.getOwnerDocument().createElement("c")));
	}
}
