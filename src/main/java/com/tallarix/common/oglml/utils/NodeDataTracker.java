package com.tallarix.common.oglml.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Data attached to the nodes of one DOM document, kept outside the DOM so that it is neither
 * cloned nor serialized.
 */
public class NodeDataTracker {

	private static final Map<Document, NodeDataTracker> TRACKERS = Collections.synchronizedMap(new WeakHashMap<>());

	private final Map<Node, Map<String, Object>> data = new WeakHashMap<>();

	/** @return the tracker of the node's document (of the node itself when it is a Document) */
	public static NodeDataTracker getNodeDataTracker(Node node) {
		Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
		return TRACKERS.computeIfAbsent(doc, d -> new NodeDataTracker());
	}

	/** Drops everything recorded for the document (the flag is accepted for callers that pass it). */
	public static void clear(Document doc, boolean all) {
		TRACKERS.remove(doc);
	}

	public synchronized Object getUserData(Node node, String key) {
		Map<String, Object> m = data.get(node);
		return m == null ? null : m.get(key);
	}

	/** Stores the value; null removes the key. */
	public synchronized void setUserData(Node node, String key, Object value) {
		if (value != null) {
			data.computeIfAbsent(node, n -> new HashMap<>()).put(key, value);
		} else if (data.containsKey(node)) {
			data.get(node).remove(key);
		}
	}
}
