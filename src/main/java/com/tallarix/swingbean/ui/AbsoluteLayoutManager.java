/*
 * Lays out children from per-child constraints in virtual units and converts them to real pixels
 * through an offset-and-scale mapping taken from the current container size. layoutContainer
 * resolves each axis to a position and length against the virtual container size, then converts
 * the rectangle to real bounds. Every LayoutManager callback stores the container in target, and
 * the public conversion methods read it.
 */
package com.tallarix.swingbean.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Layout that places each child by its {@link AbsoluteConstraints} in a virtual coordinate space,
 * mapped onto the container: one pixel per unit, or scaled from a virtual size (uniformly and
 * placed by the anchor when the proportions are locked).
 */
public class AbsoluteLayoutManager implements LayoutManager2 {

	/** Position and size of a child in virtual units; a field may hold UNSET or PREFERRED. */
	public static class AbsoluteConstraints {
		/**
		 * These are sentinels; set() treats both as not given, and PREFERRED as a size makes
		 * axis() use the preferred length.
		 */
		public static final int UNSET = -100001;
		public static final int PREFERRED = -100002;
		public int left, top, right = UNSET, bottom = UNSET, width, height;

		public AbsoluteConstraints(int left, int top, int width, int height) {
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Layout and preferred sizing skip any child without an entry here.
	 */
	private final Map<Component, AbsoluteConstraints> constraints = new HashMap<>();
	/**
	 * Until a callback sets target, mapping() works with a zero size and a scale of 1.
	 */
	private Container target;
	private int virtualWidth, virtualHeight, anchor;
	private boolean locked;

	/** Sets the virtual size mapped onto the container; locked keeps its width-to-height ratio. */
	public void lockProportions(int virtualWidth, int virtualHeight, boolean lock) {
		this.virtualWidth = virtualWidth;
		this.virtualHeight = virtualHeight;
		this.locked = lock;
	}

	/** Sets where a locked virtual area sits in the container: 0 centre, 1 north ... 8 north-west. */
	public void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	public AbsoluteConstraints getConstraints(Component child) {
		return constraints.get(child);
	}

	/** Returns {offsetX, offsetY, scaleX, scaleY} of the current virtual-to-real mapping. */
	private double[] mapping() {
		Insets in = target == null ? new Insets(0, 0, 0, 0) : target.getInsets();
		int w = target == null ? 0 : target.getWidth() - in.left - in.right;
		int h = target == null ? 0 : target.getHeight() - in.top - in.bottom;
		// A scale falls back to 1 on an axis with no virtual size or no room. Example: a 400x400
		// inner area with virtual 800x600 gives sx 0.5 and sy about 0.667; when locked, both
		// become 0.5.
		double sx = virtualWidth > 0 && w > 0 ? w / (double) virtualWidth : 1;
		double sy = virtualHeight > 0 && h > 0 ? h / (double) virtualHeight : 1;
		if (locked) {
			sx = sy = Math.min(sx, sy);
		}
		// fx and fy share out the leftover space: 1 puts the area at the right or bottom, 0 at the
		// left or top, and 0.5 centres it. In the example, 600*0.5 is 300, which leaves 100
		// pixels, so anchor 0 shifts the area 50 down.
		double fx = anchor >= 2 && anchor <= 4 ? 1 : anchor >= 6 ? 0 : 0.5;
		double fy = anchor == 8 || anchor <= 2 && anchor > 0 ? 0 : anchor >= 4 && anchor <= 6 ? 1 : 0.5;
		return new double[] {in.left + (virtualWidth > 0 ? (w - virtualWidth * sx) * fx : 0),
				in.top + (virtualHeight > 0 ? (h - virtualHeight * sy) * fy : 0), sx, sy};
	}

	private static int[] convert(double[] m, Rectangle r, boolean toReal) {
		// The code converts both corners rather than the size, so width and height come from
		// rounded edges; i%2 picks the x or y entries of the mapping. Example: scale 0.5 with zero
		// offset turns virtual 100,60,100,40 into real 50,30,50,20.
		int[] e = {r.x, r.y, r.x + r.width, r.y + r.height};
		for (int i = 0; i < 4; i++) {
			int a = i % 2;
			e[i] = (int) Math.round(toReal ? m[a] + e[i] * m[a + 2] : (e[i] - m[a]) / m[a + 2]);
		}
		return e;
	}

	public Rectangle virtualToRealBounds(Rectangle r) {
		int[] e = convert(mapping(), r, true);
		return new Rectangle(e[0], e[1], e[2] - e[0], e[3] - e[1]);
	}

	public Rectangle realToVirtualBounds(Rectangle r) {
		int[] e = convert(mapping(), r, false);
		return new Rectangle(e[0], e[1], e[2] - e[0], e[3] - e[1]);
	}

	public Point realToVirtualLocation(Point p) {
		int[] e = convert(mapping(), new Rectangle(p), false);
		return new Point(e[0], e[1]);
	}

	public Dimension realToVirtualSize(Dimension d) {
		double[] m = mapping();
		return new Dimension((int) Math.round(d.width / m[2]), (int) Math.round(d.height / m[3]));
	}

	/** The size that right and bottom are measured from: the virtual size, else the container's. */
	public Dimension getVirtualContainerSize() {
		Insets in = target == null ? new Insets(0, 0, 0, 0) : target.getInsets();
		Dimension d = realToVirtualSize(target == null ? new Dimension()
				: new Dimension(target.getWidth() - in.left - in.right, target.getHeight() - in.top - in.bottom));
		// An axis with a virtual size uses it; otherwise it uses the inner container size, which
		// that axis leaves unscaled.
		return new Dimension(virtualWidth > 0 ? virtualWidth : d.width, virtualHeight > 0 ? virtualHeight : d.height);
	}

	private static boolean set(int v) {
		return v != AbsoluteConstraints.UNSET && v != AbsoluteConstraints.PREFERRED;
	}

	/** Returns {position, length} on one axis: lead+trail stretch, trail alone anchors the far edge. */
	private static int[] axis(int lead, int trail, int size, int pref, int parent) {
		// Example with parent 200: lead 10 and trail 20 give position 10 and length 170; trail 20
		// alone with length 50 gives position 130; neither gives position 0.
		if (set(lead) && set(trail)) {
			return new int[] {lead, parent - lead - trail};
		}
		int len = set(size) ? size : pref;
		return new int[] {set(trail) ? parent - trail - len : set(lead) ? lead : 0, len};
	}

	@Override
	public void layoutContainer(Container parent) {
		target = parent;
		Dimension p = getVirtualContainerSize();
		for (Component c : parent.getComponents()) {
			AbsoluteConstraints ac = constraints.get(c);
			if (ac != null) {
				// The preferred size is converted because axis() and the container size are in
				// virtual units.
				Dimension pref = realToVirtualSize(c.getPreferredSize());
				int[] x = axis(ac.left, ac.right, ac.width, pref.width, p.width);
				int[] y = axis(ac.top, ac.bottom, ac.height, pref.height, p.height);
				c.setBounds(virtualToRealBounds(new Rectangle(x[0], y[0], x[1], y[1])));
			}
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		target = parent;
		Dimension d = new Dimension(virtualWidth, virtualHeight);
		// When both virtual sizes are positive, they are returned unscaled plus insets. Otherwise
		// each child's lead, length and trail are summed using its real preferred size, and a
		// positive virtual size on one axis acts as a floor.
		if (virtualWidth <= 0 || virtualHeight <= 0) {
			for (Component c : parent.getComponents()) {
				AbsoluteConstraints ac = constraints.get(c);
				if (ac != null) {
					Dimension pref = c.getPreferredSize();
					d.width = Math.max(d.width, extent(ac.left, ac.width, ac.right, pref.width));
					d.height = Math.max(d.height, extent(ac.top, ac.height, ac.bottom, pref.height));
				}
			}
		}
		Insets in = parent.getInsets();
		return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
	}

	private static int extent(int lead, int size, int trail, int pref) {
		return (set(lead) ? lead : 0) + (set(size) ? size : pref) + (set(trail) ? trail : 0);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		target = parent;
		return new Dimension();
	}

	@Override
	public Dimension maximumLayoutSize(Container parent) {
		target = parent;
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void addLayoutComponent(Component comp, Object c) {
		if (comp.getParent() != null) {
			target = comp.getParent();
		}
		// A child added without AbsoluteConstraints sits at virtual 0,0 at its preferred size.
		constraints.put(comp, c instanceof AbsoluteConstraints ? (AbsoluteConstraints) c
				: new AbsoluteConstraints(AbsoluteConstraints.UNSET, AbsoluteConstraints.UNSET,
						AbsoluteConstraints.PREFERRED, AbsoluteConstraints.PREFERRED));
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, null);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
		// Recording the container here lets conversions work before the first layout;
		// AbsolutePanel calls this from its constructor.
		this.target = target;
	}
}
