package com.tallarix.common.connection.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose own entries sit over those of a parent map: get falls through to the parent chain
 * for keys it does not hold.
 */
public class HierarchyHashMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final Map<K, V> parent;

	public HierarchyHashMap() {
		this(null);
	}

	/** @param parent the map to fall through to, or null */
	public HierarchyHashMap(Map<K, V> parent) {
		this.parent = parent;
	}

	@Override
	public V get(Object key) {
		return parent == null || containsKey(key) ? super.get(key) : parent.get(key);
	}

	/** @return a new set of the own keys and every ancestor's */
	public Set<K> getCombinedKeySet() {
		Set<K> keys = parent instanceof HierarchyHashMap ? ((HierarchyHashMap<K, V>) parent).getCombinedKeySet()
				: new HashSet<>(parent == null ? Set.of() : parent.keySet());
		keys.addAll(keySet());
		return keys;
	}

	/**
	 * Copies the entries into target: with inherited, every visible entry (own values over
	 * inherited ones), otherwise only the own entries.
	 */
	public void copyToMap(Map<K, V> target, boolean inherited) {
		if (inherited) {
			for (K key : getCombinedKeySet()) {
				target.put(key, get(key));
			}
		} else {
			target.putAll(this);
		}
	}
}
