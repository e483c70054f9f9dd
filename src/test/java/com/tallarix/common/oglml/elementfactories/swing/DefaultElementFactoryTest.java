/*
 * Builds Swing component trees from small XML documents through one root factory, then checks
 * absolute layout, grid placement and how definition elements are handled. Each test parses its
 * markup with build, which runs ROOT.getStyledElement on a root Ctx, sizes the first component to
 * 400 by 300 and lays it out, so every bounds check depends on that fixed size. Ctx chains
 * contexts: each sub-context gets a formatter created from its parent's formatter, and only the
 * root sets up the script scope.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.StyledAbsoluteFactory.AbsolutePanelOGLML;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.util.ISimpleContext.FetchScope;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

class DefaultElementFactoryTest {

	/** Root factory as the editor's: default build, container attributes, then the element tag. */
	static final AbstractElementFactory ROOT = new AbstractElementFactory() {
		@Override
		public Component[] getStyledElement(Element e, IStyledElementContext<Component> ctx) throws com.tallarix.common.oglml.OGLMLException {
			// The default factory builds the element, then container attributes are applied to its
			// result; the loop guards against a null array and tags each component with its source
			// element under XMLElement, which the tests read back; any component that is not a
			// JComponent would fail the cast.
			Component[] comps = applyContainerAttributes(e, ctx, DefaultElementFactory.getDefault().getStyledElement(e, ctx));
			for (int i = 0; comps != null && i < comps.length; i++) {
				((JComponent)comps[i]).putClientProperty("XMLElement", e);
			}
			return comps;
		}
	};

	/**
	 * Test context that hands out ROOT as its element factory and chains a new Ctx for every
	 * sub-context, whatever the element.
	 */
	static class Ctx extends AbstractSwingStyledElementContext {
		final ControlFormatter format;

		Ctx(Ctx parent) {
			super(parent);
			// A null parent gives a formatter with no parent formatter, so style and colour
			// lookups stop at the root.
			format = ControlFormatter.createForContext(parent == null ? null : parent.format, this);
			if (parent == null) {
				// Only the root calls initOGScript, which is why the api test reads the defined
				// function from root.getContextScope().
				initOGScript();
			}
		}

		public ControlFormatter getControlFormatter() {
			return format;
		}

		public AbstractElementFactory getOglmlElementFactory() {
			return ROOT;
		}

		public IRevealListener getRootRevealListener() {
			return null;
		}

		public IReloadableContainer getRootContainer() {
			return null;
		}

		public IStyledElementContext<Component> createSubContext(Element element) {
			return new Ctx(this);
		}
	}

	/**
	 * Parses with the JDK DOM parser and keeps only the first returned component; the 400 by 300
	 * size plus doLayout is what the abs bounds below are scaled against.
	 */
	static Component build(Ctx ctx, String xml) throws Exception {
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Component c = ROOT.getStyledElement(e, ctx)[0];
		c.setSize(400, 300);
		c.doLayout();
		return c;
	}

	@Test
	void absPlacesChildrenInVirtualUnitsLastChildInFront() throws Exception {
		// The 800 by 600 virtual area is shown at 400 by 300, a factor of one half: the label at
		// 20,20 sized 300 by 40 lands at 10,10 sized 150 by 20; the button's x is 800 minus 20
		// minus 40, or 740, giving 370; the table spans 800 minus 40 by 600 minus 220, giving 380
		// by 190 at 10,100.
		AbsolutePanelOGLML abs = (AbsolutePanelOGLML)build(new Ctx(null), "<abs virtualwidth='800' virtualheight='600' gridsize='20'>"
				+ "<label name='nw' left='20' top='20' width='300' height='40'/>"
				+ "<button name='ne' right='20' top='20' width='40' height='40'/>"
				+ "<lines left='160' top='80' width='200' height='100'><point x='0' y='0'/><point x='100' y='100'/></lines>"
				+ "<table left='20' top='200' right='20' bottom='20'><tr><dropspot/></tr></table></abs>");
		assertEquals(4, abs.getComponentCount());
		// Children sit in reverse markup order: the last child, the table, is at index 0, the
		// front of Swing's z-order, and the first child, the label, is at index 3, with the button
		// at 2.
		Component table = abs.getComponent(0), label = abs.getComponent(3);
		assertInstanceOf(StyledTablePanel.class, table);
		assertSame(abs.getElement(table), ((JComponent)table).getClientProperty("XMLElement"));
		assertEquals("table", abs.getElement(table).getTagName());
		assertEquals("abs", abs.getElement(abs).getTagName());
		assertEquals(new Rectangle(10, 10, 150, 20), label.getBounds());
		assertEquals(new Rectangle(370, 10, 20, 20), abs.getComponent(2).getBounds());
		assertEquals(new Rectangle(10, 100, 380, 190), table.getBounds());
		// The sub-context used for the children is kept in the populatedContext client property,
		// and gridsize is stored there locally as the number 20 under GridSize.
		IStyledElementContext<?> sub = (IStyledElementContext<?>)abs.getClientProperty("populatedContext");
		assertEquals(20, sub.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, "GridSize"));
		// The dropspot nested inside the table is also tagged with XMLElement, so nested elements
		// go through ROOT as well.
		assertTrue(((JComponent)((StyledTablePanel)table).getComponent(0)).getClientProperty("XMLElement") instanceof Element);
	}

	@Test
	void tableCellsCarryTheirGridPlace() throws Exception {
		// With maxperrow 3, A spans rows 0 and 1 at column 0 and the timer yields no component, so
		// C starts at column 1 of row 1; the fourth label in row 2 wraps to row 3, which is why
		// there are 7 components and 4 rows.
		StyledTablePanel table = (StyledTablePanel)build(new Ctx(null), "<table maxperrow='3'>"
				+ "<tr><label name='A' rowspan='2'/><button name='B' insets='1,2,3,4' fill='both' anchor='east'/><timer id='t'/></tr>"
				+ "<tr><label name='C' colspan='2' weightx='1.0'/></tr>"
				+ "<tr><label name='D'/><label name='E'/><label name='F'/><label name='G'/></tr></table>");
		assertEquals(7, table.getComponentCount());
		assertEquals(4, table.getNumRows());
		int[][] expected = {{0, 0, 1, 2}, {1, 0, 1, 1}, {1, 1, 2, 1}, {0, 2, 1, 1}, {1, 2, 1, 1}, {2, 2, 1, 1}, {0, 3, 1, 1}};
		for (int i = 0; i < expected.length; i++) {
			GridBagConstraints g = (GridBagConstraints)((JComponent)table.getComponent(i)).getClientProperty("GridBagConstraints");
			assertEquals(expected[i][0] + "," + expected[i][1] + "," + expected[i][2] + "," + expected[i][3],
					g.gridx + "," + g.gridy + "," + g.gridwidth + "," + g.gridheight);
		}
		GridBagConstraints b = (GridBagConstraints)((JComponent)table.getComponent(1)).getClientProperty("GridBagConstraints");
		assertEquals(GridBagConstraints.BOTH, b.fill);
		assertEquals(GridBagConstraints.EAST, b.anchor);
		assertEquals(new Insets(1, 2, 3, 4), b.insets);
		// Component 2 is C, the only cell given weightx.
		assertEquals(1.0, ((GridBagConstraints)((JComponent)table.getComponent(2)).getClientProperty("GridBagConstraints")).weightx);
	}

	@Test
	void definitionsAreRegisteredAndYieldNoComponent() throws Exception {
		Ctx root = new Ctx(null);
		// Only the label becomes a component: the meta block, the timer and the config element are
		// registered or skipped without adding anything to abs.
		AbsolutePanelOGLML abs = (AbsolutePanelOGLML)build(root, "<abs><meta><style id='accent' value='bg#2676e4;'/>"
				+ "<color id='warn' value='#ff8000'/><lookup id='hosts'><entry key='cam1.host'>127.0.0.1</entry></lookup>"
				+ "<api>function twice(x) { return 2 * x; }</api><ogscript handles='onload'>x();</ogscript>"
				+ "<listener listenport='9000' buttontype='toggle'/></meta><timer id='t1'/><config key='k'/>"
				+ "<label id='title' name=\"%const['hosts']['cam1.host']%\" style='style:accent'/></abs>");
		assertEquals(1, abs.getComponentCount());
		JLabel label = (JLabel)abs.getComponent(0);
		IStyledElementContext<Component> sub = (IStyledElementContext<Component>)abs.getClientProperty("populatedContext");
		// The lookup is registered in the abs sub-context, not in the root, as the next line
		// checks.
		assertEquals("127.0.0.1", LookupElementFactory.findLookup("hosts", sub).get("cam1.host"));
		assertEquals(null, LookupElementFactory.findLookup("hosts", root));
		assertEquals(new Color(0xff8000), sub.getControlFormatter().getColorPaletteDefinedColors().get("warn"));
		// The label's background comes from the accent style and its text from the const token
		// resolved through the hosts lookup.
		assertEquals(new Color(0x2676e4), label.getBackground());
		assertEquals("127.0.0.1", label.getText());
		assertTrue(sub.getElementsById("title").contains(label));
		// The api script's function appears in the root's script scope even though the abs
		// children are built in a sub-context.
		assertInstanceOf(Function.class, ScriptableObject.getProperty(root.getContextScope(), "twice"));
	}
}
