package com.tallarix.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * DOM helpers.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * @return the data of the element's direct text and CDATA children in order, untrimmed; "" if
	 *         there are none
	 */
	public static String getSimpleTextContent(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Text) {
				sb.append(((Text) n).getData());
			}
		}
		return sb.toString();
	}

	/** Copies each named attribute that from has onto to; names from lacks leave to unchanged. */
	public static void copyAttributes(Element from, Element to, String[] names) {
		for (String name : names) {
			if (from.hasAttribute(name)) {
				to.setAttribute(name, from.getAttribute(name));
			}
		}
	}
}
