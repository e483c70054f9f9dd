/*
 * Checks drag, drop, source view, line points, clipboard and the mouse wheel across one or two
 * real editor windows. Each Host, built on the EDT through edt(), writes its XML to a temp file
 * named after its place in hosts, opens it in a GridPanel inside a JFrame and installs the glass.
 * Every Host adds itself to hosts, so close() can uninstall each glass and then dispose every
 * window. Mouse events carry both glass and screen points and go to the glass, and results are
 * read from each panel's DOM document, dirty flag and undo stack.
 */
package com.tallarix.common.graphnav.ui;

import static com.tallarix.common.graphnav.ui.SwingTestSupport.button;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.edt;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.find;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.flush;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.window;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.lnf.UISetup;
import com.tallarix.swingbean.LineSegments;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Dragging, dropping, viewing source, line points, cut/copy/paste/undo and the wheel, as the example
 * host joins the parts: each panel is a GridPanel(File) in a JFrame whose root pane gets
 * GridGlass.installGlass; events go to the glass as the toolkit would send them.
 */
class GridGlassTransferTest {
	static final String A = "<abs virtualwidth='400' virtualheight='300'><meta><lookup id='hosts'><entry key='cam1.host'>127.0.0.1</entry></lookup></meta>"
			+ "<label id='title' name=\"%const['hosts']['cam1.host']%\" left='10' top='10' width='150' height='20'/>"
			+ "<button id='go' name='Go' left='10' top='50' width='60' height='20'/>"
			+ "<lines percent='true' left='200' top='50' width='100' height='100'><point x='0' y='0'/><point x='100' y='100'/></lines></abs>";
	/**
	 * A second canvas with one label, used as drop and paste target.
	 */
	static final String B = "<abs virtualwidth='400' virtualheight='300'><label id='b' name='B' left='300' top='250' width='50' height='20'/></abs>";

	@TempDir
	Path dir;
	/**
	 * Filled by the Host constructor and walked by close().
	 */
	final List<Host> hosts = new ArrayList<>();

	/** One panel as the example opens it. */
	class Host {
		final JFrame frame = new JFrame();
		final GridPanel panel;
		final GridGlass glass;

		Host(String xml, int x) throws Exception {
			// The name comes from hosts.size(), so the first host's file is 0.grid, which the
			// drag-copy test expects at the end of the copy's baseurl.
			File file = write(dir, hosts.size() + ".grid", xml);
			UISetup.loadSwingUI();
			panel = new GridPanel(file);
			frame.getContentPane().add(panel);
			// The x offset keeps windows apart: with a at 0 and b at 450, both 400 px wide, a 50
			// px gap lies between them.
			frame.setBounds(x, 0, 400, 300);
			frame.setVisible(true);
			GridGlass.installGlass(frame.getRootPane());
			glass = GridGlass.getGridGlass(frame.getRootPane());
			hosts.add(this);
		}

		Element el(String tag, int i) {
			return (Element) panel.getDocument().getElementsByTagName(tag).item(i);
		}

		/** The component built for the element with this id. */
		JComponent comp(String id) {
			return find(panel, JComponent.class, c -> c.getClientProperty("XMLElement") instanceof Element
					&& id.equals(((Element) c.getClientProperty("XMLElement")).getAttribute("id")));
		}

		/** Sends a mouse event to the glass at c's point (x,y), with the screen point the toolkit would add. */
		void mouse(int id, Component c, int x, int y, int clicks, int mods) {
			// The screen point comes from getLocationOnScreen, so the glass must be showing when
			// this runs.
			Point p = SwingUtilities.convertPoint(c, x, y, glass), s = glass.getLocationOnScreen();
			glass.dispatchEvent(new MouseEvent(glass, id, System.currentTimeMillis(), mods, p.x, p.y, s.x + p.x, s.y + p.y, clicks, false,
					MouseEvent.BUTTON1));
		}

		/** Clicks c unless it is selected already, as a user would. */
		void select(Component c) {
			// A second click on an already selected component is not sent.
			if (!glass.isSelected(c)) {
				click(c, 1, 0);
			}
		}

		void click(Component c, int clicks, int mods) {
			// Only the press carries BUTTON1_DOWN_MASK; release and click come after the button is
			// up, as the toolkit reports them.
			mouse(MouseEvent.MOUSE_PRESSED, c, c.getWidth() / 2, c.getHeight() / 2, clicks, mods | InputEvent.BUTTON1_DOWN_MASK);
			mouse(MouseEvent.MOUSE_RELEASED, c, c.getWidth() / 2, c.getHeight() / 2, clicks, mods);
			mouse(MouseEvent.MOUSE_CLICKED, c, c.getWidth() / 2, c.getHeight() / 2, clicks, mods);
		}
	}

	@AfterEach
	void close() throws Exception {
		// Every glass comes off before any window is disposed; the sweep over Window.getWindows()
		// also disposes dialogs the tests opened.
		edt(() -> {
			for (Host h : hosts) {
				GridGlass.uninstallGlass(h.frame.getRootPane());
			}
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	@Test
	void dragCopiesAWidgetIntoAnotherPanelWindow() throws Exception {
		Host a = edt(() -> new Host(A, 0)), b = edt(() -> new Host(B, 450));
		flush(3);
		edt(() -> {
			JComponent go = a.comp("go");
			// Go lies near a's left edge; the drags step x by 60 from 10 to 550 in go's
			// coordinates, and the release at 600 falls past a's 400 px frame into b's, which
			// starts at screen x 450.
			a.mouse(MouseEvent.MOUSE_PRESSED, go, 5, 5, 1, InputEvent.BUTTON1_DOWN_MASK);
			for (int x = 10; x < 600; x += 60) {
				a.mouse(MouseEvent.MOUSE_DRAGGED, go, x, 5, 0, InputEvent.BUTTON1_DOWN_MASK);
			}
			a.mouse(MouseEvent.MOUSE_RELEASED, go, 600, 5, 1, 0);
			return null;
		});
		flush(3);
		Element copy = b.el("button", 0);
		assertEquals("Go", copy.getAttribute("name"));
		// The copy lands at b's root, only b turns dirty, and one undo in b removes it.
		assertEquals(b.panel.getDocument().getDocumentElement(), copy.getParentNode());
		assertTrue(copy.getAttribute("baseurl").endsWith("0.grid"), "the copy keeps its source as base URL");
		assertTrue(b.panel.isDirty());
		assertFalse(a.panel.isDirty());
		assertNotNull(a.el("button", 0), "a drag copies, the source keeps its widget");
		assertNotNull(b.comp("go"), "the copy is built in the target window");
		edt(() -> {
			b.panel.runEditAction("undo");
			return null;
		});
		assertNull(b.el("button", 0));
	}

	@Test
	void dragMovesAWidgetWithinItsPanel() throws Exception {
		Host a = edt(() -> new Host("<abs virtualwidth='400' virtualheight='300'><button id='go' name='Go' left='10' top='10' width='60' height='20'/>"
				+ "<table left='100' top='100' width='200' height='100'><tr><dropspot id='spot'/></tr></table></abs>", 0));
		flush(3);
		edt(() -> {
			JComponent go = a.comp("go"), spot = a.comp("spot");
			// The target is the dropspot's centre in go's coordinates, because mouse() converts
			// from the component it is given.
			Point to = SwingUtilities.convertPoint(spot, spot.getWidth() / 2, spot.getHeight() / 2, go);
			a.mouse(MouseEvent.MOUSE_PRESSED, go, 5, 5, 1, InputEvent.BUTTON1_DOWN_MASK);
			for (int i = 1; i <= 10; i++) {
				// Ten steps along the line from 5,5 to the target with integer division; step 10
				// lands exactly on the target.
				a.mouse(MouseEvent.MOUSE_DRAGGED, go, 5 + (to.x - 5) * i / 10, 5 + (to.y - 5) * i / 10, 0, InputEvent.BUTTON1_DOWN_MASK);
			}
			a.mouse(MouseEvent.MOUSE_RELEASED, go, to.x, to.y, 1, 0);
			return null;
		});
		flush(3);
		Element moved = a.el("button", 0);
		assertEquals("tr", moved.getParentNode().getNodeName(), "the button goes into the table's row");
		assertEquals(1, a.panel.getDocument().getElementsByTagName("button").getLength(), "a drag within a panel moves");
		assertTrue(a.panel.isDirty());
	}

	@Test
	void xmlTextDroppedOnTheGlassBecomesAStatusCombo() throws Exception {
		Host b = edt(() -> new Host(B, 0));
		String xml = "<?xml version=\"1.0\"?><treeElement FactoryID=\"com.tallarix.rice.dashboardsuite.advanced.tree.TreeFolderFactory\""
				+ " folderName=\"Cams\"><treeElement primaryIdentifier=\"9\" displayName=\"Cam 9\"/><treeElement folderName=\"Empty\"/></treeElement>";
		edt(() -> {
			Transferable t = new StringSelection(xml);
			// The subclass feeds the drop its own flavours and transferable plus an empty
			// acceptDrop, so no real drag session is needed; 20,20 is a glass point.
			b.glass.getDropTarget().drop(new DropTargetDropEvent(b.glass.getDropTarget().getDropTargetContext(), new Point(20, 20),
					DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
				@Override
				public DataFlavor[] getCurrentDataFlavors() {
					return t.getTransferDataFlavors();
				}

				@Override
				public Transferable getTransferable() {
					return t;
				}

				@Override
				public void acceptDrop(int action) {
				}
			});
			return null;
		});
		flush(3);
		// The tree becomes a statuscombo at b's root with grid "false": the folder keeps
		// folderName as name, and its entry maps primaryIdentifier to objectid and displayName to
		// name.
		Element combo = b.el("statuscombo", 0);
		assertEquals("false", combo.getAttribute("grid"));
		assertEquals(b.panel.getDocument().getDocumentElement(), combo.getParentNode());
		Element folder = (Element) combo.getFirstChild();
		assertEquals("true", folder.getAttribute("folder"));
		assertEquals("Cams", folder.getAttribute("name"));
		assertEquals(1, folder.getChildNodes().getLength(), "a folder without entries is left out");
		assertEquals("9", ((Element) folder.getFirstChild()).getAttribute("objectid"));
		assertEquals("Cam 9", ((Element) folder.getFirstChild()).getAttribute("name"));
		assertTrue(b.panel.isDirty());
	}

	@Test
	void shiftDoubleClickShowsTheSourceAndGoesUp() throws Exception {
		Host a = edt(() -> new Host(A, 0));
		// invokeLater leaves this thread free to wait in window() for the View Source dialog the
		// click opens.
		SwingUtilities.invokeLater(() -> a.click(a.comp("go"), 2, InputEvent.SHIFT_DOWN_MASK));
		JDialog d = (JDialog) window("View Source"::equals);
		JTextComponent text = edt(() -> find(d, JTextComponent.class, t -> true));
		assertTrue(edt(text::getText).startsWith("<button"));
		assertTrue(edt(text::getText).contains("id=\"go\""));
		edt(() -> {
			// Go Up replaces the button's source with its parent's, the root abs.
			button(d, "Go Up").doClick();
			return null;
		});
		assertTrue(edt(text::getText).startsWith("<abs"));
		assertFalse(edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().startsWith("Edit Component")) {
					return true;
				}
			}
			return false;
		}), "Shift+double-click opens no edit dialog");
		edt(() -> {
			d.dispose();
			return null;
		});
	}

	@Test
	void lineSegmentPointsFollowIntoTheXml() throws Exception {
		Host a = edt(() -> new Host(A, 0));
		LineSegments lines = edt(() -> find(a.panel, LineSegments.class, l -> true));
		edt(() -> {
			// Ctrl passes the double click through the glass: a point is added on the top segment.
			int mods = InputEvent.CTRL_DOWN_MASK;
			// The point is the middle of the top edge of the lines, which use percent coordinates,
			// so the new point between the two ends is stored with x 50.
			a.mouse(MouseEvent.MOUSE_PRESSED, lines, lines.getWidth() / 2, 0, 2, mods | InputEvent.BUTTON1_DOWN_MASK);
			a.mouse(MouseEvent.MOUSE_RELEASED, lines, lines.getWidth() / 2, 0, 2, mods);
			a.mouse(MouseEvent.MOUSE_CLICKED, lines, lines.getWidth() / 2, 0, 2, mods);
			return null;
		});
		flush(3);
		assertEquals(3, a.el("lines", 0).getElementsByTagName("point").getLength());
		assertEquals("50", a.el("point", 1).getAttribute("x"));
		assertTrue(a.panel.isDirty());
		edt(() -> {
			// A Ctrl drag of that point down a quarter of the height stores y 25.
			a.mouse(MouseEvent.MOUSE_PRESSED, lines, lines.getWidth() / 2, 0, 1, InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK);
			a.mouse(MouseEvent.MOUSE_DRAGGED, lines, lines.getWidth() / 2, lines.getHeight() / 4, 0, InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK);
			a.mouse(MouseEvent.MOUSE_RELEASED, lines, lines.getWidth() / 2, lines.getHeight() / 4, 1, InputEvent.CTRL_DOWN_MASK);
			return null;
		});
		assertEquals("25", a.el("point", 1).getAttribute("y"));
		edt(() -> {
			// Delete goes to the lines component itself, not the glass, and removes one point,
			// leaving two.
			lines.dispatchEvent(new KeyEvent(lines, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		assertEquals(2, a.el("lines", 0).getElementsByTagName("point").getLength());
		edt(() -> {
			a.panel.runEditAction("undo");
			return null;
		});
		assertEquals("25", a.el("point", 1).getAttribute("y"), "undo brings the deleted point back");
	}

	@Test
	void cutCopyPasteWithinAndAcrossPanelsWithUndoAndRedo() throws Exception {
		Host a = edt(() -> new Host(A, 0)), b = edt(() -> new Host(B, 450));
		edt(() -> {
			// The label is copied, then the lines are selected so the paste goes where their
			// selection accepts it, the root canvas.
			a.select(a.comp("title"));
			a.panel.runEditAction("copy");
			a.select(find(a.panel, LineSegments.class, l -> true));
			a.panel.runEditAction("paste");
			return null;
		});
		flush(3);
		Element copy = a.el("label", 1);
		assertEquals(a.panel.getDocument().getDocumentElement(), copy.getParentNode(), "pasted into the acceptor of the selection");
		assertEquals("127.0.0.1", copy.getAttribute("name"), "the copy carries the lookup value, not the token");
		assertEquals("%const['hosts']['cam1.host']%", a.el("label", 0).getAttribute("name"));
		assertEquals(4, a.glass.getMode(), "a paste goes on in move mode");
		edt(() -> {
			// Drag mode is set back before the cut, since the paste left a in move mode.
			a.glass.setMode(ISelectionAcceptor.MODE_DRAG);
			a.select(a.comp("go"));
			// The cut in a and the paste in b go through one shared buffer.
			a.panel.runEditAction("cut");
			b.select(b.comp("b"));
			b.panel.runEditAction("paste");
			return null;
		});
		flush(3);
		assertNull(a.el("button", 0));
		assertEquals("Go", b.el("button", 0).getAttribute("name"), "the buffer is shared by the glasses of all panels");
		assertNotNull(b.comp("go"));
		edt(() -> {
			// Undo in a takes back only a's cut; the earlier paste in a stays, so two labels
			// remain.
			a.panel.runEditAction("undo");
			return null;
		});
		assertNotNull(a.el("button", 0), "undo brings the cut widget back");
		assertEquals(2, a.panel.getDocument().getElementsByTagName("label").getLength());
		edt(() -> {
			a.panel.runEditAction("redo");
			return null;
		});
		assertNull(a.el("button", 0));
		edt(() -> {
			// The first undo takes back the redone cut, the second the paste.
			a.panel.runEditAction("undo");
			a.panel.runEditAction("undo");
			return null;
		});
		assertEquals(1, a.panel.getDocument().getElementsByTagName("label").getLength(), "the second undo takes the paste back");
	}

	@Test
	void wheelReachesTheContentUnderTheGlass() throws Exception {
		Host a = edt(() -> new Host(A, 0));
		List<MouseWheelEvent> got = new ArrayList<>();
		edt(() -> {
			JLabel title = (JLabel) a.comp("title");
			title.addMouseWheelListener(got::add);
			Point p = SwingUtilities.convertPoint(title, 5, 5, a.frame);
			// The wheel event goes to the frame at the title's point with Ctrl held, one notch of
			// unit scrolling with amount 3.
			a.frame.dispatchEvent(new MouseWheelEvent(a.frame, MouseEvent.MOUSE_WHEEL, 0, InputEvent.CTRL_DOWN_MASK, p.x, p.y, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
			return null;
		});
		assertEquals(1, got.size());
		// It reaches the title exactly once, with its point moved back to 5,5 in the title's
		// coordinates, so the glass above does not swallow it.
		assertEquals(new Point(5, 5), got.get(0).getPoint());
	}
}
