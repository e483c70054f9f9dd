package com.tallarix.common.oglml;

/**
 * A container that can rebuild its content from its markup.
 */
public interface IReloadableContainer {

	/**
	 * Rebuilds the content from the current document.
	 *
	 * @return whether a rebuild took place
	 */
	boolean rebuild(RebuildEvent evt) throws OGLMLException;
}
