/*
 * Turns one OGLML element into at most one Swing component, chosen by its tag name, and registers
 * that component in the context under its id attribute. Container tags open a sub-context only
 * when the element asks for one. They build each child element through the context's root factory,
 * then mark the container with that sub-context and the root rebuilder. The context and meta tags
 * return their children's components or nothing. Lookup, color, style and api register definitions
 * or run a script and return null, as do unknown tags, so callers must accept a null array.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.ogscript.scripts.OGScript;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.oglml.widgets.DropSpotPanel;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.oglml.wizard.RossWizard;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.swingbean.LineSegments;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds an OGLML element into its Swing components by tag name. Containers build their children
 * through the context's root factory; definitions (lookup, color, style, api) are registered in the
 * context and yield no component. Container attributes and acceptors are left to the root factory.
 */
public class DefaultElementFactory extends AbstractElementFactory {
	private static final Logger log = LoggerFactory.getLogger(DefaultElementFactory.class);
	private static final DefaultElementFactory DEFAULT = new DefaultElementFactory();
	/**
	 * Indexed by the anchor choice of a borderlayout child, so this order must match the names
	 * passed to choice in panel: center, north, south, east, west.
	 */
	private static final String[] SIDES = {BorderLayout.CENTER, BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.EAST, BorderLayout.WEST};

	/**
	 * Instance fields, so the shared DEFAULT reuses the same abs and lookup factories for every
	 * build.
	 */
	private final StyledAbsoluteFactory absFactory = new StyledAbsoluteFactory();
	private final LookupElementFactory lookupFactory = new LookupElementFactory();

	public static DefaultElementFactory getDefault() {
		return DEFAULT;
	}

	@Override
	public Component[] getStyledElement(Element e, IStyledElementContext<Component> ctx) throws OGLMLException {
		Component c;
		// Read once for every tag; label, button, help and listener use it as their text.
		String name = attr(e, "name", ctx);
		switch (e.getTagName()) {
		case "abs":
			// Only the first component the abs factory returns is kept.
			c = absFactory.getStyledElement(e, ctx)[0];
			break;
		case "table":
			c = table(e, ctx);
			break;
		case "dropspot":
			c = new DropSpotPanel();
			break;
		case "tab":
			c = tab(e, ctx);
			break;
		case "split":
			c = split(e, ctx);
			break;
		case "simplegrid": {
			int rows = intAttr(e, "rows", ctx, 0), cols = intAttr(e, "cols", ctx, 0);
			// GridLayout rejects rows and cols that are both zero, so that case becomes a single
			// row holding every child; rows=0 cols=3 instead gives three columns with as many rows
			// as needed.
			c = panel(e, ctx, new GridLayout(rows == 0 && cols == 0 ? 1 : rows, cols, intAttr(e, "hspace", ctx, 0), intAttr(e, "vspace", ctx, 0)));
			break;
		}
		case "flow":
			c = flow(e, ctx);
			break;
		case "borderlayout":
		case "drawer":
			// A drawer is built exactly like a borderlayout.
			c = panel(e, ctx, new BorderLayout());
			break;
		case "wizard":
			c = wizard(e, ctx);
			break;
		case "label":
			c = label(e, ctx, name);
			break;
		case "button":
			// A missing or unknown buttontype falls back to index 0, a push button; the index
			// feeds the switch in button.
			c = button(choice(e, "buttontype", ctx, 0, "push", "toggle", "checkbox", "radio"), name);
			if ("true".equalsIgnoreCase(attr(e, "flat", ctx))) {
				((AbstractButton)c).setBorderPainted(false);
				((AbstractButton)c).setFocusPainted(false);
			}
			break;
		case "lines":
			c = lines(e, ctx);
			break;
		case "help":
			c = help(e, ctx, name);
			break;
		case "browser": {
			JEditorPane pane = new JEditorPane();
			pane.setEditable(false);
			String url = attr(e, "url", ctx);
			if (url != null) {
				try {
					// The url is resolved against the context before loading; if the load fails,
					// the pane is still returned, empty.
					pane.setPage(ContextUtils.getFromPath(ctx, url));
				} catch (IOException ex) {
					log.warn("Unable to load page {}", url, ex);
				}
			}
			c = pane;
			break;
		}
		case "statuscombo":
			c = statusCombo(e);
			break;
		case "listener":
			// A listener yields a component only as a toggle outside meta; otherwise it returns
			// null before any id registration.
			if (!"toggle".equalsIgnoreCase(attr(e, "buttontype", ctx)) || "meta".equals(e.getParentNode().getNodeName())) {
				return null;
			}
			c = new JToggleButton(name == null ? "Listen" : name);
			break;
		case "context":
			// A context always opens a sub-context and returns its children's components directly,
			// with no wrapping panel and no id registration.
			return flatten(e, subContext(e, ctx, true));
		case "meta":
			// Children are built only for what they register; any components they return are
			// dropped.
			buildChildren(e, ctx, (child, comp) -> { });
			return null;
		case "lookup":
			return lookupFactory.getStyledElement(e, ctx);
		case "color": {
			GenericControlFormatter<Component> f = ctx.getControlFormatter();
			String id = attr(e, "id", ctx), value = attr(e, "value", ctx);
			// A color needs both an id and a value; otherwise it is skipped without a message.
			if (id != null && value != null) {
				f.defineColor(id, f.parseColor(value));
			}
			return null;
		}
		case "style":
			if (attr(e, "id", ctx) != null) {
				// The style value is read raw with getAttribute, bypassing the string fixing that
				// attr applies to the id.
				ctx.getControlFormatter().defineStyle(attr(e, "id", ctx), e.getAttribute("value"));
			}
			return null;
		case "api":
			api(e, ctx);
			return null;
		default:
			return null;
		}
		// Reached only by tags that produced a component; the id goes through the same fixing as
		// the other attributes.
		String id = attr(e, "id", ctx);
		if (id != null) {
			ctx.putElementById(id, c);
		}
		return new Component[] {c};
	}

	private static JPanel panel(Element e, IStyledElementContext<Component> ctx, java.awt.LayoutManager layout) throws OGLMLException {
		// Children and their anchors are read in the sub-context, which is ctx itself unless the
		// element asks for a new one.
		IStyledElementContext<Component> sub = subContext(e, ctx, false);
		JPanel p = new JPanel(layout);
		p.setOpaque(false);
		boolean border = layout instanceof BorderLayout;
		// In a BorderLayout each child is placed by its own anchor, with an unknown anchor meaning
		// center; other layouts get a null constraint.
		buildChildren(e, sub, (child, c) -> p.add(c, border ? SIDES[choice(child, "anchor", sub, 0, "center", "north", "south", "east", "west")] : null));
		return container(p, sub, ctx);
	}

	private static JPanel flow(Element e, IStyledElementContext<Component> ctx) throws OGLMLException {
		// The default index 1 is center. The index picks from the LEFT, CENTER, RIGHT array, so
		// the names and that array must stay in the same order.
		int align = choice(e, "align", ctx, 1, "west", "center", "east");
		JPanel p = panel(e, ctx, new FlowLayout(new int[] {FlowLayout.LEFT, FlowLayout.CENTER, FlowLayout.RIGHT}[align]));
		boolean hf = "true".equalsIgnoreCase(attr(e, "horizontalfill", ctx)), vf = "true".equalsIgnoreCase(attr(e, "verticalfill", ctx));
		// Fill gives every child the largest preferred width or height among them; with
		// horizontalfill, children 40 and 70 wide both become 70 wide.
		if (hf || vf) {
			Dimension max = new Dimension();
			for (Component c : p.getComponents()) {
				max.width = Math.max(max.width, c.getPreferredSize().width);
				max.height = Math.max(max.height, c.getPreferredSize().height);
			}
			for (Component c : p.getComponents()) {
				Dimension d = c.getPreferredSize();
				c.setPreferredSize(new Dimension(hf ? max.width : d.width, vf ? max.height : d.height));
			}
		}
		return p;
	}

	private static JTabbedPane tab(Element e, IStyledElementContext<Component> ctx) throws OGLMLException {
		IStyledElementContext<Component> sub = subContext(e, ctx, false);
		// JTabbedPane placements are TOP=1, LEFT=2, BOTTOM=3, RIGHT=4, so the choice index plus
		// one maps north, west, south and east onto them.
		JTabbedPane tp = new JTabbedPane(choice(e, "tabposition", ctx, 0, "north", "west", "south", "east") + 1);
		buildChildren(e, sub, (child, c) -> {
			// Each tab is titled by its child's name attribute, or left empty when there is none.
			String title = attr(child, "name", sub);
			tp.addTab(title == null ? "" : title, c);
		});
		return container(tp, sub, ctx);
	}

	private static JSplitPane split(Element e, IStyledElementContext<Component> ctx) throws OGLMLException {
		IStyledElementContext<Component> sub = subContext(e, ctx, false);
		// Any orientation other than vertical gives a side-by-side split.
		JSplitPane sp = new JSplitPane("vertical".equalsIgnoreCase(attr(e, "orientation", ctx)) ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
		List<Component> parts = new ArrayList<Component>();
		buildChildren(e, sub, (child, c) -> {
			// The first child's weight, defaulting to 0.5 and clamped to 0..1, sets the resize
			// weight. The second child becomes the right or bottom part, and any further children
			// are built but not added.
			if (parts.isEmpty()) {
				sp.setResizeWeight(Math.max(0, Math.min(1, doubleAttr(child, "weight", sub, 0.5))));
				sp.setLeftComponent(c);
			} else if (parts.size() == 1) {
				sp.setRightComponent(c);
			}
			parts.add(c);
		});
		return container(sp, sub, ctx);
	}

	/** Places the cells of each tr left to right, past cells spanning down from rows above, wrapping after maxperrow. */
	private static StyledTablePanel table(Element e, IStyledElementContext<Component> ctx) throws OGLMLException {
		IStyledElementContext<Component> sub = subContext(e, ctx, false);
		StyledTablePanel panel = new StyledTablePanel();
		// With maxperrow at zero or below, rows never wrap.
		int max = intAttr(e, "maxperrow", ctx, 0);
		// Every grid cell taken so far, including those covered by earlier row and column spans.
		Set<Point> used = new HashSet<Point>();
		int y = 0;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			if (!"tr".equals(((Element)n).getTagName())) {
				// Children other than tr are built, but their components are dropped.
				build((Element)n, sub);
				continue;
			}
			// next is the row after this tr's last wrapped line, so the following tr starts below
			// every line this one wrapped onto.
			int x = 0, next = y + 1;
			for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
				if (!(m instanceof Element)) {
					continue;
				}
				Element cell = (Element)m;
				List<Component> comps = build(cell, sub);
				int cs = Math.max(1, intAttr(cell, "colspan", sub, 1)), rs = Math.max(1, intAttr(cell, "rowspan", sub, 1));
				// A cell takes one slot per component, or the placeholders count if that is
				// larger, which reserves empty grid positions.
				for (int i = 0; i < Math.max(comps.size(), intAttr(cell, "placeholders", sub, 0)); i++) {
					// Wraps only when the row already holds something, so a cell wider than
					// maxperrow still goes at x=0.
					if (max > 0 && x > 0 && x + cs > max) {
						x = 0;
						y = next++;
					}
					// Skips slots taken by row spans from above: a rowspan=2 cell at (0,0) marks
					// (0,1), so the first cell of the next tr lands at x=1.
					while (used.contains(new Point(x, y))) {
						x++;
					}
					for (int dx = 0; dx < cs; dx++) {
						for (int dy = 0; dy < rs; dy++) {
							used.add(new Point(x + dx, y + dy));
						}
					}
					if (i < comps.size()) {
						panel.addCell(comps.get(i), cellConstraints(cell, sub, x, y, cs, rs));
					}
					x += cs;
				}
			}
			y = next;
		}
		return container(panel, sub, ctx);
	}

	private static GridBagConstraints cellConstraints(Element cell, IStyledElementContext<Component> ctx, int x, int y, int cs, int rs) {
		// The insets follow the Insets order top, left, bottom, right; missing or unparsable parts
		// stay 0, so "4,8" gives top 4 and left 8.
		int[] in = new int[4];
		String insets = attr(cell, "insets", ctx);
		String[] parts = insets == null ? new String[0] : insets.split(",");
		for (int i = 0; i < parts.length && i < 4; i++) {
			try {
				in[i] = Integer.parseInt(parts[i].trim());
			} catch (NumberFormatException ex) {
				log.debug("Bad insets {}", insets);
			}
		}
		// The anchor relies on GridBagConstraints numbering CENTER to NORTHWEST as 10 to 18, and
		// the fill relies on NONE, BOTH, HORIZONTAL and VERTICAL being 0 to 3, so the name lists
		// must keep these orders.
		return new GridBagConstraints(x, y, cs, rs, doubleAttr(cell, "weightx", ctx, 0), doubleAttr(cell, "weighty", ctx, 0),
				GridBagConstraints.CENTER + choice(cell, "anchor", ctx, 0, "center", "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"),
				choice(cell, "fill", ctx, 0, "none", "both", "horizontal", "vertical"), new Insets(in[0], in[1], in[2], in[3]), 0, 0);
	}

	private static RossWizard wizard(Element e, IStyledElementContext<Component> ctx) throws OGLMLException {
		IStyledElementContext<Component> sub = subContext(e, ctx, false);
		// The tabs and the progress bar are shown unless they are set to false.
		RossWizard w = new RossWizard(!"false".equalsIgnoreCase(attr(e, "tabsvisible", ctx)), !"false".equalsIgnoreCase(attr(e, "progressbarvisible", ctx)));
		// Each child becomes a page, with its title and message taken from the child's name and
		// message attributes, read in the sub-context.
		buildChildren(e, sub, (child, c) -> w.addPage(c, attr(child, "name", sub), attr(child, "message", sub)));
		return container(w, sub, ctx);
	}

	private static JLabel label(Element e, IStyledElementContext<Component> ctx, String name) {
		JLabel l = new JLabel(name);
		if ("true".equalsIgnoreCase(attr(e, "header", ctx))) {
			// A header label is bold at one and a half times its font size, so 12 becomes 18.
			l.setFont(l.getFont().deriveFont(Font.BOLD, l.getFont().getSize2D() * 1.5f));
		}
		return l;
	}

	/**
	 * type is the index from the buttontype choice: 0 push, 1 toggle, 2 checkbox, 3 radio, and
	 * anything else a push button.
	 */
	private static AbstractButton button(int type, String name) {
		switch (type) {
		case 1:
			return new JToggleButton(name);
		case 2:
			return new JCheckBox(name);
		case 3:
			return new JRadioButton(name);
		default:
			return new JButton(name);
		}
	}

	private static LineSegments lines(Element e, IStyledElementContext<Component> ctx) {
		LineSegments ls = new LineSegments();
		List<Point> points = new ArrayList<Point>();
		// getElementsByTagName searches every descendant, so nested point elements count too, in
		// document order; a missing coordinate is 0.
		NodeList nl = e.getElementsByTagName("point");
		for (int i = 0; i < nl.getLength(); i++) {
			Element p = (Element)nl.item(i);
			points.add(new Point(intAttr(p, "x", ctx, 0), intAttr(p, "y", ctx, 0)));
		}
		ls.setPoints(points.toArray(new Point[0]));
		ls.setPercent("true".equalsIgnoreCase(attr(e, "percent", ctx)));
		ls.setThickness(intAttr(e, "thickness", ctx, 1));
		ls.setStartArrow("true".equalsIgnoreCase(attr(e, "startarrow", ctx)));
		ls.setEndArrow("true".equalsIgnoreCase(attr(e, "endarrow", ctx)));
		ls.setDiagonals("true".equalsIgnoreCase(attr(e, "diagonals", ctx)));
		return ls;
	}

	private static JButton help(Element e, IStyledElementContext<Component> ctx, String name) {
		JButton b = new JButton(name == null ? "?" : name);
		// A message attribute wins over the element text even when it is empty, in which case attr
		// gives null and the popup is blank.
		String msg = e.hasAttribute("message") ? attr(e, "message", ctx) : e.getTextContent().trim();
		String title = attr(e, "title", ctx);
		// The popup size is applied only when both the width and the height are positive.
		int w = intAttr(e, "popupwidth", ctx, 0), h = intAttr(e, "popupheight", ctx, 0);
		b.addActionListener(ev -> {
			// The html wrapping lets the label render markup in the message.
			JLabel l = new JLabel("<html>" + (msg == null ? "" : msg) + "</html>");
			if (w > 0 && h > 0) {
				l.setPreferredSize(new Dimension(w, h));
			}
			JOptionPane.showMessageDialog(b, l, title == null ? "Help" : title, JOptionPane.INFORMATION_MESSAGE);
		});
		return b;
	}

	private static JComboBox<String> statusCombo(Element e) {
		JComboBox<String> box = new JComboBox<String>();
		// Each non-folder treeElement descendant adds its name. Folders add nothing themselves,
		// but their nested entries still appear, since the search is deep.
		NodeList nl = e.getElementsByTagName("treeElement");
		for (int i = 0; i < nl.getLength(); i++) {
			// The folder test is exact and case-sensitive, unlike the flags read through attr.
			if (!"true".equals(((Element)nl.item(i)).getAttribute("folder"))) {
				box.addItem(((Element)nl.item(i)).getAttribute("name"));
			}
		}
		return box;
	}

	/** @return the components of the element's children, or null when there are none */
	private static Component[] flatten(Element e, IStyledElementContext<Component> sub) throws OGLMLException {
		List<Component> all = new ArrayList<Component>();
		// The sink only collects, so the children are built in the context's sub-context and
		// nothing is placed.
		buildChildren(e, sub, (child, c) -> all.add(c));
		return all.isEmpty() ? null : all.toArray(new Component[0]);
	}

	/** Evaluates the api script (the src file, else the text) into the context's scope. */
	private static void api(Element e, IStyledElementContext<Component> ctx) {
		// The element text is the fallback script; when src is set, it is replaced by the file's
		// contents, read as UTF-8.
		String src = attr(e, "src", ctx), script = e.getTextContent();
		if (src != null) {
			try (InputStream in = ContextUtils.getFromPath(ctx, src).openStream()) {
				script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (Exception ex) {
				log.warn("Unable to read api script {}", src, ex);
				// A failed read skips the script entirely rather than running the inline text.
				return;
			}
		}
		// The task's run() is called directly, during the build, with the script named after src
		// or "api".
		new RunOGScriptTask<Component>(ctx, null, new OGScript(script, null, src == null ? "api" : src, ScriptType.API)).run();
	}
}
