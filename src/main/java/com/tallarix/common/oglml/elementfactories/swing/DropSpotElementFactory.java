package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * Factory of the dropspot element: an empty DropSpotPanel slot, with the shared attributes applied
 * (the root factory does not apply them on this path).
 */
public class DropSpotElementFactory extends AbstractElementFactory {

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		return applyContainerAttributes(element, context, DefaultElementFactory.getDefault().getStyledElement(element, context));
	}
}
