package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/**
 * Builds the widgets of an OGLML element.
 */
public interface IStyledElementFactory<T> {

	/**
	 * @return the components for the parent to add; may be null or hold null entries
	 */
	T[] getStyledElement(Element element, IStyledElementContext<T> context) throws OGLMLException;
}
