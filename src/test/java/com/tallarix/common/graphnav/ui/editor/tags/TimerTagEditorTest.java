/*
 * Tests TimerTagEditor against a parsed panel with timers t1 and t2; the timer tree from
 * ContextTimerManager.initTree supplies the ids that the duplicate check sees. JUnit builds a
 * fresh instance, document and editor for each test, so one test's edits never reach the other.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.oglml.timers.ContextTimerManager;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TimerTagEditorTest {
	final Document doc;
	final Element t1;
	final SimpleTreeNode root;
	final TimerTagEditor ed = new TimerTagEditor();

	TimerTagEditorTest() throws Exception {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
			"<abs><timer id='t1' pattern='mm:ss' start='0'/><timer id='t2'/></abs>".getBytes("UTF-8")));
		t1 = (Element) doc.getElementsByTagName("timer").item(0);
		root = ContextTimerManager.initTree(doc.getDocumentElement());
	}

	@Test
	void stateMessageRejectsEmptyBadAndDuplicateIds() {
		// Two-argument init starts a new timer with an empty form.
		ed.init(root, null);
		assertTrue(ed.getStateMessage().contains("enter an ID"));
		ed.id.setText("a/b");
		assertTrue(ed.getStateMessage().contains("only contain"));
		ed.id.setText("t2");
		assertTrue(ed.getStateMessage().contains("already"));
		// Spaces and dots are allowed, where a slash is not.
		ed.id.setText("t 3.x");
		assertNull(ed.getStateMessage());
		assertTrue(ed.isDirty());

		// Three-argument init edits t1, so t1's own id counts as no duplicate and the freshly
		// loaded form is not dirty.
		ed.init(root, null, t1);
		assertNull(ed.getStateMessage(), "the edited timer keeps its own id");
		assertFalse(ed.isDirty());
	}

	@Test
	void fixReplacementWritesTheFormOntoTheElement() throws Exception {
		ed.init(root, null, t1);
		Element copy = (Element) t1.cloneNode(false);
		copy.removeAttribute("start");
		// The start attribute removed from the copy is written back from the form.
		ed.fixReplacement(null, copy);
		assertEquals("t1", copy.getAttribute("id"));
		assertEquals("mm:ss", copy.getAttribute("pattern"));
		assertEquals("0", copy.getAttribute("start"));

		ed.init(root, null);
		ed.id.setText("t3");
		ed.pattern.setSelectedItem("ss");
		// Times are entered as h:m:s and written in milliseconds: 00:01:00 becomes 60000 and
		// 01:00:00 becomes 3600000.
		ed.start.setText("00:01:00");
		ed.stop.setText("01:00:00");
		Element timer = doc.createElement("timer");
		assertSame(timer, ed.fixReplacement(null, timer));
		assertEquals("t3", timer.getAttribute("id"));
		assertEquals("ss", timer.getAttribute("pattern"));
		assertEquals("60000", timer.getAttribute("start"));
		assertEquals("3600000", timer.getAttribute("stop"));

		ed.start.setText("");
		ed.fixReplacement(null, timer);
		assertFalse(timer.hasAttribute("start"), "an empty start makes a clock");
	}
}
