/*
 * Drives LineSegments with synthetic mouse and key events and records every PROP_POINTS change. In
 * percent mode, point coordinates are percentages of the component's 200x100 size, so each pixel
 * position is converted before it is stored.
 */
package com.tallarix.swingbean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LineSegmentsTest {

	private static void mouse(LineSegments l, int id, int x, int y, int clicks) {
		// Dispatching through the component runs its own registered mouse listeners, as a real
		// click would.
		l.dispatchEvent(new MouseEvent(l, id, 0, 0, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	@Test
	void userEditsFireNewArraysInPercent() {
		LineSegments l = new LineSegments();
		l.setSize(200, 100);
		l.setPercent(true);
		l.setPoints(new Point[] {new Point(0, 0), new Point(100, 100)});
		List<Point[]> fired = new ArrayList<>();
		l.addPropertyChangeListener(LineSegments.PROP_POINTS, e -> fired.add((Point[]) e.getNewValue()));
		mouse(l, MouseEvent.MOUSE_CLICKED, 100, 50, 2);
		// A double-click on a component that is not editable changes nothing and fires no event.
		assertEquals(0, fired.size(), "not editable");
		l.setEditable(true);

		// Pixel (100,40) on 200x100 is (50%,40%), and it is inserted between the two endpoints.
		mouse(l, MouseEvent.MOUSE_CLICKED, 100, 40, 2);
		assertArrayEquals(new Point[] {new Point(0, 0), new Point(50, 40), new Point(100, 100)}, fired.get(0));
		// A press at (101,41), next to the new point at pixel (100,40), grabs that point. Dragging
		// it to (150,25) moves it to (75%,25%).
		mouse(l, MouseEvent.MOUSE_PRESSED, 101, 41, 1);
		mouse(l, MouseEvent.MOUSE_DRAGGED, 150, 25, 0);
		mouse(l, MouseEvent.MOUSE_RELEASED, 150, 25, 1);
		assertArrayEquals(new Point[] {new Point(0, 0), new Point(75, 25), new Point(100, 100)}, fired.get(1));
		// Each edit fires a fresh array rather than mutating the one fired before.
		assertNotSame(fired.get(0), fired.get(1));
		KeyEvent delete = new KeyEvent(l, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
		// The key listeners are called directly, so keyboard focus is not needed. Delete removes
		// the middle point, and getPoints then matches the last fired array.
		for (KeyListener k : l.getKeyListeners()) {
			k.keyPressed(delete);
		}
		assertArrayEquals(new Point[] {new Point(0, 0), new Point(100, 100)}, fired.get(2));
		assertArrayEquals(fired.get(2), l.getPoints());
	}
}
