/*
 * Checks how GridPanel turns a grid document into Swing components. The root becomes an
 * AbsolutePanelOGLML, and each built component carries client properties that point back to its
 * XML element and to drop and layout helpers. Meta entries resolve inside the document: the root's
 * style uses a meta colour, and a %const% reference in a table cell takes its text from a lookup.
 * The second test sets a root directly on an empty panel and checks that a custom grid keeps its
 * proportions when the panel is sized.
 */
package com.tallarix.common.graphnav.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.common.oglml.elementfactories.swing.StyledAbsoluteFactory.AbsolutePanelOGLML;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.swingbean.LineSegments;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class GridPanelViewTest {

	@Test
	void opensAGridFileIntoTaggedComponents(@TempDir Path dir) throws Exception {
		File file = dir.resolve("a.grid").toFile();
		// Meta and timer produce no components, leaving three children: the label, the lines and
		// the table. The cell label's name is filled from the hosts lookup.
		Files.writeString(file.toPath(), "<abs virtualwidth='800' virtualheight='600' gridsize='20' style='bg#warn'>"
				+ "<meta><color id='warn' value='#ff8000'/><lookup id='hosts'><entry key='cam1.host'>127.0.0.1</entry></lookup></meta><timer id='t1' start='0'/>"
				+ "<label id='title' name='Studio A' left='20' top='20' width='300' height='40'/>"
				+ "<lines percent='true' left='160' top='80' width='200' height='100'><point x='0' y='0'/><point x='100' y='100'/></lines>"
				+ "<table left='20' top='200' right='20' bottom='20'><tr><dropspot weightx='1.0'/>"
				+ "<label name=\"%const['hosts']['cam1.host']%\"/></tr></table></abs>");
		GridPanel[] panel = {SwingTestSupport.edt(() -> new GridPanel(file))};
		Element root = panel[0].getDocument().getDocumentElement();
		AbsolutePanelOGLML abs = (AbsolutePanelOGLML)panel[0].getComponent(0);
		assertSame(root, abs.getClientProperty("XMLElement"));
		assertNotNull(abs.getClientProperty("dropHelper"));
		assertEquals(new Color(0xff8000), abs.getBackground(), "the canvas's own style sees its own meta colours");
		// Only label, lines and table become components.
		assertEquals(3, abs.getComponentCount());
		// The virtual 800x600 canvas is shown at 400x300, a scale of 0.5, so the title at
		// (20,20,300,40) lands at (10,10,150,20).
		abs.setSize(400, 300);
		abs.doLayout();
		// Children are held in reverse document order: table at 0, lines at 1, title at 2.
		JLabel title = (JLabel)abs.getComponent(2);
		assertEquals(new Rectangle(10, 10, 150, 20), title.getBounds());
		assertSame(abs.getElement(title), title.getClientProperty("XMLElement"));
		assertNotNull(title.getClientProperty("populatedContext"));
		// The percent point (100,100) reads back unchanged although the canvas is scaled.
		assertEquals(new Point(100, 100), ((LineSegments)abs.getComponent(1)).getPoints()[1]);
		StyledTablePanel table = (StyledTablePanel)abs.getComponent(0);
		assertNotNull(table.getClientProperty("dropHelper"));
		// Index 1 in the table row is the label after the dropspot; its text is the resolved
		// lookup value.
		JComponent cell = (JComponent)table.getComponent(1);
		assertEquals("127.0.0.1", ((JLabel)cell).getText());
		assertEquals("label", ((Element)cell.getClientProperty("XMLElement")).getTagName());
		assertInstanceOf(java.awt.GridBagConstraints.class, cell.getClientProperty("GridBagConstraints"));
	}

	/** A gridwidth/gridheight root sits in a proportion-locked AbsolutePanel; also a panel with no document URL. */
	@Test
	void customGridKeepsItsAspectInsideThePanel() throws Exception {
		// A one-element array lets the lambda run on the event thread hand the panel back.
		GridPanel[] panel = new GridPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				panel[0] = new GridPanel();
				Element root = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new org.xml.sax.InputSource(new java.io.StringReader("<abs gridwidth='1000' gridheight='500' gridaspect='true'><label name='x' left='0' top='0' width='10' height='10'/></abs>")))
						.getDocumentElement();
				panel[0].setRootElement(root);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A root with gridwidth and gridheight makes the panel custom, and its first child wraps
		// the AbsolutePanelOGLML.
		assertEquals(true, panel[0].isCustom());
		JComponent absolute = (JComponent)panel[0].getComponent(0);
		assertInstanceOf(AbsolutePanelOGLML.class, absolute.getComponent(0));
		panel[0].setSize(400, 400);
		panel[0].doLayout();
		absolute.doLayout();
		// A locked 1000x500 grid fitted into 400x400 keeps its 2:1 ratio: 400 wide and 200 high,
		// at the top left.
		assertEquals(new Rectangle(0, 0, 400, 200), panel[0].getGridRectangle());
		assertEquals(new Rectangle(0, 0, 400, 200), absolute.getComponent(0).getBounds());
	}
}
