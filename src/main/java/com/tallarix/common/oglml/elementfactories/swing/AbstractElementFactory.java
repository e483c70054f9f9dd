package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.ISimpleContext.AttributeScope;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.Dimension;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the Swing element factories: attribute reading, child building through the root factory,
 * per-element sub-contexts and the attributes every built element shares.
 */
public abstract class AbstractElementFactory implements IStyledElementFactory<Component> {
	private static final Logger log = LoggerFactory.getLogger(AbstractElementFactory.class);

	/** Receives each non-null component built for a child element. */
	protected interface ChildSink {
		void add(Element child, Component comp) throws OGLMLException;
	}

	@Override
	public abstract Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException;

	/**
	 * Applies the attributes common to built elements (style, visible, and outside an abs the sizes
	 * that become preferred and minimum sizes) and returns the same array.
	 */
	protected Component[] applyContainerAttributes(Element element, IStyledElementContext<Component> context, Component[] components) {
		if (components == null) {
			return null;
		}
		String style = attr(element, "style", context);
		boolean hidden = "false".equalsIgnoreCase(attr(element, "visible", context));
		Node parent = element.getParentNode();
		boolean sized = parent instanceof Element && !"abs".equals(((Element)parent).getTagName());
		for (Component c : components) {
			if (c == null) {
				continue;
			}
			if (style != null) {
				// A container's own style sees the colours and styles of its own meta, defined in
				// the sub-context its children were built in.
				Object own = c instanceof JComponent ? ((JComponent)c).getClientProperty("populatedContext") : null;
				@SuppressWarnings("unchecked")
				IStyledElementContext<Component> styled = own instanceof IStyledElementContext ? (IStyledElementContext<Component>)own : context;
				styled.getControlFormatter().formatControl("<" + style + ">", c);
			}
			if (hidden) {
				c.setVisible(false);
			}
			if (sized) {
				int w = intAttr(element, "width", context, intAttr(element, "pwidth", context, -1));
				int h = intAttr(element, "height", context, intAttr(element, "pheight", context, -1));
				if (w >= 0 || h >= 0) {
					Dimension p = c.getPreferredSize();
					c.setPreferredSize(new Dimension(w >= 0 ? w : p.width, h >= 0 ? h : p.height));
				}
				int mw = intAttr(element, "minw", context, -1), mh = intAttr(element, "minh", context, -1);
				if (mw >= 0 || mh >= 0) {
					Dimension m = c.getMinimumSize();
					c.setMinimumSize(new Dimension(mw >= 0 ? mw : m.width, mh >= 0 ? mh : m.height));
				}
			}
		}
		return components;
	}

	/** @return the attribute's value after StringFixerRegistry, or null when it is absent or empty */
	public static String attr(Element e, String name, IStyledElementContext<?> ctx) {
		String v = e.getAttribute(name);
		return v.isEmpty() ? null : StringFixerRegistry.getSingleton().fixID(v, ctx);
	}

	public static int intAttr(Element e, String name, IStyledElementContext<?> ctx, int def) {
		String v = attr(e, name, ctx);
		try {
			return v == null ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	public static double doubleAttr(Element e, String name, IStyledElementContext<?> ctx, double def) {
		String v = attr(e, name, ctx);
		try {
			return v == null ? def : Double.parseDouble(v.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/** @return the index of the attribute's value (ignoring case) in values, or def */
	protected static int choice(Element e, String name, IStyledElementContext<?> ctx, int def, String... values) {
		String v = attr(e, name, ctx);
		for (int i = 0; v != null && i < values.length; i++) {
			if (values[i].equalsIgnoreCase(v.trim())) {
				return i;
			}
		}
		return def;
	}

	/** Builds every element child of parent, in document order, through the context's root factory. */
	protected static void buildChildren(Element parent, IStyledElementContext<Component> ctx, ChildSink sink) throws OGLMLException {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				for (Component c : build((Element)n, ctx)) {
					sink.add((Element)n, c);
				}
			}
		}
	}

	/** @return the non-null components the context's root factory builds for the element */
	protected static List<Component> build(Element e, IStyledElementContext<Component> ctx) throws OGLMLException {
		List<Component> list = new ArrayList<Component>();
		Component[] comps = ctx.getOglmlElementFactory().getStyledElement(e, ctx);
		for (int i = 0; comps != null && i < comps.length; i++) {
			if (comps[i] != null) {
				list.add(comps[i]);
			}
		}
		return list;
	}

	/**
	 * @return a sub-context for the element's children when always is set or the element carries
	 *         widgetroot, gridsize, contexttype or baseurl (with their context attributes put in it),
	 *         else ctx itself
	 */
	protected static IStyledElementContext<Component> subContext(Element e, IStyledElementContext<Component> ctx, boolean always) {
		if (!always && !e.hasAttribute("widgetroot") && !e.hasAttribute("gridsize") && !e.hasAttribute("contexttype") && !e.hasAttribute("baseurl")) {
			return ctx;
		}
		IStyledElementContext<Component> sub = ctx.createSubContext(e);
		if ("true".equalsIgnoreCase(attr(e, "widgetroot", ctx))) {
			sub.putAttribute(AttributeScope.SCOPE_LOCAL, "WidgetRootContainer", Boolean.TRUE);
		}
		int grid = intAttr(e, "gridsize", ctx, Integer.MIN_VALUE);
		if (grid != Integer.MIN_VALUE) {
			sub.putAttribute(AttributeScope.SCOPE_LOCAL, "GridSize", grid);
		}
		String base = attr(e, "baseurl", ctx);
		if (base != null) {
			try {
				sub.putAttribute(AttributeScope.SCOPE_LOCAL, "srcurl", ContextUtils.getFromPath(ctx, base));
			} catch (MalformedURLException ex) {
				log.warn("Bad baseurl {}", base, ex);
			}
		}
		return sub;
	}

	/** Marks a container component: the context its children were built in, and its rebuilder. */
	protected static <C extends JComponent> C container(C comp, IStyledElementContext<Component> sub, IStyledElementContext<Component> ctx) {
		if (sub != ctx) {
			comp.putClientProperty("populatedContext", sub);
		}
		comp.putClientProperty("rebuilder", ctx.getRootContainer());
		return comp;
	}
}
