package com.tallarix.common.oglml;

/**
 * Supplies the options of a list attribute.
 */
public interface IListProvider {

	/** @return the current options */
	String[] getList();
}
