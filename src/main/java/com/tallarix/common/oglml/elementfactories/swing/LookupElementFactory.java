package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext.AttributeScope;
import com.tallarix.common.util.ISimpleContext.FetchScope;

import java.awt.Component;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Factory of the lookup element: registers its entries as a key/value map in the context attribute
 * "idLookup-" + id, chained to the lookup of the same id in the parent contexts. Builds no component.
 */
public class LookupElementFactory extends AbstractElementFactory {
	private static final String KEY = "idLookup-";

	@Override
	@SuppressWarnings("unchecked")
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) {
		String id = attr(element, "id", context);
		if (id != null) {
			Map<String, String> map = (Map<String, String>)context.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, KEY + id);
			if (map == null) {
				map = createLookup(id, context);
			}
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "entry".equals(((Element)n).getTagName())) {
					map.put(((Element)n).getAttribute("key"), n.getTextContent());
				}
			}
		}
		return null;
	}

	/** @return the lookup id visible from context (its own or inherited), or null */
	@SuppressWarnings("unchecked")
	public static Map<String, String> findLookup(String id, IStyledElementContext context) {
		return context == null ? null : (Map<String, String>)context.getAttribute(KEY + id);
	}

	/** Creates an empty lookup on context, chained to the one its parents see, and returns it. */
	public static Map<String, String> createLookup(String id, IStyledElementContext context) {
		Map<String, String> map = new HierarchyHashMap<String, String>(findLookup(id, context.getParentContext()));
		context.putAttribute(AttributeScope.SCOPE_LOCAL, KEY + id, map);
		return map;
	}
}
