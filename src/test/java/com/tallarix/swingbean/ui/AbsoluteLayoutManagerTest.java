/*
 * Tests AbsoluteLayoutManager through AbsolutePanel. Each child's bounds are resolved per axis
 * from which of its edges and its size are set, with UNSET and PREFERRED as markers.
 * lockProportions maps a virtual area onto the panel with one uniform scale, placed by the anchor.
 * virtualToReal and realToVirtual conversions invert each other.
 */
package com.tallarix.swingbean.ui;

import static com.tallarix.swingbean.ui.AbsoluteLayoutManager.AbsoluteConstraints.PREFERRED;
import static com.tallarix.swingbean.ui.AbsoluteLayoutManager.AbsoluteConstraints.UNSET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.tallarix.swingbean.ui.AbsoluteLayoutManager.AbsoluteConstraints;

class AbsoluteLayoutManagerTest {

	private static AbsoluteConstraints ac(int left, int top, int right, int bottom, int width, int height) {
		// The constructor takes left, top, width and height; right and bottom are public fields
		// set afterwards.
		AbsoluteConstraints c = new AbsoluteConstraints(left, top, width, height);
		c.right = right;
		c.bottom = bottom;
		return c;
	}

	private static JLabel child(AbsolutePanel panel, AbsoluteConstraints c) {
		JLabel label = new JLabel();
		// A fixed preferred size of 33x44 makes preferred-size fallbacks visible in the expected
		// bounds.
		label.setPreferredSize(new Dimension(33, 44));
		panel.add(label, c);
		return label;
	}

	@Test
	void lockedProportionsScaleUniformlyAndSitByTheAnchor() {
		AbsolutePanel panel = new AbsolutePanel();
		AbsoluteLayoutManager lm = panel.getAbsoluteLayout();
		// On a 400x200 panel the scale is min(400/100, 200/100) = 2, giving a 200x200 area. Anchor
		// 1 centres it horizontally at x = (400 - 200) / 2 = 100, with y = 0.
		lm.lockProportions(100, 100, true);
		lm.setAnchor(1);
		JLabel grid = child(panel, new AbsoluteConstraints(0, 0, 100, 100));
		JLabel right = child(panel, ac(UNSET, UNSET, 10, 0, 20, UNSET));
		panel.setSize(400, 200);
		panel.doLayout();
		// Scale 2, north: centred horizontally at the top; right is measured from the virtual area.
		assertEquals(new Rectangle(100, 0, 200, 200), grid.getBounds());
		// The right edge is virtual 100 - 10 = 90 with width 20, so left = 70 and real x = 100 +
		// 70*2 = 240, width 40. The unset height takes the unscaled preferred 44, and bottom 0
		// gives y = 200 - 44 = 156.
		assertEquals(new Rectangle(240, 156, 40, 44), right.getBounds());
		// (10,10,20,30) scales by 2 and shifts by the 100 offset to (120,20,40,60).
		assertEquals(new Rectangle(120, 20, 40, 60), lm.virtualToRealBounds(new Rectangle(10, 10, 20, 30)));
		assertEquals(new Dimension(100, 100), lm.getVirtualContainerSize());
		lm.setAnchor(3);
		// Anchor 3 pushes the area to the right edge, x = 400 - 200 = 200.
		assertEquals(new Rectangle(200, 0, 200, 200), lm.virtualToRealBounds(new Rectangle(0, 0, 100, 100)));
		panel.setSize(200, 400);
		lm.setAnchor(0);
		// At 200x400 the scale is still 2, leaving 200 px of vertical slack. Anchor 0 centres the
		// area at y = 100, and anchor 5 puts it at the bottom, y = 200.
		assertEquals(new Rectangle(0, 100, 200, 200), lm.virtualToRealBounds(new Rectangle(0, 0, 100, 100)));
		lm.setAnchor(5);
		assertEquals(new Rectangle(0, 200, 200, 200), lm.virtualToRealBounds(new Rectangle(0, 0, 100, 100)));
		lm.lockProportions(0, 0, false);
		// Once unlocked, the mapping is the identity.
		assertEquals(new Rectangle(7, 8, 9, 10), lm.virtualToRealBounds(new Rectangle(7, 8, 9, 10)));
	}

	@Test
	void realToVirtualInvertsVirtualToReal() {
		AbsolutePanel panel = new AbsolutePanel();
		AbsoluteLayoutManager lm = panel.getAbsoluteLayout();
		panel.setSize(500, 300);
		// Scale is min(500/200, 300/100) = 2.5, so the area is 500x250 with 50 px of vertical
		// slack.
		lm.lockProportions(200, 100, true);
		lm.setAnchor(4);
		for (Rectangle v : new Rectangle[] {new Rectangle(0, 0, 200, 100), new Rectangle(13, 27, 50, 8)}) {
			Rectangle real = lm.virtualToRealBounds(v);
			assertEquals(v, lm.realToVirtualBounds(real));
			assertEquals(v.getLocation(), lm.realToVirtualLocation(real.getLocation()));
			assertEquals(v.getSize(), lm.realToVirtualSize(real.getSize()));
		}
		// Real (0,50) maps to the virtual origin, so anchor 4 starts the area after the full 50 px
		// slack.
		assertEquals(new Point(0, 0), lm.realToVirtualLocation(new Point(0, 50)));
	}

	@Test
	void eachAxisFollowsWhichEdgesAreSet() {
		AbsolutePanel panel = new AbsolutePanel();
		AbsoluteConstraints leftWidth = ac(10, 20, UNSET, UNSET, 50, 30);
		JLabel a = child(panel, leftWidth);
		JLabel b = child(panel, ac(UNSET, UNSET, 10, 20, 50, 30));
		JLabel c = child(panel, ac(10, 5, 20, 5, 999, UNSET));
		JLabel d = child(panel, ac(UNSET, PREFERRED, UNSET, UNSET, PREFERRED, UNSET));
		panel.setSize(300, 200);
		panel.doLayout();
		assertEquals(new Rectangle(10, 20, 50, 30), a.getBounds());
		// With right and bottom set: x = 300 - 10 - 50 = 240 and y = 200 - 20 - 30 = 150.
		assertEquals(new Rectangle(240, 150, 50, 30), b.getBounds());
		// With both edges set on each axis, the size is derived and the width of 999 is ignored:
		// 300 - 10 - 20 = 270 wide and 200 - 5 - 5 = 190 high.
		assertEquals(new Rectangle(10, 5, 270, 190), c.getBounds());
		// d lands at the origin with its preferred 33x44 size.
		assertEquals(new Rectangle(0, 0, 33, 44), d.getBounds());
		// Live constraints survive removal and re-adding; the child added last is frontmost.
		AbsoluteLayoutManager lm = panel.getAbsoluteLayout();
		// getConstraints returns the very object passed to add, and null for a component that was
		// never added.
		assertSame(leftWidth, lm.getConstraints(a));
		assertNull(lm.getConstraints(new JLabel()));
		AbsoluteConstraints bc = lm.getConstraints(b);
		panel.removeAll();
		panel.add(b, bc);
		panel.add(a, leftWidth);
		panel.doLayout();
		assertSame(leftWidth, lm.getConstraints(a));
		// a was added last, so it has z-order 0 and is frontmost.
		assertEquals(0, panel.getComponentZOrder(a));
		assertEquals(new Rectangle(10, 20, 50, 30), a.getBounds());
	}
}
