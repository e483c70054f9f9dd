/*
 * Exercises the grid editor end to end on the event dispatch thread. open() writes the XML to a
 * temp file and swaps in a ToolbarFactory that captures the floating toolbar. It then builds the
 * GridPanel in a JFrame under a host toolbar and installs the glass while a timer answers any lock
 * dialog. The helpers turn component points into glass coordinates and feed synthetic mouse and
 * key events straight to the glass. Each test then checks the DOM document, selection, modes,
 * cursors, dirty state and undo; open() fills the fields every helper reads, so it must run first
 * and close() after.
 */
package com.tallarix.common.graphnav.ui;

import static com.tallarix.common.graphnav.ui.SwingTestSupport.box;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.button;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.find;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.flush;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.swingbean.SelectionButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The editing jobs as the example host joins the parts: a GridPanel(File) in a JFrame whose root
 * pane gets GridGlass.installGlass, driven by the toolbar's buttons and events sent to the glass.
 */
class GridGlassEditingTest {
	/**
	 * Tests reach elements by tag and document order: button 0 is Go and button 1 is B, label 0 is
	 * title and label 1 is Wide, abs 0 is the root canvas and abs 1 is the tab's T1; Go sits at
	 * 20,80 with size 120x40 on a 20 px grid.
	 */
	static final String PANEL = "<abs virtualwidth='800' virtualheight='600' gridsize='20'>"
			+ "<label id='title' name='Studio A' left='20' top='20' width='300' height='40'/>"
			+ "<button id='go' name='Go' buttontype='toggle' left='20' top='80' width='120' height='40'/>"
			+ "<lines percent='true' left='600' top='80' width='160' height='100'><point x='0' y='0'/><point x='100' y='100'/></lines>"
			+ "<table left='20' top='200' right='420' bottom='20'><tr><dropspot weightx='1.0' weighty='1.0' fill='both'/>"
			+ "<button name='B' weightx='1.0' weighty='1.0' fill='both' insets='2,2,2,2'/></tr>"
			+ "<tr><label name='Wide' colspan='2' weightx='1.0' fill='horizontal'/></tr></table>"
			+ "<tab left='420' top='200' right='20' bottom='20'><abs name='T1'/></tab></abs>";

	/**
	 * A fresh directory per test, holding the p.grid file the panel loads.
	 */
	@TempDir
	Path dir;
	JFrame frame;
	GridPanel panel;
	GridGlass glass;
	FloatingDialogToolbar toolbar;
	/**
	 * Titles of the dialogs answered while the glass was installed, e.g. a single "Edit Locked"
	 * when the panel carries an edit lock.
	 */
	List<String> asked;

	@AfterEach
	void close() throws Exception {
		// The glass comes off before the frame is disposed; close() is also called mid-test, after
		// which open() builds a new frame for this method to close later.
		SwingUtilities.invokeAndWait(() -> {
			GridGlass.uninstallGlass(frame.getRootPane());
			frame.dispose();
		});
		// setFactory is a static call, so the capturing factory from open() is replaced before
		// another test runs.
		ToolbarFactory.setFactory(new ToolbarFactory());
	}

	/** Opens the panel as the example host does, answering an edit lock with password; false if installGlass refused. */
	boolean open(String xml, String password) throws Exception {
		File file = write(dir, "p.grid", xml);
		// The subclass keeps the default toolbar but stores it in the toolbar field so tool() can
		// search its buttons; the cast requires the default factory to build a
		// FloatingDialogToolbar.
		ToolbarFactory.setFactory(new ToolbarFactory() {
			public IGlassToolbar createToolbar(GridGlass g) {
				return toolbar = (FloatingDialogToolbar)super.createToolbar(g);
			}
		});
		// A one-element array lets the lambda hand installGlass's result back to this method.
		boolean[] installed = new boolean[1];
		// Everything here runs on the EDT inside answering; the GridPanel constructor's checked
		// exceptions are wrapped because a Runnable cannot throw them.
		asked = answering(() -> {
			try {
				panel = new GridPanel(file);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			frame = new JFrame();
			// The host's own toolbar sits above the panel, so the root pane and the glass cover
			// more than the panel.
			JToolBar bar = new JToolBar();
			bar.add(new javax.swing.JButton("save"));
			frame.getContentPane().add(bar, BorderLayout.NORTH);
			frame.getContentPane().add(panel, BorderLayout.CENTER);
			frame.pack();
			frame.setVisible(true);
			// installGlass may open an "Edit Locked" dialog, which the timer answers with the
			// password and OK; a refused password makes it return false and leaves getGridGlass
			// null.
			installed[0] = GridGlass.installGlass(frame.getRootPane());
			glass = GridGlass.getGridGlass(frame.getRootPane());
		}, password, "OK");
		flush(1);
		return installed[0];
	}

	/** Runs r on the EDT while a timer answers each titled dialog that opens (password, then button); returns their titles. */
	static List<String> answering(Runnable r, String password, String button) throws Exception {
		// Only windows with a non-empty title are answered; a password field, if the dialog has
		// one, is filled before the named button is clicked.
		return SwingTestSupport.answering(r, t -> !t.isEmpty(), w -> {
			JPasswordField field = find(w, JPasswordField.class, c -> true);
			if (field != null) {
				field.setText(password);
			}
			button(w, button).doClick();
		});
	}

	AbstractButton tool(String tip) {
		// Toolbar buttons are told apart by tooltip text; the result is null when none matches.
		return find(toolbar.getButtonPanel(), AbstractButton.class, b -> tip.equals(b.getToolTipText()));
	}

	/**
	 * Maps the index-th element of a tag to the component whose "XMLElement" client property is
	 * that same element object; excluding the panel makes view("abs", 0) the root canvas rather
	 * than the GridPanel.
	 */
	Component view(String tag, int index) {
		Element e = (Element)panel.getDocument().getElementsByTagName(tag).item(index);
		return find(panel, JComponent.class, c -> c != panel && c.getClientProperty("XMLElement") == e);
	}

	Element child(String tag, int index) {
		return (Element)panel.getDocument().getElementsByTagName(tag).item(index);
	}

	/**
	 * Events go to the glass, so every point is first moved from the component's coordinates into
	 * the glass's.
	 */
	Point at(Component c, int x, int y) {
		return SwingUtilities.convertPoint(c, x, y, glass);
	}

	void mouse(int id, Point p, int mods, int button) {
		// The popup-trigger flag is set only for BUTTON3, so a right press asks for the context
		// menu; no screen coordinates are given.
		glass.dispatchEvent(new MouseEvent(glass, id, System.currentTimeMillis(), mods, p.x, p.y, 1, button == MouseEvent.BUTTON3, button));
	}

	void click(Point p, int mods) {
		mouse(MouseEvent.MOUSE_PRESSED, p, mods, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_RELEASED, p, mods, MouseEvent.BUTTON1);
	}

	void drag(Point from, Point to) {
		// A move comes first so the glass sees the hover before the press, and a 2 px drag near
		// the press point comes before the jump, so the drag starts close to where the press was.
		mouse(MouseEvent.MOUSE_MOVED, from, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, from, 0, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, new Point(from.x + 2, from.y + 2), MouseEvent.BUTTON1_DOWN_MASK, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, to, MouseEvent.BUTTON1_DOWN_MASK, 0);
		mouse(MouseEvent.MOUSE_RELEASED, to, 0, MouseEvent.BUTTON1);
	}

	void key(int code, int mods) {
		// keyPressed is called directly, so the glass needs no keyboard focus.
		glass.keyPressed(new KeyEvent(glass, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED));
	}

	Element last() {
		// Steps back over text and other non-element nodes from the root's last child; it expects
		// the root to have at least one element child.
		Node n = panel.getDocument().getDocumentElement().getLastChild();
		while (!(n instanceof Element)) {
			n = n.getPreviousSibling();
		}
		return (Element)n;
	}

	/** Right-clicks c in mode 2 and clicks the popup item named text, answering any dialog with OK. */
	void menu(Component c, String text) throws Exception {
		// Popups left open by an earlier call are hidden first, so the search below cannot hit an
		// item of an old menu.
		for (Window w : Window.getWindows()) {
			for (Component p; (p = find(w, javax.swing.JPopupMenu.class, k -> k.isVisible())) != null;) {
				p.setVisible(false);
			}
		}
		SwingUtilities.invokeAndWait(() -> mouse(MouseEvent.MOUSE_PRESSED, at(c, 5, 5), MouseEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3));
		// The popup may live inside the frame or in a window of its own, so the frame is searched
		// first and then each showing window until the item is found.
		JMenuItem item = find(frame, JMenuItem.class, k -> text.equals(k.getText()));
		for (Window w : Window.getWindows()) {
			item = item != null || !w.isShowing() ? item : find(w, JMenuItem.class, k -> text.equals(k.getText()));
		}
		JMenuItem found = item;
		assertNotNull(found, text);
		// Some items open a dialog, which is answered with OK.
		answering(found::doClick, null, "OK");
		flush(1);
	}

	@Test
	void entersAndLeavesEditModeAndAsksForTheEditLock() throws Exception {
		assertTrue(open(PANEL, null));
		// The glass lies on the palette layer, spans the whole root pane, and takes its 20 px grid
		// from the root's gridsize attribute.
		assertEquals(JLayeredPane.PALETTE_LAYER.intValue(), frame.getLayeredPane().getLayer(glass));
		assertEquals(frame.getRootPane().getSize(), glass.getSize());
		assertEquals(50, glass.getOverlayColor().getAlpha());
		assertEquals(20, glass.getGridSize());
		assertSame(glass, panel.getClientProperty(GridPanel.PROP_GRID_GLASS));
		assertTrue(panel.isEditMode());
		JDialog bar = toolbar.getDialog();
		assertTrue(bar.isShowing());
		assertNotNull(find(bar, JLabel.class, c -> "Edit Mode".equals(c.getText())));
		assertFalse(bar.isAutoRequestFocus(), "raising the toolbar must leave the keys with the glass");

		// Uninstalling must undo everything installGlass set: the glass lookup, the toolbar
		// dialog, the panel property and edit mode.
		SwingUtilities.invokeAndWait(() -> GridGlass.uninstallGlass(frame.getRootPane()));
		assertNull(GridGlass.getGridGlass(frame.getRootPane()));
		assertTrue(glass.isClosed());
		assertFalse(bar.isShowing());
		assertNull(panel.getClientProperty(GridPanel.PROP_GRID_GLASS));
		assertFalse(panel.isEditMode());
		// the host hides, then disposes, its window while the glass is in it
		SwingUtilities.invokeAndWait(() -> GridGlass.installGlass(frame.getRootPane()));
		JDialog hidden = toolbar.getDialog();
		SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
		flush(2);
		assertNull(GridGlass.getGridGlass(frame.getRootPane()));
		assertFalse(hidden.isShowing());
		JDialog[] disposed = new JDialog[1];
		// Disposing the frame right after a reinstall, in the same EDT task, must also take the
		// glass and toolbar away.
		SwingUtilities.invokeAndWait(() -> {
			frame.setVisible(true);
			GridGlass.installGlass(frame.getRootPane());
			disposed[0] = toolbar.getDialog();
			frame.dispose();
		});
		flush(2);
		assertNull(GridGlass.getGridGlass(frame.getRootPane()));
		assertFalse(disposed[0].isShowing());
		assertFalse(frame.isDisplayable());
		// Uninstalls, disposes and resets the factory early so open() can start over on a new
		// frame with an edit lock.
		close();

		// editlock='pw' on the root makes installGlass ask once; the answer "wrong" is refused and
		// no glass is installed.
		assertFalse(open(PANEL.replace("<abs ", "<abs editlock='pw' "), "wrong"));
		assertEquals(List.of("Edit Locked"), asked);
		assertNull(GridGlass.getGridGlass(frame.getRootPane()));
		boolean[] ok = new boolean[1];
		// A second install on the same frame asks again, and the right password lets it through.
		assertEquals(List.of("Edit Locked"), answering(() -> ok[0] = GridGlass.installGlass(frame.getRootPane()), "pw", "OK"));
		assertTrue(ok[0]);
		assertNotNull(GridGlass.getGridGlass(frame.getRootPane()));
	}

	@Test
	void toolbarModesMoveTheCursorAndPassClicksThrough() throws Exception {
		open(PANEL, null);
		JToggleButton go = (JToggleButton)view("button", 0);
		Point edge = at(go, go.getWidth() - 3, 20), inside = at(go, 60, 20);
		// Each row is tooltip, expected requested mode, hover point and expected cursor; edge is 3
		// px inside Go's right border, so resize mode shows E_RESIZE there but MOVE at the inside
		// point.
		Object[][] steps = {{"Move Components", 4, inside, Cursor.MOVE_CURSOR}, {"Resize Components", 3, edge, Cursor.E_RESIZE_CURSOR},
			{"Resize Components", 3, inside, Cursor.MOVE_CURSOR}, {"Select/Drag Components", 2, inside, Cursor.HAND_CURSOR}};
		for (Object[] step : steps) {
			SwingUtilities.invokeAndWait(() -> {
				tool((String)step[0]).doClick();
				mouse(MouseEvent.MOUSE_MOVED, (Point)step[2], 0, 0);
			});
			assertEquals(step[1], glass.getRequestedMode());
			assertTrue(tool((String)step[0]).isSelected());
			assertEquals(step[3], glass.getCursor().getType(), (String)step[0]);
		}
		SwingUtilities.invokeAndWait(() -> {
			// Insert mode is 1 and deselects the other modes; canvas point 500,150 is clear of
			// every child in PANEL and gives the default cursor, while glass point 5,5, over the
			// host's toolbar, gives a custom one.
			tool("Insert label").doClick();
			mouse(MouseEvent.MOUSE_MOVED, at(view("abs", 0), 500, 150), 0, 0);
		});
		assertEquals(1, glass.getRequestedMode());
		assertFalse(tool("Select/Drag Components").isSelected());
		assertEquals(Cursor.DEFAULT_CURSOR, glass.getCursor().getType());
		SwingUtilities.invokeAndWait(() -> mouse(MouseEvent.MOUSE_MOVED, new Point(5, 5), 0, 0));
		assertEquals(Cursor.CUSTOM_CURSOR, glass.getCursor().getType());

		SwingUtilities.invokeAndWait(() -> {
			// Mode 0 passes the click to Go, a toggle button, which turns selected.
			tool("Click on components").doClick();
			click(inside, 0);
		});
		assertEquals(0, glass.getRequestedMode());
		assertTrue(go.isSelected(), "pointer mode lets the click through");
		SwingUtilities.invokeAndWait(() -> {
			// The Ctrl click toggles Go back even in select mode and selects nothing.
			tool("Select/Drag Components").doClick();
			click(inside, KeyEvent.CTRL_DOWN_MASK);
		});
		assertFalse(go.isSelected(), "Ctrl lets the click through in any mode");
		assertEquals(0, glass.getSelection().length);
	}

	@Test
	void selectsNavigatesAndSetsTheToolbarTarget() throws Exception {
		open(PANEL, null);
		// spot and b are the two cells of the table's first row.
		Component spot = view("dropspot", 0), b = view("button", 1), table = view("table", 0);
		SwingUtilities.invokeAndWait(() -> click(at(spot, 10, 10), 0));
		assertSame(spot, glass.getSelection()[0]);
		// Right goes to the next cell, Up to the table and Down back to its first cell; Left from
		// that first cell reaches Wide, the label of the second row.
		SwingUtilities.invokeAndWait(() -> key(KeyEvent.VK_RIGHT, 0));
		assertSame(b, glass.getSelection()[0]);
		SwingUtilities.invokeAndWait(() -> key(KeyEvent.VK_UP, 0));
		assertSame(table, glass.getSelection()[0]);
		SwingUtilities.invokeAndWait(() -> key(KeyEvent.VK_DOWN, 0));
		assertSame(spot, glass.getSelection()[0]);
		SwingUtilities.invokeAndWait(() -> key(KeyEvent.VK_LEFT, 0));
		assertSame(view("label", 1), glass.getSelection()[0]);
		// Enter on Wide makes the containing table's "dropHelper" the toolbar's insert target.
		SwingUtilities.invokeAndWait(() -> key(KeyEvent.VK_ENTER, 0));
		assertSame(((JComponent)table).getClientProperty("dropHelper"), toolbar.getActiveTarget());
	}

	@Test
	void insertsEachStandardElementFromTheToolbar() throws Exception {
		open(PANEL, null);
		// The insert buttons share one parent row, holding plain buttons and category
		// SelectionButtons that are clicked open to reveal their own buttons.
		Container row = find(toolbar.getButtonPanel(), JComponent.class, c -> c.getClientProperty("InsertHandler") != null).getParent();
		List<String> tags = new ArrayList<>(), dialogs = new ArrayList<>();
		for (Component c : row.getComponents()) {
			List<AbstractButton> tools = new ArrayList<>();
			if (c instanceof SelectionButton) {
				SwingUtilities.invokeAndWait(((SelectionButton)c)::doClick);
				tools.addAll(((SelectionButton)c).getButtons());
			} else {
				tools.add((AbstractButton)c);
			}
			for (AbstractButton b : tools) {
				// Each insert tool sets requested mode 1 and hands its own "InsertHandler" to the
				// glass.
				SwingUtilities.invokeAndWait(b::doClick);
				assertEquals(1, glass.getRequestedMode());
				assertSame(b.getClientProperty("InsertHandler"), glass.getInsertHandler());
				if (c instanceof SelectionButton) {
					assertTrue(b.isShowing() && ((SelectionButton)c).isSelected() && b.isSelected(), "the category row stays open");
					assertSame(c, b.getClientProperty("CategoryButton"));
				}
				Component abs = view("abs", 0);
				// The drag on the canvas from 405,95 to 566,152 snaps to the 20 px grid, giving
				// corners 400,100 and 560,160, so the new element is "400,100,160,60".
				dialogs.addAll(answering(() -> drag(at(abs, 405, 95), at(abs, 566, 152)), null, "Ok"));
				tags.add(last().getTagName());
				assertEquals("400,100,160,60", box(last()));
				assertTrue(panel.isDirty());
				// Undo removes the insert, leaving the tab as the root's last element before the
				// next tool.
				SwingUtilities.invokeAndWait(() -> panel.runEditAction("undo"));
				assertEquals("tab", last().getTagName());
			}
		}
		assertEquals(List.of("tab", "split", "drawer", "wizard", "abs", "help", "table", "simplegrid", "flow", "borderlayout", "label", "button", "lines"), tags);
		// 11 of the 13 inserts ask "Insert into ABS Component", answered with "Ok"; the other two
		// open no titled dialog.
		assertEquals(11, dialogs.size());
		assertTrue(dialogs.stream().allMatch("Insert into ABS Component"::equals));
	}

	@Test
	void movesAndResizesCanvasChildrenOnTheGrid() throws Exception {
		open(PANEL, null);
		Element go = child("button", 0);
		SwingUtilities.invokeAndWait(() -> {
			tool("Move Components").doClick();
			Component c = view("button", 0);
			// Go starts at 20,80; the drag moves it by 53,27 to 73,107, which snaps to 80,100.
			drag(at(c, 10, 10), at(c, 63, 37));
		});
		assertEquals("80,100,120,40", box(go));
		assertTrue(panel.isDirty());
		assertEquals(new java.awt.Rectangle(80, 100, 120, 40), view("button", 0).getBounds());
		// In move mode an arrow key moves by one grid step, so left 80 becomes 100.
		SwingUtilities.invokeAndWait(() -> key(KeyEvent.VK_RIGHT, 0));
		assertEquals("100,100,120,40", box(go));
		SwingUtilities.invokeAndWait(() -> {
			tool("Resize Components").doClick();
			glass.addToSelection(view("button", 0));
			// In resize mode Down adds a grid step to the height (40 to 60), and Ctrl+Right moves
			// the left edge right, giving left 120 and width 100.
			key(KeyEvent.VK_DOWN, 0);
			key(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK);
		});
		assertEquals("120,100,100,60", box(go));
		SwingUtilities.invokeAndWait(() -> {
			Component c = view("button", 0);
			// x 97 is 3 px inside the 100 px button's right edge; dragging it 37 px puts that edge
			// at 257, which snaps to 260 for a width of 140.
			drag(at(c, 97, 30), at(c, 134, 30));
		});
		assertEquals("120,100,140,60", box(go));
		assertEquals(140, view("button", 0).getWidth());
		// A single undo takes back only the last drag.
		SwingUtilities.invokeAndWait(() -> panel.runEditAction("undo"));
		assertEquals("120,100,100,60", box(child("button", 0)));
	}

	@Test
	void deletesOrLeavesADropSpot() throws Exception {
		open(PANEL, null);
		SwingUtilities.invokeAndWait(() -> {
			click(at(view("button", 0), 10, 10), 0);
			// Backspace removes Go from the canvas outright, so button 0 is now B in the table.
			key(KeyEvent.VK_BACK_SPACE, 0);
		});
		assertEquals("B", child("button", 0).getAttribute("name"));
		assertTrue(panel.isDirty());
		SwingUtilities.invokeAndWait(() -> {
			click(at(view("button", 0), 10, 10), 0);
			// Shift+Delete on B in a table row leaves a dropspot in its cell that keeps B's
			// insets.
			key(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK);
		});
		Element spot = child("dropspot", 1);
		assertEquals("tr", spot.getParentNode().getNodeName());
		assertEquals("2,2,2,2", spot.getAttribute("insets"));
		assertNull(child("button", 0));
		// The two undos run in reverse: B comes back first, then Go.
		SwingUtilities.invokeAndWait(() -> panel.runEditAction("undo"));
		assertEquals("B", child("button", 0).getAttribute("name"));
		SwingUtilities.invokeAndWait(() -> panel.runEditAction("undo"));
		assertEquals("Go", child("button", 0).getAttribute("name"));
	}

	@Test
	void rightClickMenusOfCanvasTableAndTab() throws Exception {
		open(PANEL, null);
		assertFalse(panel.isDirty());
		// Snapping must remove the root's gridsize attribute and mark the panel dirty.
		menu(view("abs", 0), "Snap to grid");
		assertFalse(panel.getDocument().getDocumentElement().hasAttribute("gridsize"));
		assertTrue(panel.isDirty(), "snapping is a change like any other");
		// Each item acts on the element under the right-click: Wide's table gains a third row,
		// then Wide gets padding.
		menu(view("label", 1), "Add Row(s)");
		assertEquals(3, panel.getDocument().getElementsByTagName("tr").getLength());
		menu(view("label", 1), "Add padding to all elements");
		assertEquals("2,2,2,2", child("label", 1).getAttribute("insets"));
		// Add tab on T1 adds a second abs to the tab, named "Tab 2", which is abs 2 in document
		// order.
		menu(view("abs", 1), "Add tab");
		assertEquals("Tab 2", child("abs", 2).getAttribute("name"));
		// Bring to front makes the title label the root's last element.
		menu(view("label", 0), "Bring to front");
		assertEquals("title", last().getAttribute("id"));
		menu(view("lines", 0), "Delete");
		assertNull(child("lines", 0));
		SwingUtilities.invokeAndWait(() -> panel.runEditAction("undo"));
		assertNotNull(child("lines", 0));
	}
}
