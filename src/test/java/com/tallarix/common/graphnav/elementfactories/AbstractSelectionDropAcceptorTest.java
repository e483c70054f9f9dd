/*
 * Drives AbstractSelectionDropAcceptor against real DOM elements and a dynamic proxy for the
 * styled element context. The proxy keeps attributes, the dirty flag and rebuild targets in fields
 * the assertions read. The tests cover where an acceptor registers itself and how close
 * unregisters it, parent and markup lookups over a component tree, and how replaceXML imports,
 * places, marks dirty and picks what to rebuild.
 */
package com.tallarix.common.graphnav.elementfactories;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.NodeDataTracker;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class AbstractSelectionDropAcceptorTest {
	/** Stands in for the GridPanel, the root container of a complete rebuild. */
	static class Root extends JPanel implements IReloadableContainer {
		public boolean rebuild(RebuildEvent evt) {
			return true;
		}
	}

	final Map<Object, Object> attrs = new HashMap<>();
	final List<Object> rebuilt = new ArrayList<>();
	final Root root = new Root();
	boolean dirty;

	/**
	 * Dispatches by method name: getAttribute keys by its last argument, and putAttribute stores
	 * its third argument under its second, removing the key when that is null. setDirty and
	 * rebuild record their argument, getRootContainer returns root, and anything else returns
	 * null.
	 */
	final IStyledElementContext<?> ctx = (IStyledElementContext<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
		new Class<?>[] {IStyledElementContext.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> attrs.get(a[a.length - 1]);
			case "putAttribute" -> a[2] == null ? attrs.remove(a[1]) : attrs.put(a[1], a[2]);
			case "setDirty" -> dirty = (Boolean) a[0];
			case "rebuild" -> rebuilt.add(a[0]);
			case "getRootContainer" -> root;
			default -> null;
		});

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Tags the component with its element and the proxy context under XMLElement and
	 * populatedContext, and adds it to parent when one is given, building the tree the lookups
	 * walk.
	 */
	JComponent built(JComponent c, Element e, JComponent parent) {
		c.putClientProperty("XMLElement", e);
		c.putClientProperty("populatedContext", ctx);
		if (parent != null) {
			parent.add(c);
		}
		return c;
	}

	/**
	 * Construction alone registers the acceptor, as assertRegistered shows; its supportsMode
	 * always says no.
	 */
	static AbstractSelectionDropAcceptor acceptor(JComponent c, Element e) {
		return new AbstractSelectionDropAcceptor(e, c) {
			public boolean supportsMode(int mode, Component ref) {
				return false;
			}
		};
	}

	/**
	 * The three slots are the component's dropHelper client property, the element's dropHelper
	 * node data, and the context attribute under KEY_DROP_ACCEPTOR.
	 */
	void assertRegistered(Object expected, JComponent c, Element e) {
		assertSame(expected, c.getClientProperty("dropHelper"));
		assertSame(expected, NodeDataTracker.getNodeDataTracker(e).getUserData(e, "dropHelper"));
		assertSame(expected, attrs.get(ISelectionAcceptor.KEY_DROP_ACCEPTOR));
	}

	@Test
	void registersInAllThreePlacesAndCloseClearsOnlyItsOwn() throws Exception {
		Element abs = parse("<abs/>").getDocumentElement();
		JComponent panel = built(new JPanel(), abs, null);
		AbstractSelectionDropAcceptor a = acceptor(panel, abs);
		assertRegistered(a, panel, abs);
		AbstractSelectionDropAcceptor b = acceptor(panel, abs);
		// b registered last, so closing a leaves b in place; closing b then empties all three
		// slots.
		a.close();
		assertRegistered(b, panel, abs);
		b.close();
		assertRegistered(null, panel, abs);
	}

	@Test
	void findsParentsAndMarkupOnAComponentTree() throws Exception {
		Document doc = parse("<abs><flow><label/></flow></abs>");
		Element abs = doc.getDocumentElement();
		Element flow = (Element) abs.getFirstChild();
		JComponent outer = built(new JPanel(), abs, root);
		AbstractSelectionDropAcceptor a = acceptor(outer, abs);
		JComponent inner = built(new JPanel(), flow, outer);
		JComponent label = built(new JLabel(), (Element) flow.getFirstChild(), inner);
		JComponent bare = new JLabel();
		inner.add(bare);
		JComponent loose = new JLabel();
		outer.add(loose);

		// label's nearest tagged ancestor is inner; with true the result is outer, which holds
		// acceptor a, and outer itself yields null.
		assertSame(inner, a.findParent(label, false));
		assertSame(outer, a.findParent(label, true));
		assertSame(outer, a.findParent(inner, true));
		assertNull(a.findParent(outer, true));
		assertNull(a.findParent(null, true));

		assertSame(flow, a.findXMLRootFor(label));
		// bare has no element and resolves to its parent's flow; loose, added straight under
		// outer, gets null and counts as an orphan.
		assertSame(flow, a.findXMLRootFor(bare));
		assertNull(a.findXMLRootFor(loose));
		assertTrue(a.isOrphanNode(loose));
		assertFalse(a.isOrphanNode(label));

		assertTrue(a.isLast(label));
		abs.appendChild(doc.createElement("label"));
		assertFalse(a.isLast(label));

		// Detaching flow from the document turns label into an orphan.
		abs.removeChild(flow);
		assertTrue(a.isOrphanNode(label));
	}

	@Test
	void replaceXmlImportsAndReplacesRootAndChild() throws Exception {
		Document doc = parse("<abs><label id='a'/></abs>");
		Element abs = doc.getDocumentElement();
		Element old = (Element) abs.getFirstChild();
		JComponent outer = built(new JPanel(), abs, root);
		AbstractSelectionDropAcceptor a = acceptor(outer, abs);

		Element label = a.replaceXML(old, parse("<label id='b'/>").getDocumentElement());
		// The replacement comes from another document, so it is imported into doc before it takes
		// old's place.
		assertSame(doc, label.getOwnerDocument());
		assertSame(abs, label.getParentNode());
		assertEquals("b", label.getAttribute("id"));
		assertNull(old.getParentNode());
		assertTrue(dirty);
		assertSame(outer, rebuilt.get(rebuilt.size() - 1));

		// Replacing abs swaps the document element and rebuilds the root container instead of
		// outer.
		Element newRoot = a.replaceXML(abs, parse("<abs id='n'/>").getDocumentElement());
		assertSame(newRoot, doc.getDocumentElement());
		assertSame(root, rebuilt.get(rebuilt.size() - 1));

		// old is detached by now, so replacing it throws.
		assertThrows(OGLMLException.class, () -> a.replaceXML(old, label));
	}
}
