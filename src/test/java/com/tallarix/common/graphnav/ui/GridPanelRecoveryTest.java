/*
 * Drives backup and recovery the way the host does: each panel sits in its own visible JFrame, and
 * the GridGlass edit overlay is installed on the frame's root pane. install answers the
 * "CustomPanel Recovery Mode" dialog, if it appears, by pressing the chosen button. rename edits
 * the DOM and marks the context dirty. The .bak file beside the grid file is then written without
 * the test waiting for it, so awaitContent polls for it. Every frame opened is recorded so
 * teardown can remove its glass and dispose it.
 */
package com.tallarix.common.graphnav.ui;

import static com.tallarix.common.graphnav.ui.GridPanelFilesTest.LABEL;
import static com.tallarix.common.graphnav.ui.GridPanelFilesTest.text;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.answering;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.button;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.edt;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.graphnav.ui.gridpanelfilemanager.IRecoveryModeListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** Backup and recovery of a panel edited as the example host does it (needs a display). */
class GridPanelRecoveryTest {

	/**
	 * Filled by open(), emptied of windows by dispose() after each test.
	 */
	private final List<JFrame> frames = new ArrayList<>();

	@AfterEach
	void dispose() throws Exception {
		edt(() -> {
			// The glass is removed first: it uninstalls itself from a hierarchy event while the frame hides, which throws.
			for (JFrame frame : frames) {
				GridGlass.uninstallGlass(frame.getRootPane());
				frame.dispose();
			}
			return null;
		});
	}

	private GridPanel open(File file) throws Exception {
		return edt(() -> {
			GridPanel panel = new GridPanel(file);
			JFrame frame = new JFrame();
			frames.add(frame);
			frame.getContentPane().add(panel);
			frame.setSize(600, 400);
			frame.setVisible(true);
			return panel;
		});
	}

	/** Installs the glass as the host does, pressing the given button if the recovery dialog comes. */
	private static GridPanel install(GridPanel panel, String choice) throws Exception {
		// When no backup exists, as on a fresh file in the first test, the choice goes unused and
		// editing starts anyway.
		answering(() -> GridGlass.installGlass(panel.getRootPane()), "CustomPanel Recovery Mode"::equals, w -> button(w, choice).doClick());
		return panel;
	}

	/** Renames the label and marks the context dirty, as the acceptors do after an edit. */
	private static void rename(GridPanel panel, String name) throws Exception {
		edt(() -> {
			((Element)panel.getRootElement().getFirstChild()).setAttribute("name", name);
			// Marking the context dirty is what leads to the backup being written.
			panel.getContext().setDirty(true);
			return null;
		});
	}

	private static void awaitContent(File file, String part) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, until the file exists and contains
		// the text. The final assertion reads the file again and fails if it never appeared.
		for (int i = 0; i < 100 && !(file.exists() && Files.readString(file.toPath()).contains(part)); i++) {
			Thread.sleep(50);
		}
		assertTrue(Files.readString(file.toPath()).contains(part));
	}

	private static boolean editing(GridPanel panel) {
		// The panel counts as being edited exactly when a glass is installed on its root pane.
		return GridGlass.getGridGlass(panel.getRootPane()) != null;
	}

	/** Edits after the baseline are backed up; after a crash, Restore saves the backup over the file. */
	@Test
	void editsAreBackedUpAndRestoredAfterACrash(@TempDir Path dir) throws Exception {
		File file = write(dir, "a.grid", "<abs>" + LABEL + "</abs>");
		File bak = new File(file.getPath() + ".bak");
		// No backup exists yet, so no dialog appears and editing starts; the backup only appears
		// after the first edit.
		GridPanel panel = install(open(file), "Cancel");
		assertTrue(editing(panel));
		assertFalse(bak.exists());
		rename(panel, "B");
		awaitContent(bak, "name=\"B\"");
		rename(panel, "C");
		awaitContent(bak, "name=\"C\"");
		// A second panel on the same file finds the backup holding C; Restore writes it over
		// a.grid, deletes the backup and starts editing.
		GridPanel again = install(open(file), "Restore");
		assertTrue(editing(again));
		assertFalse(bak.exists());
		assertTrue(Files.readString(file.toPath()).contains("name=\"C\""));
		assertEquals("C", text(again));
	}

	@Test
	void recoveryChoicesDiscardCancelAndSaveAs(@TempDir Path dir) throws Exception {
		File file = write(dir, "a.grid", "<abs>" + LABEL + "</abs>");
		File bak = write(dir, "a.grid.bak", "<abs>" + LABEL.replace("'A'", "'B'") + "</abs>");
		// With a backup present, Cancel refuses editing and leaves the backup in place.
		GridPanel cancelled = install(open(file), "Cancel");
		assertFalse(editing(cancelled));
		assertTrue(bak.exists());

		List<Object> calls = new ArrayList<>();
		IRecoveryModeListener listener = new IRecoveryModeListener() {
			@Override
			public void openSaveAsDialog(File fileToSaveAs) {
				calls.add(fileToSaveAs);
			}

			@Override
			public void notifySaveAsComplete() {
			}

			@Override
			public void openEditorAfterSaveAs() {
				calls.add("editor");
			}
		};
		GridPanel savingAs = open(file);
		savingAs.addRecoveryModeListener(listener);
		// Save As does not start editing; it hands the backup file to the listener.
		// notifySaveAsComplete then asks the listener to open the editor and leaves recovery mode.
		install(savingAs, "Save As");
		assertFalse(editing(savingAs));
		assertEquals(List.of(bak), calls);
		edt(() -> {
			savingAs.notifySaveAsComplete();
			return null;
		});
		assertEquals("editor", calls.get(1));
		assertFalse(savingAs.getRecoveryHandler().isRecoveryMode());

		// Discard deletes the backup, starts editing and keeps the file's own content, label A.
		GridPanel discarded = install(open(file), "Discard");
		assertTrue(editing(discarded));
		assertFalse(bak.exists());
		assertEquals("A", text(discarded));
	}

	@Test
	void closeRemovesTheBackupAndTheGlass(@TempDir Path dir) throws Exception {
		File file = write(dir, "a.grid", "<abs>" + LABEL + "</abs>");
		File bak = new File(file.getPath() + ".bak");
		GridPanel panel = install(open(file), "Cancel");
		rename(panel, "B");
		awaitContent(bak, "name=\"B\"");
		// close deletes the backup written by the edit, removes the glass and clears the context.
		edt(() -> {
			panel.close();
			return null;
		});
		assertFalse(bak.exists());
		assertFalse(editing(panel));
		assertNull(panel.getContext());
	}
}
