/*
 * Exercises the element edit dialog on a live GridPanel. Each test writes a grid file with one
 * label and one button, shows it in a 400x300 JFrame with the edit glass installed, and opens the
 * dialog by sending a double-click press through the glass. Dialogs are found by polling for their
 * titles, and buttons are clicked by their text, followed by three EDT passes. Undo goes through
 * the panel's edit action. After each test the glass is removed and every window disposed, so no
 * dialog is left for the next test's title lookup.
 */
package com.tallarix.common.graphnav.ui.editor;

import static com.tallarix.common.graphnav.ui.SwingTestSupport.button;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.edt;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.find;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.flush;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.window;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.graphnav.ui.GridGlass;
import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.lnf.UISetup;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The element edit dialog as a user reaches it in the example host: a double-click through the
 * edit glass over a widget of a GridPanel(File) in a JFrame.
 */
class OGLMLEditDialogTest {
	@TempDir
	Path dir;
	JFrame frame;
	GridPanel panel;
	GridGlass glass;

	@BeforeEach
	void open() throws Exception {
		File file = write(dir, "p.grid", "<abs virtualwidth='400' virtualheight='300'>"
				+ "<label id='title' name='Studio A' left='10' top='10' width='150' height='20'/>"
				+ "<button id='go' name='Go' left='10' top='50' width='60' height='20'/></abs>");
		edt(() -> {
			UISetup.loadSwingUI();
			panel = new GridPanel(file);
			frame = new JFrame();
			frame.getContentPane().add(panel);
			frame.setBounds(0, 0, 400, 300);
			frame.setVisible(true);
			GridGlass.installGlass(frame.getRootPane());
			// The glass that getGridGlass returns receives the synthetic mouse events that edit
			// sends.
			glass = GridGlass.getGridGlass(frame.getRootPane());
			return null;
		});
	}

	@AfterEach
	void close() throws Exception {
		edt(() -> {
			GridGlass.uninstallGlass(frame.getRootPane());
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	static void press(Window w, String button) throws Exception {
		edt(() -> {
			button(w, button).doClick();
			return null;
		});
		// Three passes let EDT work queued by the click run before the caller asserts.
		flush(3);
	}

	Element el(String tag) {
		// Reads the panel's live document, so edits applied through the dialog show at once;
		// returns null when no element has the tag.
		return (Element) panel.getDocument().getElementsByTagName(tag).item(0);
	}

	/** Double-clicks the widget with this id through the glass and returns the dialog. */
	Window edit(String id) throws Exception {
		edt(() -> {
			// Widgets carry their DOM element in the XMLElement client property; the match is on
			// that element's id attribute.
			JComponent c = find(panel, JComponent.class, j -> j.getClientProperty("XMLElement") instanceof Element
					&& id.equals(((Element) j.getClientProperty("XMLElement")).getAttribute("id")));
			// The point is five pixels inside the widget, in glass coordinates; the screen point
			// needs the glass to be showing, which the visible frame gives.
			Point p = SwingUtilities.convertPoint(c, 5, 5, glass), s = glass.getLocationOnScreen();
			// A single press with click count 2 is what opens the dialog; no release or click
			// event is sent.
			glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, s.x + p.x, s.y + p.y, 2,
					false, MouseEvent.BUTTON1));
			return null;
		});
		return window(t -> t.startsWith("Edit Component: <"));
	}

	void undo() throws Exception {
		edt(() -> {
			panel.runEditAction("undo");
			return null;
		});
	}

	@Test
	void doubleClickEditsTheWidgetInTheDialog() throws Exception {
		Window d = edit("title");
		// The edit window is a JFrame, not a JDialog.
		assertEquals("Edit Component: <label>", ((JFrame) d).getTitle());
		JTabbedPane tabs = edt(() -> find(d, JTabbedPane.class, t -> true));
		assertEquals("Label Attributes", edt(() -> tabs.getTitleAt(0)));
		assertEquals("Source", edt(() -> tabs.getTitleAt(tabs.getTabCount() - 1)));
		assertEquals(4, (int) edt(tabs::getTabCount), "label, position, style and source tabs");
		assertTrue(edt(() -> find(d, JTree.class, t -> true).getSelectionPath().getLastPathComponent().toString()).contains("label"));
		edt(() -> {
			find(d, JTextField.class, t -> "Studio A".equals(t.getText())).setText("Studio B");
			return null;
		});
		press(d, "Apply Changes");
		assertEquals("Studio B", el("label").getAttribute("name"));
		assertEquals("Studio B", edt(() -> find(panel, JLabel.class, l -> true).getText()));
		assertTrue(panel.isDirty());

		// A pending change is applied on Yes when another element is chosen in the tree, and the
		// editor then moves to that element.
		JTree tree = edt(() -> find(d, JTree.class, t -> true));
		// Queued with invokeLater rather than run through edt, so the test thread stays free to
		// find and answer the Apply Changes prompt that the tree selection raises.
		SwingUtilities.invokeLater(() -> {
			find(d, JTextField.class, t -> "Studio B".equals(t.getText())).setText("Studio C");
			// The last row is the button, as the title check below confirms.
			tree.setSelectionRow(tree.getRowCount() - 1);
		});
		press(window(t -> t.startsWith("Apply Changes")), "Yes");
		assertEquals("Studio C", el("label").getAttribute("name"));
		assertEquals("Edit Component: <button>", edt(((JFrame) d)::getTitle));
		// One undo takes back only the change applied on Yes, leaving the earlier Apply in place.
		undo();
		assertEquals("Studio B", el("label").getAttribute("name"));
	}

	@Test
	void sourceApplyTreeDeleteAndInsertTagEachUndoOneStep() throws Exception {
		Window d = edit("go");
		edt(() -> {
			RSyntaxTextArea src = find(d, RSyntaxTextArea.class, t -> true);
			// The source tab writes attributes in double quotes, so the replace matches that form.
			src.setText(src.getText().replace("name=\"Go\"", "name=\"Stop\""));
			return null;
		});
		press(d, "Apply Changes");
		assertEquals("Stop", el("button").getAttribute("name"), "source edits are applied as typed");

		JTree tree = edt(() -> find(d, JTree.class, t -> true));
		edt(() -> {
			// Selects the row whose text mentions title, which is the label element.
			for (int i = 0; i < tree.getRowCount(); i++) {
				if (tree.getPathForRow(i).getLastPathComponent().toString().contains("title")) {
					tree.setSelectionPath(tree.getPathForRow(i));
				}
			}
			return null;
		});
		// Delete is pressed through invokeLater for the same reason as above: the confirmation
		// must be answered from the test thread.
		SwingUtilities.invokeLater(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		press(window(t -> t.startsWith("Delete")), "Yes");
		assertNull(el("label"));

		// The button labelled <style/> is an Insert Tag action.
		press(d, "<style/>");
		Element meta = (Element) panel.getDocument().getDocumentElement().getFirstChild();
		assertEquals("meta", meta.getTagName(), "Insert Tag puts a new meta first in the container");
		assertEquals("style", ((Element) meta.getFirstChild()).getTagName());

		// Undo runs back from the newest step: first the inserted tag, then the tree delete, then
		// the source edit.
		undo();
		assertNull(el("meta"), "undo takes back the inserted meta and style together");
		assertNull(el("label"));
		undo();
		assertNotNull(el("label"), "undo takes back the tree delete");
		assertEquals("Stop", el("button").getAttribute("name"));
		undo();
		assertEquals("Go", el("button").getAttribute("name"));
	}

	/** Insert Tag on a clean panel: its own snapshot and the one the dirty mark asks for are one state. */
	@Test
	void insertTagOnACleanPanelIsOneUndoStep() throws Exception {
		// The panel is clean until the insert, so this checks that the dirty mark adds no extra
		// undo step.
		press(edit("go"), "<style/>");
		assertNotNull(el("style"));
		assertTrue(panel.isDirty());
		undo();
		assertNull(el("meta"));
		edt(() -> {
			panel.runEditAction("redo");
			return null;
		});
		assertNotNull(el("style"));
	}
}
