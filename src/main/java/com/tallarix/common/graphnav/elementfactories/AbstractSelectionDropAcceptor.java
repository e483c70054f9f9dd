package com.tallarix.common.graphnav.elementfactories;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.DefaultTagEditorRegistry;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the editor's drop acceptors. It registers itself as the component's and the element's
 * "dropHelper" and as the context's drop acceptor, and does the inserting, replacing and
 * rebuilding common to all containers.
 */
public abstract class AbstractSelectionDropAcceptor implements ISelectionAcceptor {
	private final Element element;
	private final JComponent component;
	private final IStyledElementContext<Component> context;
	private boolean completeRebuild = false;

	@SuppressWarnings("unchecked")
	protected AbstractSelectionDropAcceptor(Element element, JComponent component) {
		this.element = element;
		this.component = component;
		this.context = (IStyledElementContext<Component>) component.getClientProperty("populatedContext");
		component.putClientProperty("dropHelper", this);
		NodeDataTracker.getNodeDataTracker(element).setUserData(element, "dropHelper", this);
		if (context != null) {
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, KEY_DROP_ACCEPTOR, this);
			context.addElementToCleanUp(this);
		}
	}

	@Override
	public IStyledElementContext<Component> getContext() {
		return context;
	}

	@Override
	public Component getComponent() {
		return component;
	}

	@Override
	public Element getElement() {
		return element;
	}

	@Override
	public Document getDocument() {
		return element.getOwnerDocument();
	}

	/**
	 * Inserts what a mode 1 event serializes. A widget dragged (mode 2) within the panel moves
	 * here, unless this container lies inside it.
	 */
	@Override
	public void selectionDropped(ISelectionDropEvent event) {
		if (event.getMode() == MODE_DRAG && event.getComponent() != null) {
			Element dragged = event.getSerializedElement(this);
			for (Node n = element; dragged != null && n != null; n = n.getParentNode()) {
				if (n == dragged) {
					return;
				}
			}
			if (dragged != null && dragged.getParentNode() != null && dragged.getOwnerDocument() == getDocument()) {
				dragged.getParentNode().removeChild(dragged);
				makeNextRebuildComplete();
				nodeInserted(event, dragged);
			}
			return;
		}
		if (event.getMode() != MODE_INSERT) {
			return;
		}
		Element e = event.getSerializedElement(this);
		if (e == null) {
			return;
		}
		if (e.getOwnerDocument() != getDocument()) {
			e = (Element) getDocument().importNode(e, true);
		}
		nodeInserted(event, e);
	}

	/** Appends a detached element to this acceptor's element, then marks dirty and rebuilds. */
	protected void nodeInserted(ISelectionDropEvent event, Element e) {
		if (e.getParentNode() == null) {
			element.appendChild(e);
		}
		markContextDirty();
		context.rebuild(getRebuildTarget(), new RebuildEvent(this));
	}

	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionDropEvent event) {
		return DefaultTagEditorRegistry.getDefault().addAttributesToEditor(editor, this, event);
	}

	@Override
	public IOGLMLEditor getEditor(Element el) {
		if (el == null) {
			return null;
		}
		ExistingElementOGLMLEditor editor = new ExistingElementOGLMLEditor(this, el);
		addAttributesToEditor(editor, null);
		return editor;
	}

	@Override
	public Element replaceXML(Element oldXml, Element newXml) throws OGLMLException {
		Node parent = oldXml.getParentNode();
		if (parent == null) {
			throw new OGLMLException("The element <" + oldXml.getTagName() + "> is no longer in the document");
		}
		Element imported = (Element) getDocument().importNode(newXml, true);
		parent.replaceChild(imported, oldXml);
		markContextDirty();
		triggerRebuild(oldXml == element);
		return imported;
	}

	@Override
	public boolean addToContextMenu(JPopupMenu menu, Component selection) {
		return false;
	}

	@Override
	public boolean canSelectComponent(Component target) {
		return true;
	}

	@Override
	public void markContextDirty() {
		context.setDirty(true);
	}

	@Override
	public void makeNextRebuildComplete() {
		completeRebuild = true;
	}

	@Override
	public void triggerRebuild(boolean isCompleteRebuild) {
		if (isCompleteRebuild) {
			makeNextRebuildComplete();
		}
		context.rebuild(getRebuildTarget(), new RebuildEvent(this));
	}

	/** This acceptor's component, or the whole panel once after makeNextRebuildComplete. */
	protected Component getRebuildTarget() {
		if (!completeRebuild) {
			return component;
		}
		completeRebuild = false;
		if (context.getRootContainer() instanceof Component) {
			return (Component) context.getRootContainer();
		}
		Component top = component;
		while (top.getParent() != null) {
			top = top.getParent();
		}
		return top;
	}

	/**
	 * The nearest ancestor of c (never c itself) that is an acceptor or, unless acceptorOnly, is
	 * built from markup (has an "XMLElement"); null if none.
	 */
	protected Component findParent(Component c, boolean acceptorOnly) {
		for (Component p = c == null ? null : c.getParent(); p != null; p = p.getParent()) {
			if (p instanceof ISelectionAcceptor) {
				return p;
			}
			if (p instanceof JComponent) {
				JComponent jc = (JComponent) p;
				if (jc.getClientProperty("dropHelper") instanceof ISelectionAcceptor
					|| !acceptorOnly && jc.getClientProperty("XMLElement") != null) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * The element directly under this acceptor's element that holds the markup of c, or null.
	 */
	protected Element findXMLRootFor(JComponent c) {
		Node n = null;
		for (Component p = c; p != null && p != component && n == null; p = p.getParent()) {
			if (p instanceof JComponent && ((JComponent) p).getClientProperty("XMLElement") instanceof Element) {
				n = (Element) ((JComponent) p).getClientProperty("XMLElement");
			}
		}
		while (n instanceof Element && n.getParentNode() != element) {
			n = n.getParentNode();
		}
		return n instanceof Element ? (Element) n : null;
	}

	/** True when c has no markup under this acceptor in the document, so deleting it removes nothing. */
	protected boolean isOrphanNode(Component c) {
		Node n = c instanceof JComponent ? findXMLRootFor((JComponent) c) : null;
		while (n != null && !(n instanceof Document)) {
			n = n.getParentNode();
		}
		return n == null;
	}

	/** True when the markup of c is the only element child of its parent. */
	protected boolean isLast(Component c) {
		Element e = c instanceof JComponent ? findXMLRootFor((JComponent) c) : null;
		if (e == null) {
			return true;
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n != e && n instanceof Element) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() {
		if (component.getClientProperty("dropHelper") == this) {
			component.putClientProperty("dropHelper", null);
		}
		NodeDataTracker tracker = NodeDataTracker.getNodeDataTracker(element);
		if (tracker.getUserData(element, "dropHelper") == this) {
			tracker.setUserData(element, "dropHelper", null);
		}
		if (context != null && context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, KEY_DROP_ACCEPTOR) == this) {
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, KEY_DROP_ACCEPTOR, null);
		}
	}
}
