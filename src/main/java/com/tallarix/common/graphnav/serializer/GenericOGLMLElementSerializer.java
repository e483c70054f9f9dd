package com.tallarix.common.graphnav.serializer;

import com.tallarix.common.graphnav.serializer.dnd.IDropObjectSerializer;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Save a linked element and all it's children (maybe already OGLML, maybe not), but perform substitution
 */
public class GenericOGLMLElementSerializer implements IDropObjectSerializer {

	/**
	 * Deep-copies a DOM element into the target document. Every attribute value, text and CDATA
	 * passes through fixID, from the source context to the target's context. Other node types,
	 * such as comments, are dropped.
	 */
	@Override
	public Element serializeDroppedObject(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event, Object droppedObject) {
		if (!(droppedObject instanceof Element)) {
			return null;
		}
		Element elem = (Element)droppedObject;
		
		// Find the context for this element, keep looking up the tree till we find one
		Object ctxObj = null;
		Element checkElem = elem;
		// Stops at the first non-null value, whether tracked on the element or taken from the
		// event's populatedContext property. With neither, the copy is refused.
		while (checkElem != null && ctxObj == null) {
			ctxObj = NodeDataTracker.getNodeDataTracker(checkElem).getUserData(checkElem,
					"populatedContext");
			if (ctxObj == null && checkElem.getParentNode() instanceof Element) {
				ctxObj = event.getEventProp("populatedContext");
				checkElem = (Element)checkElem.getParentNode();
			} else {
				checkElem = null;
				if (ctxObj == null) {
					ctxObj = event.getEventProp("populatedContext");
				}
			}
		}
		IStyledElementContext ctx = (IStyledElementContext)ctxObj;
		
		// The context is needed for the ID substitutions below
		if (ctx == null) {
			return null;
		}
		
		// Keep up with any lookups that are needed and add them to the parameter list
		Map<String, String> lookupsToAdd = (Map<String, String>)event.getEventProp("LookupsToAdd");
		// Created once per event and stored on it, so recursive calls for children share one map.
		if (lookupsToAdd == null) {
			lookupsToAdd = new HashMap<String, String>();
			event.putEventProp("LookupsToAdd", lookupsToAdd);
		}
		
		Document document = target.getDocument();
		
		// Copy the element with the same tag name, even if unknown
		Element elemCopy = document.createElement(elem.getTagName());
		
		// Go through all existing attributes
		//   Watch for ID substitutions
		NamedNodeMap oldAttribs = elem.getAttributes();
		for (int i = 0; i < oldAttribs.getLength(); i++) {
			Node node = oldAttribs.item(i);
			if (node instanceof Attr) {
				elemCopy.setAttributeNS(((Attr) node).getNamespaceURI(), ((Attr)node)
						.getName(), StringFixerRegistry.getSingleton().fixID(((Attr)node).getValue(), 
								ctx, target.getContext()));
			}
		}
		
		// Go through all child nodes
		//   elements are copied recursively, text and CDATA get ID substitutions
		NodeList children = elem.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			if (childNode instanceof Element) {
				// A child whose copy returns null is skipped; the parent is still copied.
				Element copyElement =
					serializeDroppedObject(editor, target, event, (Element)childNode);
				if (copyElement != null) {
					elemCopy.appendChild(copyElement);
				}
			} else if (childNode instanceof CDATASection) {
				elemCopy.appendChild(document.createCDATASection(StringFixerRegistry.getSingleton().fixID(
						((CDATASection)childNode).getData(), 
						ctx, target.getContext())));
			} else if (childNode instanceof Text) {
				elemCopy.appendChild(document.createTextNode(StringFixerRegistry.getSingleton().fixID(
						((Text)childNode).getData(), 
						ctx, target.getContext())));
			}
		}
		
		return elemCopy;
	}

	@Override
	public Class<?> getTargetClass() {
		return Element.class;
	}

	@Override
	public boolean canSerialize(Object obj) {
		// True for every Element, so in a registry this takes any Element that no serializer
		// registered after it claims.
		return getTargetClass().isInstance(obj);
	}

}
