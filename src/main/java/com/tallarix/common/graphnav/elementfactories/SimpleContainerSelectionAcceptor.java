/*
 * Selection acceptor for plain containers that edits the container's markup when selections are
 * deleted, replaced by a dropspot or inserted. Deletion climbs from the removed component's
 * element to the container's direct child or row cell. It also removes a row left empty, and
 * possibly the row's parent, then marks the context dirty and rebuilds. Insert support is fixed
 * per instance, while instant insert can be overridden by an InstantInsert client property on the
 * container. supportsMode gates each mode on the component's parentage, the document its element
 * came from and how many children remain.
 */
package com.tallarix.common.graphnav.elementfactories;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SimpleContainerSelectionAcceptor
	extends AbstractSelectionDropAcceptor
{
	/**
	 * Whether MODE_INSERT is accepted; set once in the constructor.
	 */
	boolean supportInsert = false;
	/**
	 * Fallback for instant insert when the container has no InstantInsert client property.
	 */
	boolean supportInstantInsert = false;

	public SimpleContainerSelectionAcceptor(JComponent component, Element element) {
		// Without flags, insert and instant insert are both off.
		this(component, element, false, false);
	}

	public SimpleContainerSelectionAcceptor(JComponent component, Element element,
		boolean insert, boolean instantInsert)
	{
		super(element, component);
		supportInsert = insert;
		supportInstantInsert = instantInsert;
	}

	protected int getGridSize() {
		return 1;
	}

	public void selectionDropped(ISelectionDropEvent event) {
		if (event.getComponent() != null &&
			(event.getMode() == MODE_DELETE ||
				event.getMode() == MODE_REPLACE_WITH_DROPSPOT
				)
		) {
			// Only the acceptor whose component is the selection's direct container handles the
			// deletion; any other acceptor returns without changes.
			if (findParent(event.getComponent(), true) != getComponent()) {
				return;
			}
			// A dropspot replaces the element either on explicit request through the
			// DropSpotRequested event property or in replace mode.
			boolean doDropSpot = Boolean.TRUE.equals(event.getEventProp("DropSpotRequested")) ||
				event.getMode() == MODE_REPLACE_WITH_DROPSPOT
			;
			Element generatedXML = event.getSerializedElement(this);
			if (generatedXML ==  null) {
				return;
			}
			if (doDropSpot) {
				Element dropSpot = generatedXML.getOwnerDocument().createElement("dropspot");
				// Only layout attributes carry over, so the placeholder keeps the removed
				// element's position and size in its container while other attributes are dropped.
				XMLUtils.copyAttributes(generatedXML, dropSpot,
					new String[] {"weight", "weightx", "weighty", "width", "height",
					"insets", "colspan", "rowspan", "x", "y",
					"left", "right", "top", "bottom", "minw", "minh", "fill"
					}
				);
				generatedXML.getParentNode().replaceChild(dropSpot, generatedXML);
			}
			else {
				// Climbing stops at the container's own element, at a tr element compared
				// case-insensitively, or at a non-element parent, so any enclosing elements below
				// that level are removed along with the component's element.
				while (generatedXML.getParentNode() instanceof Element &&
						generatedXML.getParentNode() != getElement() &&
						!((Element)generatedXML.getParentNode()).getTagName().toLowerCase().equals("tr")
					) {
					generatedXML = (Element)generatedXML.getParentNode();
				}
				// An element that did not end directly under the container or a row lies outside
				// this container and is left alone.
				if (generatedXML == null || generatedXML.getParentNode() == null || (generatedXML.getParentNode() != getElement() &&
						!((Element)generatedXML.getParentNode()).getTagName().toLowerCase().equals("tr")
					)) {
					return;
				}
				if (generatedXML.getParentNode() instanceof Element &&
					((Element)generatedXML.getParentNode()).getTagName().toLowerCase().equals("tr") 
				) {
					// make sure we can keep the tr
					int elementsFound = 0;
					org.w3c.dom.NodeList nl = generatedXML.getParentNode().getChildNodes();
					for (int i=0; i< nl.getLength(); i++) {
						org.w3c.dom.Node node = nl.item(i);
						if (node instanceof Element) {
							elementsFound ++;
							if (elementsFound > 1)
								break;
						}
					}
					// A row whose only element is this cell is removed too. If the row's parent
					// then holds at most one tr element at any depth, that parent is removed as
					// well and the next rebuild is made complete. This lookup is case-sensitive
					// and searches all descendants. Example: a table with one row of one cell
					// loses the whole table.
					if (elementsFound <= 1) {
						generatedXML = (Element)generatedXML.getParentNode();
						if (generatedXML.getParentNode() instanceof Element &&
							((Element)generatedXML.getParentNode()).getElementsByTagName("tr").getLength() <= 1) {
							generatedXML = (Element)generatedXML.getParentNode();
							makeNextRebuildComplete();
						}
					}
				}
				generatedXML.getParentNode().removeChild(generatedXML);
			}
			markContextDirty();
			// The context is marked dirty before the rebuild, so the markup change is recorded
			// even if nothing is redrawn.
			getContext().rebuild(getRebuildTarget(), new RebuildEvent(this.getComponent()));
		}
		else {
			super.selectionDropped(event);
		}
	}

	/**
	 * A non-null InstantInsert client property wins over the constructor flag; any value other
	 * than Boolean.TRUE, such as Boolean.FALSE or a string, disables instant insert.
	 */
	protected boolean isSimpleInsertSupported() {
		Component comp = getComponent();
		if (comp instanceof JComponent) {
			Object obj = ((JComponent)comp).getClientProperty("InstantInsert");
			if (obj != null) {
				return Boolean.TRUE.equals(obj);
			}
		}
		return supportInstantInsert;
	}

	protected void nodeInserted(ISelectionDropEvent event, Element elementToInsert) {
		// Without instant insert the element's size comes from the dragged rectangle. If
		// getRectangle spans 30 by 20 pixels, width="30" and height="20" are set unless the
		// element already has them.
		if (!isSimpleInsertSupported() && elementToInsert != null) {
			Rectangle newBounds = UIUtils.getRectangle(event.getSelectionStartPoint(), event.getSelectionDropPoint());
			if (newBounds != null) {
				if (!elementToInsert.hasAttribute("width")) {
					elementToInsert.setAttribute("width", String.valueOf(newBounds.width));
				}
				if (!elementToInsert.hasAttribute("height")) {
					elementToInsert.setAttribute("height", String.valueOf(newBounds.height));
				}
			}
		}
		super.nodeInserted(event, elementToInsert);
	}

	public boolean supportsMode(int mode, Component image) {
		ISimpleContext ctx = getContext();
		// In a widget root container only edit mode is offered.
		if (mode != MODE_EDIT && 
			ctx != null && Boolean.TRUE.equals(ctx.getAttribute("WidgetRootContainer")))
			return false;
		switch(mode) {
			case MODE_INSERT:
				return supportInsert;
			case MODE_DRAG:
				return true;
			case MODE_EDIT:
				if (image ==  null) {
					return false;
				}
				if (image instanceof JComponent) {
					// A component bound to an element is editable only if that element is attached
					// and belongs to the document held in the context under the GridPanel key. An
					// unbound component qualifies when findParent maps it to this container.
					Element elem = (Element)((JComponent)image).getClientProperty("XMLElement");
					if (elem != null) {
						if (elem.getParentNode() != null &&
								elem.getOwnerDocument()
								==
								this.getContext().getAttribute("com.tallarix.rice.graphnav.ui.GridPanel.Document")
						) {
							return true;
						}
						return false;
					}
					else if (findParent(image, false) == getComponent()) {
						return true;
					}
				}
				return false;
			case MODE_DELETE:
				// Delete requires this to be the direct container and at least two element
				// children, so the container is never emptied. The image must also be neither an
				// orphan nor the last child.
				if (image ==  null || findParent(image, true) != getComponent()) {
					return false;
				}
				int elementsFound = 0;
				NodeList nl = getElement().getChildNodes();
				for (int i=0; i< nl.getLength(); i++) {
					org.w3c.dom.Node node = nl.item(i);
					if (node instanceof Element) {
						elementsFound ++;
						if (elementsFound > 1)
							break;
					}
				}
				if (elementsFound <= 1)
					return false;
				return !isOrphanNode(image) && !isLast(image);
			case SUB_MODE_INSTANT_INSERT: 
				return isSimpleInsertSupported();
			
			// Replacing is allowed for any direct child, even the only one, because the dropspot
			// takes its place and the container never empties.
			case MODE_REPLACE_WITH_DROPSPOT: 
				if (image ==  null || findParent(image, true) != getComponent()) {
					return false;
				}
				return true;
		}
		return false;
	}
}
