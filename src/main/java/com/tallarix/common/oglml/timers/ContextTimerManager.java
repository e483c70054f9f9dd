package com.tallarix.common.oglml.timers;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the timers a panel document defines.
 */
public class ContextTimerManager {

	/** @return a hidden root whose children hold the document's timer elements (labelled by id), or null when there are none */
	public static SimpleTreeNode initTree(Element documentElement) {
		NodeList nl = documentElement == null ? null : documentElement.getElementsByTagName("timer");
		if (nl == null || nl.getLength() == 0) {
			return null;
		}
		SimpleTreeNode root = new SimpleTreeNode("Timers", null);
		for (int i = 0; i < nl.getLength(); i++) {
			Element timer = (Element)nl.item(i);
			root.add(new SimpleTreeNode(timer.getAttribute("id"), timer));
		}
		return root;
	}

	/** @return true when the document of the context defines at least one timer */
	public static boolean hasAccessibleTimers(IStyledElementContext context) {
		Object doc = context == null ? null : context.getAttribute("documentElement");
		return doc instanceof Element && initTree((Element)doc) != null;
	}
}
