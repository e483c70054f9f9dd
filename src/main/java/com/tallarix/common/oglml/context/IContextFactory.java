package com.tallarix.common.oglml.context;

/**
 * Creates the product contexts of one or more context types.
 */
public interface IContextFactory<T> {

	/** @return the display label of the type */
	String getName(String type);
}
