/*
 * Selection acceptor for a dropspot placeholder: dropping a new element on it swaps the
 * placeholder for that element in the markup. Attribute editing is not done here. It is passed to
 * the nearest ancestor whose NodeDataTracker user data holds an ISelectionAcceptor under
 * dropHelper, through a wrapped editor that reports the dropspot's element and component. Only the
 * insert and instant insert modes are supported.
 */
package com.tallarix.common.graphnav.elementfactories;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IChildWindow;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DropSpotSelectionAcceptor
	extends AbstractSelectionDropAcceptor
{
	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor, ISelectionDropEvent event) {
		// The loop starts at the dropspot's parent and climbs while the current node is an
		// Element. It stops at the first ancestor whose dropHelper data is an ISelectionAcceptor,
		// or when it reaches a non-element node such as the Document, or null.
		ISelectionAcceptor helper = null;
		Node myElement = getElement();
		Object helperObject = null;
		while(myElement instanceof Element) {
			myElement = myElement.getParentNode();
			if (myElement != null) {
				helperObject = NodeDataTracker.getNodeDataTracker(myElement).getUserData(myElement, "dropHelper");
			}
			if (helperObject instanceof ISelectionAcceptor) {
				helper = (ISelectionAcceptor)helperObject;
				if (helper != null)
					break;
			}
		}
		if (helper != null) {
			final ISelectionAcceptor acceptor = helper;
			// The surrogate forwards every call to the real editor except three.
			// getExistingElement and getComponentBeingEdited point at this dropspot, and
			// getAcceptor returns the ancestor acceptor, so the ancestor edits the dropspot's
			// attributes rather than its own.
			IOGLMLEditor surrogate = new IOGLMLEditor() {
				public void close() {
					editor.close();
				}

				public JComponent getComponent() {
					return editor.getComponent();
				}

				public Element getExistingElement() {
					return DropSpotSelectionAcceptor.this.getElement();
				}

				public Element commitChanges() throws ParserConfigurationException, OGLMLException {
					return editor.commitChanges();
				}

				public java.awt.Component getComponentBeingEdited() {
					return DropSpotSelectionAcceptor.this.getComponent();
				}

				public void addSubEditor(ISubOGLMLEditor edit) {
					editor.addSubEditor(edit);
				}

				public void addReplacementFixer(IReplacementFixer fixer) {
					editor.addReplacementFixer(fixer);
				}

				public JPanel getComponentForCategory(String category, String name) {
					return editor.getComponentForCategory(category, name);
				}

				public ISelectionAcceptor getAcceptor() {
					return acceptor;
				}

				public void removeReplacementFixer(IReplacementFixer fixer) {
					editor.removeReplacementFixer(fixer);
				}

				public boolean isDirty() {
					return editor.isDirty();
				}

				public void markDirty() {
					editor.markDirty();
				}

				public void markClean() {
					editor.markClean();
				}

				public String getStateMessage() {
					return editor.getStateMessage();
				}

				public boolean isFixerRegistered(String replacementFixerID) {
					return editor.isFixerRegistered(replacementFixerID);
				}

				public boolean isFixerRegistered(IReplacementFixer fixer) {
					return editor.isFixerRegistered(fixer);
				}

				public void setAsRegisteredFixer(String fixerID) {
					editor.setAsRegisteredFixer(fixerID);
				}

				public void addElementToCleanUp(IMustBeClosed toClose) {
					editor.addElementToCleanUp(toClose);
				}

				public boolean isClosed() {
					return editor.isClosed();
				}

				public boolean addChildWindow(IChildWindow childWindow) {
					return editor.addChildWindow(childWindow);
				}

				public boolean removeChildWindow(IChildWindow childWindow) {
					return editor.removeChildWindow(childWindow);
				}

				public IChildWindow [] getChildWindows() {
					return editor.getChildWindows();
				}

				public void closeAllWindows() {
					editor.closeAllWindows();
				}

				public void toFrontAllWindows() {
					editor.toFrontAllWindows();
				}

				public void requestFocusAllWindows() {
					editor.requestFocusAllWindows();
				}

				public boolean removeAllChildWindows() {
					return editor.removeAllChildWindows();
				}

				public boolean hasChildWindows() {
					return editor.hasChildWindows();
				}
			};
			// The ancestor acceptor decides the result, working through the surrogate editor.
			return helper.addAttributesToEditor(surrogate, event);
		}
		// With no ancestor acceptor, no attributes are offered for editing.
		return false;
	}

	public DropSpotSelectionAcceptor(JComponent component, Element element) {
		super(element, component);
	}

	protected int getGridSize() {
		return 1;
	}
	
	/**
	 * Attributes on the dropspot become defaults for the inserted element: each one is copied only
	 * if the element lacks it. Example: a dropspot with colspan="2" width="3" and an inserted
	 * element with width="5" ends with width="5" colspan="2".
	 */
	protected void nodeInserted(ISelectionDropEvent event, Element elementToInsert) {
		NamedNodeMap nodeMap = getElement().getAttributes();
		for (int i=0; i< nodeMap.getLength(); i++) {
			Node item = nodeMap.item(i);
			if (item instanceof Attr) {
				Attr attribute = (Attr)item;
				if (!elementToInsert.hasAttribute(attribute.getName())) {
					// The clone still belongs to the dropspot's document; adoptNode moves it to
					// the inserted element's document, because setAttributeNode rejects an
					// attribute from another document.
					attribute = (Attr)elementToInsert.getOwnerDocument().adoptNode(
							attribute.cloneNode(true)
					);
					elementToInsert.setAttributeNode(attribute);
				}
			}
		}
		// The new element takes the dropspot's place among its siblings, and the dropspot is
		// detached from the markup.
		getElement().getParentNode().replaceChild(elementToInsert, getElement());
		markContextDirty();
		// The rebuild is aimed at the component found by findParent rather than at the dropspot
		// component, whose element has just been replaced.
		getContext().rebuild(findParent(getComponent(), false),
				new RebuildEvent(this));
	}

	/**
	 * Drag, edit, delete and every other mode are refused, so a dropspot can only be filled.
	 */
	public boolean supportsMode(int mode, Component image) {
		switch(mode) {
			case MODE_INSERT:
			case SUB_MODE_INSTANT_INSERT:
				return true;
		}
		return false;
	}
}
