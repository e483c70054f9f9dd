package com.tallarix.common.oglml.swing.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes host presets into a document's lookup "hosts" as entries "name.param".
 */
public class ConnectionLookupManager {
	private static final ConnectionLookupManager DEFAULT = new ConnectionLookupManager();

	public static ConnectionLookupManager getDefault() {
		return DEFAULT;
	}

	/**
	 * Puts one entry per parameter into the hosts lookup among the root's children or inside a meta,
	 * replacing entries of the same key. A missing lookup is created in the first meta, or in a new
	 * meta made the root's first child. The in-memory lookup is left to the caller.
	 */
	public void addHostToLookup(String name, Element documentElement, Map<String, String> params, IStyledElementContext top) {
		Document doc = documentElement.getOwnerDocument();
		Element lookup = find(documentElement);
		if (lookup == null || !"lookup".equals(lookup.getTagName())) {
			Element meta = lookup;
			if (meta == null) {
				meta = doc.createElement("meta");
				documentElement.insertBefore(meta, documentElement.getFirstChild());
			}
			lookup = doc.createElement("lookup");
			lookup.setAttribute("id", "hosts");
			meta.appendChild(lookup);
		}
		for (Map.Entry<String, String> p : params.entrySet()) {
			String key = name + "." + p.getKey();
			Element entry = null;
			for (Node n = lookup.getFirstChild(); n != null && entry == null; n = n.getNextSibling()) {
				if (n instanceof Element && "entry".equals(((Element)n).getTagName()) && key.equals(((Element)n).getAttribute("key"))) {
					entry = (Element)n;
				}
			}
			if (entry == null) {
				entry = doc.createElement("entry");
				entry.setAttribute("key", key);
				lookup.appendChild(entry);
			}
			entry.setTextContent(p.getValue());
		}
	}

	/** @return the hosts lookup among e's children or inside a meta child, else the first meta child, else null */
	private static Element find(Element e) {
		Element firstMeta = null;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element child = (Element)n;
			if ("meta".equals(child.getTagName())) {
				Element found = find(child);
				if (found != null && "lookup".equals(found.getTagName())) {
					return found;
				}
				firstMeta = firstMeta == null ? child : firstMeta;
			} else if ("lookup".equals(child.getTagName()) && "hosts".equals(child.getAttribute("id"))) {
				return child;
			}
		}
		return firstMeta;
	}
}
