package com.tallarix.swingbean;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Draws line segments through a list of points in the foreground colour, with optional arrow heads,
 * and either straight (diagonals) or as horizontal-then-vertical elbows. Points are pixels, or
 * percent of the size when percent is on. While editable, a double-click inserts a point, a click
 * selects one, Delete removes it and dragging moves it; each change fires {@link #PROP_POINTS} with
 * a new array.
 */
public class LineSegments extends JComponent {

	public static final String PROP_POINTS = "points";
	private final List<Point> points = new ArrayList<>();
	private final Editor editor = new Editor();
	private boolean percent, startArrow, endArrow, diagonals, editable;
	private int thickness = 1, selected = -1;

	public void setPoints(Point[] pts) {
		points.clear();
		if (pts != null) {
			for (Point p : pts) {
				points.add(new Point(p));
			}
		}
		selected = -1;
		repaint();
	}

	/** Returns a new array of copies of the points, in this element's units. */
	public Point[] getPoints() {
		Point[] result = new Point[points.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Point(points.get(i));
		}
		return result;
	}

	public void setPercent(boolean percent) {
		this.percent = percent;
		repaint();
	}

	public void setThickness(int thickness) {
		this.thickness = thickness;
		repaint();
	}

	public void setStartArrow(boolean startArrow) {
		this.startArrow = startArrow;
		repaint();
	}

	public void setEndArrow(boolean endArrow) {
		this.endArrow = endArrow;
		repaint();
	}

	public void setDiagonals(boolean diagonals) {
		this.diagonals = diagonals;
		repaint();
	}

	/** Listens to the mouse and keys only while editable, so it does not block clicks otherwise. */
	public void setEditable(boolean editable) {
		if (editable != this.editable) {
			this.editable = editable;
			if (editable) {
				addMouseListener(editor);
				addMouseMotionListener(editor);
				addKeyListener(editor);
			} else {
				removeMouseListener(editor);
				removeMouseMotionListener(editor);
				removeKeyListener(editor);
				selected = -1;
			}
			setFocusable(editable);
			repaint();
		}
	}

	private Point toPixels(Point p) {
		return percent ? new Point(p.x * getWidth() / 100, p.y * getHeight() / 100) : new Point(p);
	}

	private Point toUnits(int x, int y) {
		x = Math.max(0, Math.min(x, getWidth()));
		y = Math.max(0, Math.min(y, getHeight()));
		return percent ? new Point(Math.round(x * 100f / Math.max(1, getWidth())), Math.round(y * 100f / Math.max(1, getHeight())))
				: new Point(x, y);
	}

	/** The drawn path in pixels: the points, with an elbow between two when diagonals are off. */
	private List<Point> path() {
		List<Point> path = new ArrayList<>();
		for (Point p : points) {
			Point q = toPixels(p);
			if (!diagonals && !path.isEmpty()) {
				path.add(new Point(q.x, path.get(path.size() - 1).y));
			}
			path.add(q);
		}
		return path;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getForeground());
		g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		List<Point> path = path();
		for (int i = 1; i < path.size(); i++) {
			Point a = path.get(i - 1), b = path.get(i);
			g2.drawLine(a.x, a.y, b.x, b.y);
		}
		if (startArrow) {
			arrow(g2, path, 0, 1);
		}
		if (endArrow) {
			arrow(g2, path, path.size() - 1, -1);
		}
		if (editable) {
			g2.setStroke(new BasicStroke(1));
			for (int i = 0; i < points.size(); i++) {
				Point p = toPixels(points.get(i));
				if (i == selected) {
					g2.fillRect(p.x - 4, p.y - 4, 9, 9);
				} else {
					g2.drawRect(p.x - 4, p.y - 4, 8, 8);
				}
			}
		}
		g2.dispose();
	}

	/** Fills an arrow head at path[tip], pointing away from the first distinct point in direction step. */
	private void arrow(Graphics2D g, List<Point> path, int tip, int step) {
		if (path.size() < 2) {
			return;
		}
		Point t = path.get(tip), from = t;
		for (int i = tip + step; i >= 0 && i < path.size() && from.equals(t); i += step) {
			from = path.get(i);
		}
		double angle = Math.atan2(t.y - from.y, t.x - from.x), len = 4 + 3 * thickness, half = 2 + 1.5 * thickness;
		double bx = t.x - len * Math.cos(angle), by = t.y - len * Math.sin(angle);
		double nx = -Math.sin(angle) * half, ny = Math.cos(angle) * half;
		g.fillPolygon(new Polygon(new int[] {t.x, (int) Math.round(bx + nx), (int) Math.round(bx - nx)},
				new int[] {t.y, (int) Math.round(by + ny), (int) Math.round(by - ny)}, 3));
	}

	private void firePoints(Point[] old) {
		repaint();
		firePropertyChange(PROP_POINTS, old, getPoints());
	}

	/** Mouse and key handling while editable. */
	private class Editor extends MouseAdapter implements KeyListener {
		private Point[] beforeDrag;

		@Override
		public void mousePressed(MouseEvent e) {
			requestFocusInWindow();
			selected = -1;
			for (int i = 0; i < points.size(); i++) {
				if (toPixels(points.get(i)).distance(e.getPoint()) <= Math.max(6, thickness)) {
					selected = i;
				}
			}
			beforeDrag = null;
			repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (selected >= 0) {
				if (beforeDrag == null) {
					beforeDrag = getPoints();
				}
				points.set(selected, toUnits(e.getX(), e.getY()));
				repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (beforeDrag != null) {
				firePoints(beforeDrag);
				beforeDrag = null;
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() != 2 || selected >= 0) {
				return;
			}
			Point[] old = getPoints();
			int index = points.size();
			double best = Double.MAX_VALUE;
			for (int i = 1; i < points.size(); i++) {
				Point a = toPixels(points.get(i - 1)), b = toPixels(points.get(i)), elbow = diagonals ? b : new Point(b.x, a.y);
				double d = Math.min(Line2D.ptSegDist(a.x, a.y, elbow.x, elbow.y, e.getX(), e.getY()),
						Line2D.ptSegDist(elbow.x, elbow.y, b.x, b.y, e.getX(), e.getY()));
				if (d < best) {
					best = d;
					index = i;
				}
			}
			points.add(index, toUnits(e.getX(), e.getY()));
			selected = index;
			firePoints(old);
		}

		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_DELETE && selected >= 0) {
				Point[] old = getPoints();
				points.remove(selected);
				selected = -1;
				firePoints(old);
			}
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}
	}
}
