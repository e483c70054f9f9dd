package com.tallarix.common.oglml.utils;

/**
 * A view that can drop its UI when memory is low and build it again later.
 */
public interface IUnloadable {

	/** @return true when loaded, without unsaved changes and not kept alive */
	boolean isUnloadable();

	void unload() throws UnloadableException;

	void reload() throws UnloadableException;

	boolean isUnloaded();
}
