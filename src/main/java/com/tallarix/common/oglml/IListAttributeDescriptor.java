package com.tallarix.common.oglml;

/**
 * An attribute chosen from a list of options.
 */
public interface IListAttributeDescriptor extends IAttributeDescriptor {

	String[] getOptions();

	boolean isReadOnly();

	/** @return true when the stored value is lower-cased */
	boolean lowerCase();

	boolean isReloadable();

	/** Fetches the options again and hands them to cb on the EDT. */
	void reloadOptions(IListProvider2.ListCallback cb);
}
