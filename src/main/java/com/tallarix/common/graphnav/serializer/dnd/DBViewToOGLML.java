package com.tallarix.common.graphnav.serializer.dnd;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Convert a DB table node into OGLML
 */
public class DBViewToOGLML implements IDropObjectSerializer {

	@Override
	public Class<?> getTargetClass() {
		return Element.class;
	}

	@Override
	public boolean canSerialize(Object obj) {
		if (!(obj instanceof Element)) {
			return false;
		}
		Element element = (Element)obj;
		// Only treeElement roots made by the named tree folder factory qualify; any other element
		// is left to other serializers.
		if (element.getTagName().equals("treeElement")
				&& "com.tallarix.rice.dashboardsuite.advanced.tree.TreeFolderFactory".equals(element.getAttribute("FactoryID"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Convert a DB Table tree, or <code>treeElement</code>, into
	 * an OGLML <code>statuscombo</code> with <code>grid="false"</code>.
	 * Only entries with a primary identifier, and the folders holding them,
	 * are carried over.
	 */
	@Override
	public Element serializeDroppedObject(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event,
			Object droppedObject) {
		if (!canSerialize(droppedObject)) {
			return null;
		}
		Element element = (Element)droppedObject;
		Document targetDocument = target.getDocument();
		Element returnElement = targetDocument.createElement("statuscombo");
		returnElement.setAttribute("grid", "false");
		addChildren(returnElement, element);
		return returnElement;
	}
	
	/**
	 * Search for the primary identifiers and recursively add those
	 * @param addTo Element part of the dom, will be added to
	 * @param check Element part of the tree that will be added if it or its
	 * descendants have primary IDs
	 * @return true if anything from <code>check</code> or its descendants were added to 
	 * <code>addTo</code>
	 */
	protected boolean addChildren(Element addTo, Element check) {
		// Take a folder "A" holding an entry with primaryIdentifier 7 and displayName "x", plus a
		// folder "B" with no entries. This gives a treeElement folder="true" name="A" containing
		// treeElement objectid="7" name="x"; "B" is dropped.
		boolean anythingAdded = false;
		Element nextLevel = null;
		if (check.hasAttribute("primaryIdentifier")) {
			Element newChild = addTo.getOwnerDocument().createElement("treeElement");
			newChild.setAttribute("objectid", check.getAttribute("primaryIdentifier"));
			newChild.setAttribute("name", check.getAttribute("displayName"));
			nextLevel = newChild;
			anythingAdded = true;
		}
		// An entry with a primary ID and children keeps those children nested under its own
		// treeElement.
		if (check.hasChildNodes()) {
			boolean childrenAdded = false;
			if (nextLevel == null) { // Populated if we found a primary ID
				nextLevel = addTo.getOwnerDocument().createElement("treeElement");
				nextLevel.setAttribute("folder", "true");
				// Absent attributes read as empty strings, so a folder without folderName gets
				// name="".
				nextLevel.setAttribute("name", check.getAttribute("folderName"));
			}
			NodeList nl = check.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node instanceof Element) {
					childrenAdded = addChildren(nextLevel, (Element)node) || childrenAdded;
				}
			}
			// Don't add ourselves, if we aren't needed
			if (!anythingAdded && !childrenAdded) {
				nextLevel = null;
			}

			anythingAdded = anythingAdded || childrenAdded;
		}
		if (nextLevel != null) {
			addTo.appendChild(nextLevel);
		}
		return anythingAdded;
	}

}
