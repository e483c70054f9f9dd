package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager.AbsoluteConstraints;
import com.tallarix.swingbean.ui.AbsolutePanel;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Factory of the abs element: a canvas whose children are placed in virtual units by their
 * left/top/right/bottom/width/height attributes, the last XML child in front.
 */
public class StyledAbsoluteFactory extends AbstractElementFactory {

	/** The abs canvas; it knows the element behind itself and behind each child it positions. */
	public static class AbsolutePanelOGLML extends AbsolutePanel {
		private static final long serialVersionUID = 1L;
		private final Element element;
		private final Map<Component, Element> elements = new HashMap<Component, Element>();

		public AbsolutePanelOGLML(Element element) {
			this.element = element;
		}

		/** @return the abs element for the panel itself, the positioned child element for a child, else null */
		public Element getElement(Component c) {
			return c == this ? element : elements.get(c);
		}
	}

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		IStyledElementContext<Component> sub = subContext(element, context, true);
		AbsolutePanelOGLML panel = new AbsolutePanelOGLML(element);
		int vw = intAttr(element, "virtualwidth", context, 0), vh = intAttr(element, "virtualheight", context, 0);
		if (vw > 0 && vh > 0) {
			panel.getAbsoluteLayout().lockProportions(vw, vh, "true".equalsIgnoreCase(attr(element, "preserveaspect", context)));
		}
		buildChildren(element, sub, (child, c) -> {
			panel.add(c, constraints(child, sub));
			panel.elements.put(c, child);
		});
		return new Component[] {container(panel, sub, context)};
	}

	/** @return the child's constraints: absent attributes UNSET, a size with one edge only PREFERRED */
	static AbsoluteConstraints constraints(Element e, IStyledElementContext<?> ctx) {
		int u = AbsoluteConstraints.UNSET;
		AbsoluteConstraints ac = new AbsoluteConstraints(intAttr(e, "left", ctx, u), intAttr(e, "top", ctx, u),
				intAttr(e, "width", ctx, u), intAttr(e, "height", ctx, u));
		ac.right = intAttr(e, "right", ctx, u);
		ac.bottom = intAttr(e, "bottom", ctx, u);
		if (ac.width == u && (ac.left == u || ac.right == u)) {
			ac.width = AbsoluteConstraints.PREFERRED;
		}
		if (ac.height == u && (ac.top == u || ac.bottom == u)) {
			ac.height = AbsoluteConstraints.PREFERRED;
		}
		return ac;
	}
}
