/*
 * Drives TextFileEditor on the EDT through its lock cycle. A script whose first line is
 * editlock=... or an XML file whose root has an editlock attribute opens on a password panel. The
 * text area appears only after the right password, saving stores bytes that no longer hold the
 * plain text, and the editor locks again after unload and reload. The helpers find the text area,
 * type a password and click, and read back the stored bytes.
 */
package com.tallarix.common.graphnav.ui;

import static com.tallarix.common.graphnav.ui.SwingTestSupport.edt;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.find;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.flush;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The text file editor as a host creates it: lock panel, editing, encrypted save, unload/reload. */
class TextFileEditorTest {

	/** The text area, or null while the password panel shows. */
	private static RSyntaxTextArea area(TextFileEditor editor) {
		// Searches the editor's whole tree depth-first; the tests read null as the lock panel
		// still showing.
		return find(editor, RSyntaxTextArea.class, t -> true);
	}

	private static void unlock(TextFileEditor editor, String password) throws Exception {
		edt(() -> {
			// Takes the first password field and the first button found, so this relies on the
			// lock panel holding one of each; flush(1) lets work queued by the click run before
			// the caller checks area.
			find(editor, JPasswordField.class, f -> true).setText(password);
			find(editor, JButton.class, b -> true).doClick();
			return null;
		});
		flush(1);
	}

	private static String stored(File f) throws Exception {
		// ISO-8859-1 turns each byte into one char, so contains and startsWith work on any
		// encrypted bytes.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	void lockedScriptIsEditedSavedEncryptedAndStaysLockedAfterReload(@TempDir Path dir) throws Exception {
		File f = write(dir, "s.js", "editlock=secret\nvar a = 1;\n");
		TextFileEditor editor = edt(() -> new TextFileEditor(f, false));
		assertNull(area(editor));
		unlock(editor, "wrong");
		assertNull(area(editor));
		unlock(editor, "secret");
		edt(() -> {
			area(editor).append("var b = 2;\n");
			assertEquals(Boolean.TRUE, editor.getClientProperty("dirty"));
			editor.saveToFile();
			return null;
		});
		assertFalse(editor.isDirty());
		assertFalse(stored(f).contains("var"));
		// The save leaves no second file, such as a copy, in the directory.
		assertEquals(List.of("s.js"), List.of(dir.toFile().list()));

		TextFileEditor again = edt(() -> new TextFileEditor(f, false));
		edt(() -> {
			again.unload();
			assertEquals(Boolean.TRUE, again.getClientProperty("unloaded"));
			again.reload();
			return null;
		});
		assertEquals(Boolean.FALSE, again.getClientProperty("unloaded"));
		assertNull(area(again));
		unlock(again, "secret");
		// The editlock line is not part of the text shown once the editor is unlocked.
		assertEquals("var a = 1;\nvar b = 2;\n", area(again).getText());

		edt(() -> {
			again.unload();
			again.reload();
			// Saving while unloaded and locked keeps the file locked, as the fresh editor below
			// shows.
			again.saveToFile();
			return null;
		});
		assertNull(area(edt(() -> new TextFileEditor(f, false))));
		// A zero byte is text like any other; reading goes on to the end of the file.
		File z = write(dir, "z.js", "a\0b");
		assertEquals("a\0b", area(edt(() -> new TextFileEditor(z, false))).getText());
	}

	@Test
	void xmlFromUrlLocksByItsRootAndSavesEncryptedWhileLocked(@TempDir Path dir) throws Exception {
		File x = write(dir, "x.xml", "<abs editlock='pw'><label name='x'/></abs>");
		TextFileEditor editor = edt(() -> new TextFileEditor(x.toURI().toURL(), true));
		assertNull(area(editor));
		unlock(editor, "pw");
		File y = dir.resolve("y.xml").toFile();
		edt(() -> {
			editor.saveToFile(y);
			return null;
		});
		assertFalse(stored(y).contains("abs"));
		TextFileEditor reopened = edt(() -> new TextFileEditor(y, true));
		unlock(reopened, "pw");
		JTextComponent text = area(reopened);
		// Unlike the script's editlock line, the XML root keeps its editlock attribute in the
		// text.
		assertEquals("<abs editlock='pw'><label name='x'/></abs>", text.getText());
		edt(() -> {
			text.setText("<abs><label name='x'/></abs>");
			reopened.saveToFile();
			return null;
		});
		// With the attribute removed, the save writes plain XML.
		assertTrue(stored(y).startsWith("<abs>"));
	}
}
