/*
 * Loads GridPanel markup from a temp file into a root pane on the Swing thread and checks editing
 * rules through the acceptors the panel registers on its elements. The tests cover where a node
 * lands in a table, how clicks and drawn rectangles insert into grid, flow and tab containers, how
 * moves and resizes snap to a grid in virtual units, and which deletes each container allows.
 */
package com.tallarix.common.graphnav.elementfactories;

import static com.tallarix.common.graphnav.ui.SwingTestSupport.box;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.layout;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.graphnav.serializer.dnd.event.BasicSelectionDropEvent;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.serializer.dnd.event.InsertHandlerSelectionDropEvent;
import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.internal.StandardInsertHandler;
import com.tallarix.common.oglml.utils.NodeDataTracker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The rules the editing jobs rest on, through the acceptors a GridPanel builds for its markup. */
class SelectionAcceptorRulesTest {
	@TempDir
	Path dir;
	GridPanel panel;

	/** Builds the panel in a root pane (as in a window) at the given real size. */
	void open(String xml, int width, int height) throws Exception {
		// Construction and layout block on the Swing thread; the checked exception is wrapped
		// because the Runnable cannot throw it. Each call replaces panel, which the helpers read.
		File file = write(dir, "r.grid", xml);
		SwingUtilities.invokeAndWait(() -> {
			try {
				panel = new GridPanel(file);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			JRootPane root = new JRootPane();
			root.getContentPane().add(panel);
			root.setSize(width, height);
			layout(root);
		});
	}

	/**
	 * index counts matches of tag in document order, so after an edit the same index may name
	 * another element.
	 */
	Element el(String tag, int index) {
		return (Element)panel.getDocument().getElementsByTagName(tag).item(index);
	}

	ISelectionAcceptor acc(String tag) {
		Element e = el(tag, 0);
		return (ISelectionAcceptor)NodeDataTracker.getNodeDataTracker(e).getUserData(e, "dropHelper");
	}

	Component view(Element e) {
		List<Component> todo = new ArrayList<>(List.of(panel.getComponents()));
		for (int i = 0; i < todo.size(); i++) {
			Component c = todo.get(i);
			if (c instanceof JComponent && ((JComponent)c).getClientProperty("XMLElement") == e) {
				return c;
			}
			if (c instanceof Container) {
				todo.addAll(List.of(((Container)c).getComponents()));
			}
		}
		return null;
	}

	/** Drops on the acceptor of tag as the glass does, with points in that acceptor's component. */
	void drop(String tag, ISelectionDropEvent event) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Laying out again lets the tests read component bounds right after the drop.
			acc(tag).selectionDropped(event);
			layout(panel.getRootPane());
		});
	}

	/** A blank canvas inserted from the toolbar: its handler never needs a dialog. */
	static ISelectionDropEvent canvas(Point from, Point to) {
		return new InsertHandlerSelectionDropEvent(new StandardInsertHandler(StandardInsertHandler.INSERT_ABSOLUTE), from, to);
	}

	/** The element children of e as tag or name, rows of a table separated by "|". */
	static String kids(Element e) {
		// Example: a table with rows a,b and c gives a,b|c, and an unnamed abs 40 wide and 30 high
		// gives abs4030.
		StringBuilder b = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element k = (Element)n;
				b.append(b.length() == 0 ? "" : "tr".equals(k.getTagName()) ? "|" : ",");
				b.append("tr".equals(k.getTagName()) ? kids(k) : k.hasAttribute("name") ? k.getAttribute("name") : k.getTagName() + k.getAttribute("width") + k.getAttribute("height"));
			}
		}
		return b.toString();
	}

	@Test
	void insertPositionInEachContainerKind() throws Exception {
		String table = "<abs><table left='0' top='0' width='400' height='200'><tr><label name='a'/><label name='b'/></tr><tr><label name='c'/></tr></table></abs>";
		// Each InsertPosition pairs with an expected table: 0 puts new in b's place, 3 after b and
		// 7 before b. 1 and 5 add a row, led by a drop spot, before or after b's row.
		String[] expected = {"a,new|c", "dropspot,new|a,b|c", "a,b,new|c", "a,b|dropspot,new|c", "a,new,b|c"};
		int[] positions = {0, 1, 3, 5, 7};
		for (int i = 0; i < positions.length; i++) {
			// Reloading each round starts every insert from the same two-row table.
			open(table, 400, 200);
			Component b = view(el("label", 1));
			// The point is 2,2 inside b, given in the coordinates of b's parent.
			BasicSelectionDropEvent event = new BasicSelectionDropEvent(null, SwingUtilities.convertPoint(b, 2, 2, b.getParent()), null, 1, null);
			event.putEventProp("InsertPosition", positions[i]);
			Element inserted = panel.getDocument().createElement("label");
			inserted.setAttribute("name", "new");
			SwingUtilities.invokeAndWait(() -> ((StyledTableSelectionAcceptor)acc("table")).nodeInserted(event, inserted));
			assertEquals(expected[i], kids(el("table", 0)), "InsertPosition " + positions[i]);
			assertTrue(panel.isDirty());
		}

		open("<abs><tab left='0' top='0' width='400' height='300'><abs name='T1'/></tab>"
				+ "<split left='0' top='300' width='400' height='300'><simplegrid rows='1' cols='2'><label name='a'/><dropspot weightx='1.0'/></simplegrid>"
				+ "<flow><label name='f'/></flow></split></abs>", 400, 600);
		Point p = new Point(5, 5);
		drop("simplegrid", canvas(p, p));
		assertEquals("a,dropspot,abs", kids(el("simplegrid", 0)), "a click appends to a simple grid, sized by its layout");
		drop("dropspot", canvas(p, p));
		assertEquals("a,abs,abs", kids(el("simplegrid", 0)), "the drop spot is replaced");
		assertEquals("1.0", ((Element)el("simplegrid", 0).getElementsByTagName("abs").item(0)).getAttribute("weightx"));
		drop("flow", canvas(p, new Point(45, 35)));
		// The rectangle from 5,5 to 45,35 is 40 by 30, hence abs4030.
		assertEquals("f,abs4030", kids(el("flow", 0)), "without instant insert the rectangle gives the size");
		drop("tab", canvas(p, p));
		assertEquals("T1,abs", kids(el("tab", 0)), "a click on a tab appends a tab, sized by the tab pane");
	}

	@Test
	void snapsToTheGridInVirtualUnits() throws Exception {
		// Virtual 800x600 in a 400x300 panel gives a scale of 0.5, so each real pixel is two
		// virtual units.
		open("<abs virtualwidth='800' virtualheight='600' gridsize='20'><label name='x' left='20' top='20' width='100' height='40'/></abs>", 400, 300);
		StyledAbsoluteSelectionAcceptor any = (StyledAbsoluteSelectionAcceptor)acc("abs");
		// With grid 20, 29 snaps to 20, 30 to 40, -15 to 0 and -25 to -20; a grid of 1 keeps 7.
		assertEquals(List.of(20, 40, 0, -20, 7), List.of(any.snapDimension(29, 20), any.snapDimension(30, 20), any.snapDimension(-15, 20),
				any.snapDimension(-25, 20), any.snapDimension(7, 1)));
		assertEquals(20, any.getGridSize(), "gridsize is read on load");
		Element x = el("label", 0);
		// The real point 53,27 is 106,54 in virtual units, which snaps to 100,60; the size stays
		// 100x40, which is 50,30,50,20 in real pixels.
		drop("abs", new BasicSelectionDropEvent(view(x), null, new Point(53, 27), 4, null));
		assertEquals("100,60,100,40", box(x));
		assertEquals(new java.awt.Rectangle(50, 30, 50, 20), view(x).getBounds(), "the layout follows without a rebuild");
		// The real corners 10,10 and 71,41 are 20,20 and 142,82 in virtual units; after snapping,
		// the box starts at 20,20 and measures 120 by 60.
		drop("abs", new BasicSelectionDropEvent(view(x), new Point(10, 10), new Point(71, 41), 3, null));
		assertEquals("20,20,120,60", box(x));
		// The expected box equals the corners 101,49 and 181,81 snapped to 100,40 and 180,80 in
		// real pixels, then doubled.
		drop("abs", canvas(new Point(101, 49), new Point(181, 81)));
		assertEquals("200,80,160,80", box(el("abs", 1)), "a drawn rectangle snaps before it turns virtual");

		open("<abs><label name='x' left='7' top='7' width='50' height='20'/></abs>", 400, 300);
		assertEquals(1, ((StyledAbsoluteSelectionAcceptor)acc("abs")).getGridSize());
		x = el("label", 0);
		drop("abs", new BasicSelectionDropEvent(view(x), null, new Point(33, 29), 4, null));
		assertEquals("33,29,50,20", box(x), "without gridsize nothing snaps");
	}

	@Test
	void deleteKeepsTheChildrenItsContainerNeeds() throws Exception {
		open("<abs><label name='x' left='0' top='0' width='50' height='20'/>"
				+ "<simplegrid left='0' top='20' width='200' height='100'><label name='a'/><label name='b'/></simplegrid>"
				+ "<table left='0' top='120' width='200' height='100'><tr><label name='c'/><label name='d'/></tr><tr><label name='e'/></tr></table></abs>", 400, 300);
		// Labels in document order are x, a, b, c, d, e, so index 1 is a.
		Component a = view(el("label", 1));
		assertTrue(acc("simplegrid").supportsMode(ISelectionAcceptor.MODE_DELETE, a));
		drop("simplegrid", new BasicSelectionDropEvent(a, null, null, 7, null));
		assertEquals("b", kids(el("simplegrid", 0)));
		// With a gone, index 1 is b, the grid's only child.
		assertFalse(acc("simplegrid").supportsMode(ISelectionAcceptor.MODE_DELETE, view(el("label", 1))), "the last child stays");
		assertTrue(acc("simplegrid").supportsMode(ISelectionAcceptor.MODE_REPLACE_WITH_DROPSPOT, view(el("label", 1))), "but may become a drop spot");
		BasicSelectionDropEvent spot = new BasicSelectionDropEvent(view(el("label", 1)), null, null, 9, null);
		drop("simplegrid", spot);
		assertEquals("dropspot", kids(el("simplegrid", 0)));

		// With no labels left in the grid, index 3 is e, alone in its row, and index 1 is c.
		drop("table", new BasicSelectionDropEvent(view(el("label", 3)), null, null, 7, null));
		assertEquals("c,d", kids(el("table", 0)), "a lone cell takes its row along");
		assertFalse(acc("table").supportsMode(ISelectionAcceptor.MODE_DELETE, view(el("label", 1))), "a table keeps its last row");

		// The absolute container offers no drop-spot replacement, and deleting x leaves the grid
		// and the table, listed by tag and size.
		assertFalse(acc("abs").supportsMode(ISelectionAcceptor.MODE_REPLACE_WITH_DROPSPOT, view(el("label", 0))));
		drop("abs", new BasicSelectionDropEvent(view(el("label", 0)), null, null, 7, null));
		assertEquals("simplegrid200100,table200100", kids(el("abs", 0)));
		assertTrue(panel.isDirty());
	}
}
