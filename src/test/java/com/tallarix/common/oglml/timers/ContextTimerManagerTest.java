/*
 * Checks that initTree returns null for a null element or markup without timers, and otherwise a
 * tree with one child per timer element at any depth, in document order.
 */
package com.tallarix.common.oglml.timers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ContextTimerManagerTest {

	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	void initTreeListsEveryTimerElement() throws Exception {
		assertNull(ContextTimerManager.initTree(null));
		assertNull(ContextTimerManager.initTree(parse("<abs><label/></abs>")));
		Element root = parse("<abs><timer id='t1' start='0'/><tab><abs><meta><timer id='clock'/></meta></abs></tab></abs>");
		SimpleTreeNode tree = ContextTimerManager.initTree(root);
		assertEquals(2, tree.getChildCount());
		SimpleTreeNode second = (SimpleTreeNode)tree.getChildAt(1);
		// The second node holds the same Element as the nested timer, and its text is that timer's
		// id.
		assertSame(root.getElementsByTagName("timer").item(1), second.getObject());
		assertEquals("clock", second.toString());
	}
}
