/*
 * Stores selection entries in the HashMap it extends. putValue is put and getValue is get, so an
 * absent key reads as null.
 */
package com.tallarix.common.oglml.selection;

import java.util.HashMap;

/**
 * A selection snapshot backed by a map.
 */
public class SimpleSelectionInfo extends HashMap<String, Object> implements ISelectionInfo {

	private static final long serialVersionUID = 1L;

	@Override
	public void putValue(String key, Object value) {
		put(key, value);
	}

	@Override
	public Object getValue(String key) {
		return get(key);
	}
}
