package com.tallarix.common.oglml.selection;

/**
 * A snapshot of UI state (selected tabs and the like) that survives a rebuild.
 */
public interface ISelectionInfo {

	void putValue(String key, Object value);

	Object getValue(String key);
}
