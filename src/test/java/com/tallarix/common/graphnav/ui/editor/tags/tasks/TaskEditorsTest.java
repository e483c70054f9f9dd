/*
 * Checks the task editors against a context taken from a real GridPanel. Each task type's editor
 * must parse a script back to the same script text and give the expected description. The pause
 * editor must turn a count and a unit into milliseconds, and TaskListEditor must reorder tasks and
 * write them back onto their element. Editors are built and read on the EDT through invokeAndWait;
 * failures are collected in lists that are asserted afterwards on the test thread.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import static com.tallarix.common.graphnav.ui.SwingTestSupport.button;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.find;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.graphnav.ui.SwingTestSupport;
import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The task editors' script text and its parse back, and the task list's order moves. */
class TaskEditorsTest {
	/**
	 * A callback function prepended in the callback cases, whose scripts then pass
	 * callbackFunction as their last argument.
	 */
	static final String CB = "function callbackFunction(success, cmd, result, exception)\n{\nogscript.debug(cmd);\n}\n";
	/**
	 * Host and port are read from the hosts lookup in PANEL, and the descriptions show this target
	 * as cam1.
	 */
	static final String CAM1 = "ogscript.getPrivateString('hosts', 'cam1.host'), parseInt(ogscript.getPrivateString('hosts', 'cam1.port'))";

	@TempDir
	Path dir;

	static final String PANEL = "<abs><meta><lookup id='hosts'><entry key='cam1.host'>127.0.0.1</entry>"
			+ "<entry key='cam1.port'>7788</entry></lookup></meta><timer id='t1' pattern='mm:ss' start='0'/></abs>";

	IStyledElementContext<?> context() throws Exception {
		return context(PANEL);
	}

	IStyledElementContext<?> context(String xml) throws Exception {
		// Each call makes a new temp file, so context(xml) can be used with different panels in
		// one test.
		File file = Files.createTempFile(dir, "t", ".grid").toFile();
		Files.writeString(file.toPath(), xml);
		GridPanel[] panel = {SwingTestSupport.edt(() -> new GridPanel(file))};
		// The task editors get the context of the acceptor the edited element belongs to.
		return ((ISelectionAcceptor) ((JComponent) panel[0].getComponent(0)).getClientProperty("dropHelper")).getContext();
	}

	static ITaskEditorProvider provider(IStyledElementContext<?> ctx, String type) {
		// Returns null when no provider from the default registry has this type id for this
		// context.
		for (ITaskEditorProvider p : TaskEditorRegistry.getDefault().getTaskTypeEditors(ctx)) {
			if (p.getTypeID().equals(type)) {
				return p;
			}
		}
		return null;
	}

	@Test
	void eachTaskTypeReadsBackTheScriptItWrites() throws Exception {
		IStyledElementContext<?> ctx = context();
		// Each row holds the task type, the script, and the expected description, or null to check
		// only that the script parses back. For pause, 1500 stays in ms, 3000 becomes 3 seconds
		// and 120000 becomes 2 minutes, and a script that is not a plain number is described as a
		// function result. The last three rows check that escaped quotes inside string arguments
		// survive the round trip.
		String[][] cases = {
			{"ogscript", "var a = 1;", "var a = 1;"},
			{"pause", "1500", "Pause for 1500ms"},
			{"pause", "3000", "Pause for 3 seconds"},
			{"pause", "120000", "Pause for 2 minutes"},
			{"pause", "return 500; //wait 0.5 seconds", "Pause for function result: return 500; //wait 0.5 seconds"},
			{"rosstalk", "rosstalk.sendMessage(" + CAM1 + ", 'SEQI 5:1');", "RossTalk: SEQI [take ID]:[layer ID] (Take ID 5, Layer ID 1) on cam1"},
			{"rosstalk", CB + "rosstalk.sendMessage('10.1.2.3', 7788, 'SEQO 2', callbackFunction);", null},
			{"robot", "robot.sendCambot('10.1.2.3', 2050, 'MV 1 2', null);", "CamBot: Move (Head # 1, Shot # 2) on 10.1.2.3:2050"},
			{"robot", CB + "robot.sendCambot(" + CAM1 + ", 'MV 3 4', callbackFunction);", null},
			{"vdcp", "vdcp.cueClip('10.1.2.3', 50103, 1, 'CLIP01', false);", "VDCP: Cue Clip (Channel 1, Clip ID CLIP01, Eject false) on 10.1.2.3:50103"},
			{"vdcp", CB + "vdcp.play(" + CAM1 + ", 2, callbackFunction);", null},
			{"pbus", "rosstalk.sendMessage(" + CAM1 + ", 'R000008014\\r');", "PBus: Recall [Device] [Register] (Device 3, Register 20)"},
			{"pbus", "rosstalk.sendMessage('10.1.2.3', 7790, 'T000001A\\r');", null},
			{"timercontrol", "ogscript.getTimerManager().getTimer('t1').startTimer(true);", "TimerAction: t1 : Start Timer (Reset=true)"},
			{"timercontrol", "ogscript.getTimerManager().getTimer('t1').setTime(90000);", null},
			{"rosstalk", "rosstalk.sendMessage('10.1.2.3', 7788, 'SEQI 5\\'s:1');", null},
			{"robot", "robot.sendCambot('10.1.2.3', 2050, 'MV 1 it\\'s', null);", null},
			{"vdcp", "vdcp.cueClip('10.1.2.3', 50103, 1, 'CLIP\\'01', false);", null},
		};
		List<String> wrong = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (String[] c : cases) {
				// A null script result counts as a failed round trip.
				TaskResult r = provider(ctx, c[0]).getTaskEditor(ctx, c[1], null).getScriptResult();
				Object back = r == null ? null : r.getResultObject();
				String description = TaskEditorRegistry.getDefault().getDescription(c[0], ctx, c[1], null);
				// Collects failures rather than asserting, so every row is checked and all
				// failures are reported together.
				if (!c[1].equals(back) || c[2] != null && !c[2].equals(description)) {
					wrong.add(c[0] + ": " + back + " / " + description);
				}
			}
		});
		assertEquals(List.of(), wrong);
		assertEquals("Pause for 2 minutes", new PauseTaskEditor().getDescription(null, "120000", null), "a fresh editor describes minutes");
		// The regex strips the timer element from PANEL before the panel is built.
		assertNull(provider(context(PANEL.replaceAll("<timer.*/>", "")), "timercontrol"), "Timer Control only with timers");
	}

	@Test
	void pauseWritesMillisecondsFromTheUnitEntered() throws Exception {
		IStyledElementContext<?> ctx = context();
		// Frames round to whole milliseconds: 3 frames at 30fps is 3 × 33.3 = 100, and 1 frame at
		// 60fps is 16.7, written as 17.
		String[][] cases = {{"5", "Milliseconds", "5"}, {"3", "Frames (30fps)", "100"}, {"1", "Frames (60fps)", "17"},
			{"2", "Seconds", "2000"}, {"2", "Minutes", "120000"}};
		List<String> got = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			ITaskEditor editor = provider(ctx, "pause").getTaskEditor(ctx, null, null);
			for (String[] c : cases) {
				// Uses the first spinner and the first combo box found; the result is read after
				// each pair is set.
				find(editor.getComponent(), JSpinner.class, s -> true).setValue(Integer.valueOf(c[0]));
				find(editor.getComponent(), JComboBox.class, b -> true).setSelectedItem(c[1]);
				got.add(editor.getScriptResult().getResultObject().toString());
			}
		});
		assertEquals(List.of("5", "100", "17", "2000", "120000"), got);
	}

	@Test
	void taskListMovesAndWritesTasksInOrder() throws Exception {
		// The second task has no tasktype and is written back as ogscript; the pause task shows in
		// the list by its description.
		Element button = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream("<button gpi='7'><task tasktype='ogscript'>a</task><task>b</task><task tasktype='pause'>500</task></button>".getBytes()))
				.getDocumentElement();
		TaskListEditor editor = new TaskListEditor("task", null, true);
		List<String> order = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			editor.init(null, button);
			Container ui = (Container) editor.getComponent();
			JList<?> list = find(ui, JList.class, l -> true);
			// Trace starting from a,b,pause: a to Last gives b,pause,a; pause up gives pause,b,a;
			// a to First gives a,pause,b; a down gives pause,a,b. Move Up on the first row and
			// Move Down on the last row change nothing.
			String[][] moves = {{"0", "Last"}, {"1", "Move Up"}, {"2", "First"}, {"0", "Move Down"}, {"0", "Move Up"}, {"2", "Move Down"}};
			for (String[] m : moves) {
				list.setSelectedIndex(Integer.parseInt(m[0]));
				button(ui, m[1]).doClick();
				order.add(list.getModel().getElementAt(0) + "," + list.getModel().getElementAt(1) + "," + list.getModel().getElementAt(2));
			}
			assertTrue(editor.isDirty());
			try {
				// fixReplacement may throw checked exceptions, which the Runnable can't, so they
				// are wrapped.
				editor.fixReplacement(null, button);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(List.of("b,Pause for 500ms,a", "Pause for 500ms,b,a", "a,Pause for 500ms,b", "Pause for 500ms,a,b",
			"Pause for 500ms,a,b", "Pause for 500ms,a,b"), order);
		// Attributes other than the tasks, here gpi, stay on the element.
		assertEquals("7", button.getAttribute("gpi"));
		StringBuilder tasks = new StringBuilder();
		for (Element t = (Element) button.getFirstChild(); t != null; t = (Element) t.getNextSibling()) {
			tasks.append(t.getAttribute("tasktype")).append(':').append(t.getTextContent()).append(' ');
		}
		assertEquals("pause:500 ogscript:a ogscript:b ", tasks.toString());
	}
}
