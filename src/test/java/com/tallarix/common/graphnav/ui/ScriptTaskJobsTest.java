/*
 * Drives script, task and timer editing through the UI as a user would. open builds a GridPanel
 * from PANEL in a visible JFrame with the edit glass, and edit double-clicks Go through the glass
 * to reach the component edit frame. Modal dialogs would block the invokeAndWait that opened them,
 * so answer handles them from a background thread. done joins that thread and rethrows the first
 * failure collected in errors, and out captures System.err to read script output. Teardown presses
 * No on any Apply Changes prompt, disposes leftover windows, then removes the glass and the frame.
 */
package com.tallarix.common.graphnav.ui;

import static com.tallarix.common.graphnav.ui.SwingTestSupport.button;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.find;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.flush;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.title;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.window;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.graphnav.debugger.DebugOGScript;
import com.tallarix.common.lnf.UISetup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scripts, tasks and timers as a user reaches them from the example host: a GridPanel(File) in a
 * JFrame with the edit glass, the edit dialog opened by a double click, the timers editor from the
 * toolbar. Modal dialogs are answered from a second thread.
 */
class ScriptTaskJobsTest {
	/**
	 * Holds a hosts lookup with host and port for cam1, a GlobalScripts entry, an api function
	 * greet, an onload script, timer t1, and a Go button with one script task.
	 */
	static final String PANEL = "<abs virtualwidth='800' virtualheight='600' gridsize='20'><meta>"
			+ "<lookup id='hosts'><entry key='cam1.host'>127.0.0.1</entry><entry key='cam1.port'>7788</entry></lookup>"
			+ "<lookup id='GlobalScripts'><entry key='init'>ogscript.debug('init');</entry></lookup>"
			+ "<api>function greet(name) { ogscript.debug('hi ' + name); }</api>"
			+ "<ogscript handles='onload'>var loaded = 1;</ogscript></meta><timer id='t1' pattern='mm:ss' start='0'/>"
			+ "<button id='go' name='Go' left='20' top='80' width='120' height='40'><task tasktype='ogscript'>var a = 1;</task></button></abs>";

	@TempDir
	Path dir;
	File file;
	JFrame frame;
	GridPanel panel;
	GridGlass glass;
	/**
	 * Synchronized because the answering thread and the event thread both add failures.
	 */
	final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());

	@AfterEach
	void close() throws Exception {
		// Disposing windows can raise an Apply Changes confirmation. This Swing Timer runs on the
		// event thread every 100 ms and answers No, so the prompt cannot stall teardown; it is
		// stopped in finally.
		javax.swing.Timer no = new javax.swing.Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && "Apply Changes".equals(title(w))) {
					button(w, "No").doClick();
				}
			}
		});
		no.start();
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					// Only top-level windows without an owner; disposing a window also disposes
					// the windows it owns.
					if (w.getOwner() == null && w != frame) {
						w.dispose();
					}
				}
			});
			flush(2);
			SwingUtilities.invokeAndWait(() -> {
				// The glass is uninstalled before the frame is disposed, as in the recovery test.
				GridGlass.uninstallGlass(frame.getRootPane());
				frame.dispose();
			});
		} finally {
			no.stop();
		}
	}

	void open() throws Exception {
		file = write(dir, "p.grid", PANEL);
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The look and feel is set before any component is built.
				UISetup.loadSwingUI();
				panel = new GridPanel(file);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			frame = new JFrame();
			frame.getContentPane().add(panel);
			frame.pack();
			frame.setVisible(true);
			// Events for the panel are later dispatched to this glass, not to the panel's own
			// components.
			GridGlass.installGlass(frame.getRootPane());
			glass = GridGlass.getGridGlass(frame.getRootPane());
		});
		flush(2);
	}

	/**
	 * Answers windows in order from a second thread: each step is a title and an action, run on
	 * the EDT once a window with that title, not yet answered, shows.
	 */
	Thread answer(Object... steps) {
		Thread t = new Thread(() -> {
			Set<Window> seen = new HashSet<>();
			// Steps come in pairs, a title then a Consumer, and are answered in order. Windows
			// already answered are skipped, so a repeated title matches the next new window with
			// that title.
			for (int i = 0; i < steps.length; i += 2) {
				String title = (String) steps[i];
				@SuppressWarnings("unchecked")
				Consumer<Window> action = (Consumer<Window>) steps[i + 1];
				Window found = null;
				// Waits up to 200 polls of 50 ms, about ten seconds, per step; once set, found
				// keeps the first showing match.
				for (int n = 0; n < 200 && found == null; n++) {
					for (Window w : Window.getWindows()) {
						found = found == null && w.isShowing() && !seen.contains(w) && title.equals(title(w)) ? w : found;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
				// On a timeout the failure is recorded and every dialog is disposed, so the
				// blocked test thread can return; the remaining steps are dropped.
				if (found == null) {
					errors.add(new AssertionError("no window " + title));
					for (Window w : Window.getWindows()) {
						if (w instanceof Dialog) {
							SwingUtilities.invokeLater(w::dispose);
						}
					}
					return;
				}
				seen.add(found);
				Window w = found;
				// The action runs later on the event thread while this thread moves on to wait for
				// the next title. Throwables are stored, because one thrown on the event thread
				// would not fail the test.
				SwingUtilities.invokeLater(() -> {
					try {
						action.accept(w);
					} catch (Throwable e) {
						errors.add(e);
					}
				});
			}
		});
		t.start();
		return t;
	}

	void done(Thread answers) throws Exception {
		// Waits at most 20 seconds; a thread still alive means some step never found its window.
		answers.join(20000);
		flush(2);
		assertFalse(answers.isAlive(), "dialogs left unanswered");
		if (!errors.isEmpty()) {
			throw new AssertionError(errors.get(0));
		}
	}

	/** Double-clicks Go on the glass and returns the edit dialog, switched to the tree node named label. */
	JFrame edit(String label) throws Exception {
		Component go = button(panel, "Go");
		Point p = SwingUtilities.convertPoint(go, 10, 10, glass);
		// A press with a click count of 2 on the glass is what opens the edit frame for the
		// component under it.
		SwingUtilities.invokeAndWait(() -> glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, p.x, p.y, 2, false, MouseEvent.BUTTON1)));
		JFrame f = (JFrame) window("Edit Component: <button>"::equals);
		if (label != null) {
			SwingUtilities.invokeAndWait(() -> {
				JTree tree = find(f, JTree.class, t -> true);
				for (int i = 0; i < tree.getRowCount(); i++) {
					TreePath path = tree.getPathForRow(i);
					// Tree rows render as HTML starting with the tag name; the last matching row
					// is selected. Selecting it retitles the frame to that tag, so the frame is
					// looked up again by its new title.
					if (path.getLastPathComponent().toString().startsWith("<html>" + label)) {
						tree.setSelectionPath(path);
					}
				}
			});
			flush(2);
			return (JFrame) window(("Edit Component: <" + label + ">")::equals);
		}
		return f;
	}

	Element element(String tag, int i) {
		// The i-th element with that tag in document order, or null when there are fewer.
		return (Element) panel.getDocument().getElementsByTagName(tag).item(i);
	}

	String out(Runnable r) throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		// Only what the runnable prints synchronously on the event thread is captured; stderr is
		// restored in finally even if the run throws.
		System.setErr(new PrintStream(err, true));
		try {
			SwingUtilities.invokeAndWait(r);
		} finally {
			System.setErr(old);
		}
		return err.toString();
	}

	@Test
	void scriptEditorShowsTokensPalettesSearchesAndApplies() throws Exception {
		open();
		JFrame f = edit("ogscript");
		DefaultOGScriptEditor ed = find(f, DefaultOGScriptEditor.class, e -> true);
		PanelEditorSyntaxTextArea area = ed.textEntry;
		SwingUtilities.invokeAndWait(() -> {
			// Hovering three characters into the %const reference shows the looked-up value as the
			// tooltip.
			area.setText("var h = '%const['hosts']['cam1.host']%';");
			try {
				Rectangle r = area.modelToView2D(area.getText().indexOf("%const") + 3).getBounds();
				assertEquals("127.0.0.1", area.getToolTipText(new MouseEvent(area, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 1, r.y + 2, 0, false)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			assertTrue(Arrays.asList(area.getMouseListeners()).contains(ToolTipManager.sharedInstance()), "the tooltip shows on hover");
			area.requestFocus();
		});
		// Giving the script area focus is what opens the palette window.
		Window palette = window("Script Palette"::equals);
		assertNotNull(palette, "the palette opens with the focus on the script");
		JTabbedPane tabs = find(palette, JTabbedPane.class, t -> true);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTitleAt(i));
		}
		assertTrue(titles.containsAll(List.of("Basic Scripting", "User Functions", "Global Scripts")), titles.toString());
		JList<?> basic = find(tabs.getComponentAt(0), JList.class, l -> true);
		JList<?> functions = find(tabs.getComponentAt(titles.indexOf("User Functions")), JList.class, l -> true);
		JList<?> globals = find(tabs.getComponentAt(titles.indexOf("Global Scripts")), JList.class, l -> true);
		assertEquals("greet(name)", functions.getModel().getElementAt(0).toString());
		// A double click inserts the first basic snippet. Exporting the global script to a private
		// clipboard and importing it stands in for a drag, and it appends a %const reference to
		// that entry.
		SwingUtilities.invokeAndWait(() -> {
			area.setText("");
			basic.setSelectedIndex(0);
			basic.dispatchEvent(new MouseEvent(basic, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
			globals.setSelectedIndex(0);
			Clipboard drag = new Clipboard("drag");
			globals.getTransferHandler().exportToClipboard(globals, drag, TransferHandler.COPY);
			area.getTransferHandler().importData(area, drag.getContents(null));
		});
		assertEquals("ogscript.debug('message');%const['GlobalScripts']['init']%", area.getText());

		// the window focus changes of the palette and of windows closed before have settled once the
		// area has kept the focus for a while
		for (int i = 0, held = 0; i < 200 && held < 6; i++) {
			held = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == area ? held + 1 : 0;
			if (held == 0) {
				SwingUtilities.invokeAndWait(area::requestFocus);
			}
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, 0,
				InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F, KeyEvent.CHAR_UNDEFINED)));
		Thread.sleep(500);
		flush(2);
		assertSame(ed.searchCriteria, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(), "Ctrl+F keeps the focus in the search field");
		SwingUtilities.invokeAndWait(() -> {
			// The lower-case search text still selects "GlobalScripts", so the search ignores
			// case.
			ed.searchCriteria.setText("globalscripts");
			ed.searchCriteria.dispatchEvent(new KeyEvent(ed.searchCriteria, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
		assertEquals("GlobalScripts", area.getSelectedText());

		SwingUtilities.invokeAndWait(() -> {
			// Apply writes the area's text into the ogscript element and marks the panel dirty.
			area.setText("greet('x');");
			button(f, "Apply Changes").doClick();
		});
		flush(2);
		assertEquals("greet('x');", element("ogscript", 0).getTextContent());
		assertTrue(panel.isDirty());
	}

	@Test
	void runReportsOutputAndErrorsThroughTheContext() throws Exception {
		open();
		DefaultOGScriptEditor ed = find(edit("ogscript"), DefaultOGScriptEditor.class, e -> true);
		// Both runs happen in one event-thread call. The first prints greet's output and the
		// resolved constant; the second fails on an undefined function. The error is reported on
		// stderr, not thrown.
		String out = out(() -> {
			ed.textEntry.setText("greet('run');\nogscript.debug('%const['hosts']['cam1.host']%');");
			ed.runScript.doClick();
			ed.textEntry.setText("nope();");
			ed.runScript.doClick();
		});
		assertTrue(out.contains("hi run"), out);
		assertTrue(out.contains("127.0.0.1"), out);
		assertTrue(out.contains("OGScript exception in script named") && out.contains("\"nope\" is not defined"), out);
	}

	/**
	 * The showing debugger window, or null if none is open.
	 */
	static Window debugger() {
		return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && "ogScript Debugger".equals(title(w))).findFirst().orElse(null);
	}

	@Test
	void debuggerStopsAtTheFirstLineRunsAloneAndClosesWithTheDialog() throws Exception {
		open();
		JFrame f = edit("ogscript");
		DefaultOGScriptEditor ed = find(f, DefaultOGScriptEditor.class, e -> true);
		List<Object> seen = new ArrayList<>();
		Consumer<Window> yes = w -> button(w, "Yes").doClick();
		// Go, as often as the debugger stops: it breaks on entering the script and its task function
		javax.swing.Timer go = new javax.swing.Timer(100, e -> button(debugger(), "Go").doClick());
		// Yes confirms "Attention". In the debugger, the handler records where it stopped and its
		// modal exclusion, then clicks debug again, which must be refused so the window stays
		// showing, and starts the Go timer. An ERROR dialog is acknowledged with OK.
		Thread answers = answer("Attention", yes,
			"ogScript Debugger", (Consumer<Window>) w -> {
				JComboBox<?> where = find(w, JComboBox.class, c -> String.valueOf(c.getSelectedItem()).contains("line"));
				seen.add(String.valueOf(where.getSelectedItem()));
				seen.add(((JFrame) w).getModalExclusionType());
				ed.debugScript.doClick();
				seen.add(w.isShowing());
				go.start();
			},
			"ERROR", (Consumer<Window>) w -> button(w, "OK").doClick());
		String out = out(() -> {
			ed.setScript(ed.getScriptType(), "var a = 1;\nogscript.debug('dbg ' + a);", ed.getChildWindowParent());
			ed.debugScript.doClick();
			// Stopping the Go timer runs only once the debug click has returned.
			go.stop();
		});
		done(answers);
		assertEquals(List.of("\"ogScript Debugger\", line 1", Dialog.ModalExclusionType.APPLICATION_EXCLUDE, true), seen,
			"stopped at line 1, usable beside a modal task editor, and no second debugger");
		assertTrue(out.contains("dbg 1") && !out.contains("No Context"), "Go after a refused second debugger runs the script: " + out);
		// Exit closes the debugger, so the next debug run must open a fresh one.
		SwingUtilities.invokeAndWait(() -> button(debugger(), "Exit").doClick());
		flush(2);
		assertNull(debugger());
		// The second run adds one more seen entry, four in all. Closing the edit frame then ends
		// it, leaving no debugger, no running session and no script Context on the event thread.
		answers = answer("Attention", yes, "ogScript Debugger", (Consumer<Window>) w -> seen.add(w.isShowing()),
			"Edit Component: <ogscript>", (Consumer<Window>) w -> button(w, "Close").doClick());
		SwingUtilities.invokeAndWait(ed.debugScript::doClick);
		done(answers);
		assertEquals(4, seen.size(), "a new debugger after File > Exit");
		assertNull(debugger());
		assertFalse(DebugOGScript.dbgSettings.isRunning());
		assertNull(SwingTestSupport.edt(org.mozilla.javascript.Context::getCurrentContext), "each run exits the context it entered");
	}

	@Test
	void taskListAddsEditsMovesDeletesAndRoundTripsThroughSave() throws Exception {
		open();
		JFrame f = edit(null);
		// The task list is found by its single starting item, the button's script task. Its scroll
		// pane's parent holds the Add, First and Delete buttons and the text field.
		JList<?> list = find(f, JList.class, l -> l.getModel().getSize() == 1 && "var a = 1;".equals(l.getModel().getElementAt(0).toString()));
		Container tasks = SwingUtilities.getAncestorOfClass(JScrollPane.class, list).getParent();
		// Five dialogs in order: three Add Task dialogs (a 3-second pause, a host message with
		// parameters 5 and 1 on the first host, and a script), then Edit Task opened by the double
		// click, then the delete confirmation.
		Thread answers = answer("Add Task", (Consumer<Window>) w -> {
				button(w, "Pause").doClick();
				find(w, JSpinner.class, s -> true).setValue(3);
				find(w, JComboBox.class, c -> true).setSelectedItem("Seconds");
				button(w, "OK").doClick();
			}, "Add Task", (Consumer<Window>) w -> {
				button(w, "RossTalk").doClick();
				JComboBox<?> hosts = find(w, JComboBox.class, c -> c.getItemCount() == 2);
				hosts.setSelectedIndex(0);
				find(w, JComboBox.class, c -> c.getItemCount() > 10).setSelectedIndex(1);
				JTable params = find(w, JTable.class, t -> true);
				params.setValueAt("5", 0, 1);
				params.setValueAt("1", 1, 1);
				button(w, "OK").doClick();
			}, "Add Task", (Consumer<Window>) w -> {
				find(w, DefaultOGScriptEditor.class, e -> true).getTextArea().setText("var b = 2;");
				button(w, "OK").doClick();
			}, "Edit Task", (Consumer<Window>) w -> {
				assertEquals(3, find(w, JSpinner.class, s -> true).getValue());
				JComboBox<?> unit = find(w, JComboBox.class, c -> true);
				assertEquals("Seconds", unit.getSelectedItem());
				unit.setSelectedItem("Minutes");
				find(w, JSpinner.class, s -> true).setValue(2);
				button(w, "OK").doClick();
			}, "Delete Task", (Consumer<Window>) w -> button(w, "Yes").doClick());
		// For the asserted end result, the adds leave [script a, pause, host message, script b].
		// First moves index 2 to the top, which makes row 2 the pause, edited to 2 minutes; index
		// 3, the added script, is deleted.
		SwingUtilities.invokeAndWait(() -> {
			button(tasks, "Add").doClick();
			button(tasks, "Add").doClick();
			list.clearSelection();
			button(tasks, "Add").doClick();
			list.setSelectedIndex(2);
			button(tasks, "First").doClick();
			Point row = list.indexToLocation(2);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 5, row.y + 5, 2, false, MouseEvent.BUTTON1));
			list.setSelectedIndex(3);
			button(tasks, "Delete").doClick();
			// The text field's value becomes the button's gpi attribute when changes are applied.
			find(tasks, JTextField.class, t -> true).setText("7");
		});
		done(answers);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			shown.add(list.getModel().getElementAt(i).toString());
		}
		assertEquals(List.of("RossTalk: SEQI [take ID]:[layer ID] (Take ID 5, Layer ID 1) on cam1", "var a = 1;", "Pause for 2 minutes"), shown);
		SwingUtilities.invokeAndWait(() -> button(f, "Apply Changes").doClick());
		flush(2);
		String applied = tasks(element("button", 0));
		// The 2-minute pause is stored as 120000 ms. The host message is stored as a script call
		// that reads host and port from the hosts lookup, with parameters 5 and 1 joined as "5:1".
		assertEquals("rosstalk:rosstalk.sendMessage(ogscript.getPrivateString('hosts', 'cam1.host'), "
				+ "parseInt(ogscript.getPrivateString('hosts', 'cam1.port')), 'SEQI 5:1'); ogscript:var a = 1; pause:120000 ", applied);
		assertEquals("7", element("button", 0).getAttribute("gpi"));

		SwingUtilities.invokeAndWait(() -> {
			try {
				// A fresh panel built from the saved file must hold the same task types and
				// bodies.
				panel.saveToFile(file);
				panel.markClean();
				assertEquals(applied, tasks((Element) new GridPanel(file).getDocument().getElementsByTagName("button").item(0)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Builds "type:body " for each task element under owner, in document order, including nested
	 * ones.
	 */
	static String tasks(Element owner) {
		StringBuilder s = new StringBuilder();
		NodeList nl = owner.getElementsByTagName("task");
		for (int i = 0; i < nl.getLength(); i++) {
			s.append(((Element) nl.item(i)).getAttribute("tasktype")).append(':').append(nl.item(i).getTextContent()).append(' ');
		}
		return s.toString();
	}

	@Test
	void hostPortPresetsAndTheGlobalList() throws Exception {
		open();
		JFrame f = edit(null);
		List<String> presets = new ArrayList<>();
		// The hosts combo lists cam1 from the lookup, then Custom; the last item, Custom, allows a
		// new host and port. Adding it to the global list asks for a name in an "Input" dialog.
		// The new preset then reads cam2, without the space typed in the name.
		Thread answers = answer("Add Task", (Consumer<Window>) w -> {
				button(w, "RossTalk").doClick();
				HostAndPortEditor hp = find(w, HostAndPortEditor.class, h -> true);
				JComboBox<?> hosts = find(hp, JComboBox.class, c -> true);
				for (int i = 0; i < hosts.getItemCount(); i++) {
					presets.add(hosts.getItemAt(i).toString());
				}
				hosts.setSelectedIndex(hosts.getItemCount() - 1);
				find(hp, JTextField.class, t -> t.isEnabled()).setText("10.1.2.3");
				find(hp, JSpinner.class, s -> true).setValue(7000);
				button(hp, "Add Host/Port To Global List").doClick();
				presets.add(hosts.getSelectedItem().toString());
				button(w, "Cancel").doClick();
			}, "Input", (Consumer<Window>) w -> {
				find(w, JTextField.class, t -> true).setText("cam 2");
				button(w, "OK").doClick();
			});
		SwingUtilities.invokeAndWait(() -> button(f, "Add").doClick());
		done(answers);
		assertEquals(List.of("cam1 [127.0.0.1:7788]", "Custom", "cam2 [10.1.2.3:7000]"), presets);
		Element lookup = (Element) element("lookup", 0);
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < lookup.getElementsByTagName("entry").getLength(); i++) {
			Element e = (Element) lookup.getElementsByTagName("entry").item(i);
			keys.add(e.getAttribute("key") + "=" + e.getTextContent());
		}
		// The new preset is written as cam2.host and cam2.port entries in the first lookup, which
		// dirties the panel.
		assertTrue(keys.containsAll(List.of("cam2.host=10.1.2.3", "cam2.port=7000")), keys.toString());
		assertTrue(panel.isDirty());
	}

	@Test
	void timersEditorAddsCommitsAndDeletesTimers() throws Exception {
		open();
		Component abs = panel.getComponent(0);
		// A point on the canvas away from the Go button, converted into the glass's coordinates.
		Point p = SwingUtilities.convertPoint(abs, 600, 400, glass);
		// The toolbar is the first showing window other than the frame; its timers button is found
		// by its tooltip.
		AbstractButton timers = find(Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w != frame).findFirst().get(),
				AbstractButton.class, b -> "Create a new timer to link with data fields".equals(b.getToolTipText()));
		Component before = button(panel, "Go");
		List<String> seen = new ArrayList<>();
		// Selects t1 and uses Add New, which puts t2 right after t1, then commits. It selects t2,
		// sets the third form field to one minute and commits, then deletes t1 after confirming
		// and closes with Done.
		Thread answers = answer("Add/Edit Timers", (Consumer<Window>) w -> {
				JTree tree = find(w, JTree.class, t -> true);
				List<JTextField> form = new ArrayList<>();
				// The predicate records each field it is offered and rejects it, so form gathers
				// the fields find visits.
				find(w, JTextField.class, t -> !form.add(t));
				// Removes combo box editor fields, so the form indexes refer to the form's own
				// fields.
				form.removeIf(t -> SwingUtilities.getAncestorOfClass(JComboBox.class, t) != null);
				tree.setSelectionRow(0);
				button(w, "Add New").doClick();
				form.get(0).setText("t2");
				button(w, "Commit Changes").doClick();
				Element t1 = element("timer", 0);
				seen.add(((Element) t1.getNextSibling()).getAttribute("id"));
				tree.setSelectionRow(1);
				form.get(2).setText("00:01:00");
				button(w, "Commit Changes").doClick();
				tree.setSelectionRow(0);
				button(w, "Delete Timer").doClick();
				button(w, "Done").doClick();
			}, "Delete Timer", (Consumer<Window>) w -> button(w, "Yes").doClick());
		// Clicks the canvas through the glass and sends Enter, then opens the timers editor from
		// the toolbar.
		SwingUtilities.invokeAndWait(() -> {
			glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_PRESSED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_RELEASED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			glass.keyPressed(new KeyEvent(glass, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			timers.doClick();
		});
		done(answers);
		assertEquals(List.of("t2"), seen, "the new timer follows the one selected at Add New");
		NodeList nl = panel.getDocument().getElementsByTagName("timer");
		assertEquals(1, nl.getLength());
		// The one-minute entry is stored as a stop of 60000 ms, and the pattern reads back as
		// HH:mm:ss.
		assertEquals("t2 HH:mm:ss 0 60000", ((Element) nl.item(0)).getAttribute("id") + " " + ((Element) nl.item(0)).getAttribute("pattern")
				+ " " + ((Element) nl.item(0)).getAttribute("start") + " " + ((Element) nl.item(0)).getAttribute("stop"));
		assertTrue(panel.isDirty());
		// A different Go component after the edit shows that the panel was rebuilt.
		assertNotSame(before, button(panel, "Go"), "the panel is rebuilt");
	}
}
