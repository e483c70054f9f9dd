/*
 * Exercises GridPanel's file-facing calls, each run on the Swing event thread through edt:
 * building a panel from a File, URL or ConnectionSettings, embedding it in a parent's context,
 * relayout after a resize, the dirty and lock flags, saving (in place, to a new file, encrypted)
 * and unload/reload. Each test writes grid XML into a JUnit temp directory with write and builds
 * panels from it. It then checks either the first label's text, found by text(), or the serialized
 * root from xml(). LABEL and text are shared with the recovery test in this package.
 */
package com.tallarix.common.graphnav.ui;

import static com.tallarix.common.graphnav.ui.SwingTestSupport.edt;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.layout;
import static com.tallarix.common.graphnav.ui.SwingTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.ParserWithInput;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JRootPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The host's calls on GridPanel for its file: open, embed, refresh, flags, save, unload. */
class GridPanelFilesTest {

	/**
	 * A 200x50 label at (100,100) named A; tests derive copies with replace("'A'", "'B'"), so the
	 * first label's text shows which file a panel actually loaded.
	 */
	static final String LABEL = "<label name='A' left='100' top='100' width='200' height='50'/>";

	/**
	 * Serializes an element to a string so two documents can be compared as text; a panel built
	 * from empty settings, for example, gives "<abs/>".
	 */
	static String xml(Element e) {
		return ParserWithInput.getParserWithInput().createSerializer(false).writeToString(e);
	}

	/** The text of the first label in the panel. */
	static String text(Component c) {
		if (c instanceof JLabel) {
			return ((JLabel)c).getText();
		}
		// Depth-first in component order; a non-container gets an empty child array, so a leaf
		// that is not a JLabel yields null and the search moves on. The first label found wins,
		// even if the panel holds several.
		for (Component child : c instanceof Container ? ((Container)c).getComponents() : new Component[0]) {
			String text = text(child);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	@Test
	void opensFromUrlAndSettingsAndEmbedsInAParent(@TempDir Path dir) throws Exception {
		File a = write(dir, "a.grid", "<abs>" + LABEL + "</abs>");
		File b = write(dir, "b.grid", "<abs>" + LABEL.replace("'A'", "'B'") + "</abs>");
		// A panel opened from a URL has neither a file handler nor a recovery handler; the save
		// test shows it gains a file handler once saved to a file.
		GridPanel byUrl = edt(() -> new GridPanel(a.toURI().toURL()));
		assertEquals("A", text(byUrl));
		assertNull(byUrl.getFileHandler());
		assertNull(byUrl.getRecoveryHandler());
		// With both "file" and "config-url" given, the file is loaded: the label reads B, not A.
		GridPanel both = edt(() -> new GridPanel(new ConnectionSettings(Map.of("file", b.getPath(), "config-url", a.toURI().toString()))));
		assertEquals("B", text(both));
		GridPanel byConfigUrl = edt(() -> new GridPanel(new ConnectionSettings(Map.of("config-url", a.toURI().toString()))));
		assertEquals("A", text(byConfigUrl));
		// With no settings at all, the panel falls back to an empty root.
		GridPanel empty = edt(() -> new GridPanel(new ConnectionSettings(Map.of())));
		assertEquals("<abs/>", xml(empty.getRootElement()));

		GridPanel parent = edt(() -> new GridPanel(a));
		GridPanel child = edt(() -> new GridPanel(new ConnectionSettings(Map.of("file", b.getPath())), parent.getContext()));
		assertEquals("B", text(child));
		// Opening the parent's own file inside the parent's context does not throw; the panel
		// shows a red JLabel with the error instead.
		GridPanel itself = edt(() -> new GridPanel(a, parent.getContext()));
		JLabel error = (JLabel)itself.getComponent(0);
		assertTrue(error.getText().contains("Cannot embed a panel inside of itself"));
		assertEquals(Color.RED, error.getForeground());
		edt(() -> {
			parent.close();
			return null;
		});
		// Closing the parent also clears the child's context and document, so a child built on a
		// parent's context does not outlive it.
		assertNull(child.getContext());
		assertNull(child.getDocument());
	}

	@Test
	void refreshesReplacesAndRelaysAfterAResize(@TempDir Path dir) throws Exception {
		// A custom 800x400 grid with its aspect locked and a virtual width equal to the grid
		// width, so a resize shows up as a change in virtualwidth.
		File f = write(dir, "c.grid", "<abs gridwidth='800' gridheight='400' gridaspect='true' virtualwidth='800' virtualheight='400'>" + LABEL + "</abs>");
		GridPanel p = edt(() -> new GridPanel(f));
		// Gives p a parent container before it is sized and laid out.
		new JRootPane().getContentPane().add(p);
		int[] rebuilds = {0};
		p.addRebuildListener(e -> rebuilds[0]++);
		Element label = (Element)p.getRootElement().getFirstChild();
		// Halving the width from 800 to 400 rescales the document itself: virtualwidth becomes 400
		// and the label's left goes from 100 to 50, and hasResized reports true.
		boolean resized = edt(() -> {
			p.setSize(400, 400);
			layout(p);
			return p.hasResized();
		});
		assertTrue(resized);
		assertEquals("400", p.getRootElement().getAttribute("virtualwidth"));
		assertEquals("50", label.getAttribute("left"));
		// rebuildAfterResize(true) notifies each rebuild listener once, so the counter reads 1.
		edt(() -> {
			p.rebuildAfterResize(true);
			return null;
		});
		assertEquals(1, rebuilds[0]);

		// Changing the DOM alone does not change the view; the "refresh" edit action rebuilds from
		// the document, after which the label reads B.
		label.setAttribute("name", "B");
		edt(() -> {
			p.runEditAction("refresh");
			return null;
		});
		assertEquals("B", text(p));
		// A separately parsed document: setRootElement rebuilds from it and takes its owner
		// document as the panel's document.
		Element other = ParserWithInput.getParserWithInput().getParser().parse(ParserWithInput.getParserWithInput().createInput("<abs>" + LABEL.replace("'A'", "'C'") + "</abs>")).getDocumentElement();
		edt(() -> {
			p.setRootElement(other);
			return null;
		});
		assertEquals("C", text(p));
		assertEquals(other.getOwnerDocument(), p.getDocument());
	}

	@Test
	void dirtyStateAndEditLock(@TempDir Path dir) throws Exception {
		// The editlock value acts as the unlock key: the same string unlocks and any other is
		// refused. Setting the attribute to "false" clears the lock.
		GridPanel p = edt(() -> new GridPanel(write(dir, "a.grid", "<abs editlock='pw'/>")));
		List<Object> events = new ArrayList<>();
		p.addPropertyChangeListener("dirty", e -> events.add(e.getNewValue()));
		// The listener fires synchronously: markDirty adds true, the isDirty read adds true,
		// markClean adds false, giving [true, true, false].
		edt(() -> {
			p.markDirty();
			events.add(p.isDirty());
			p.markClean();
			return null;
		});
		assertEquals(List.of(true, true, false), events);
		assertFalse(p.isDirty());
		assertTrue(p.isEditLocked());
		assertTrue(p.isUnlocked("pw"));
		assertFalse(p.isUnlocked("px"));
		p.getRootElement().setAttribute("editlock", "false");
		assertFalse(p.isEditLocked());
	}

	@Test
	void savesSavesAsAndSavesAUrlPanelToAFile(@TempDir Path dir) throws Exception {
		File a = write(dir, "a.grid", "<abs>" + LABEL + "</abs>");
		GridPanel p = edt(() -> new GridPanel(a));
		((Element)p.getRootElement().getFirstChild()).setAttribute("name", "B");
		// Saving back over the file it came from; reopening the file shows the edited name B.
		edt(() -> {
			p.saveToFile(a);
			return null;
		});
		assertEquals("B", text(edt(() -> new GridPanel(a))));
		// A stale backup already exists; saving to another file deletes it and points the file
		// handler's backup at b.grid.bak. The document URL moves to b as well.
		File oldBackup = write(dir, "a.grid.bak", "<abs/>");
		File b = dir.resolve("b.grid").toFile();
		edt(() -> {
			p.saveToFile(b);
			return null;
		});
		assertFalse(oldBackup.exists());
		assertEquals(new File(b.getAbsolutePath() + ".bak"), p.getFileHandler().getBackupFile());
		assertEquals(b.toURI().toURL(), p.getDocumentURL());
		assertEquals("B", text(edt(() -> new GridPanel(b))));

		// A panel opened by URL can still be saved to a file, and from then on it has a file
		// handler.
		GridPanel byUrl = edt(() -> new GridPanel(a.toURI().toURL()));
		File c = dir.resolve("c.grid").toFile();
		edt(() -> {
			byUrl.saveToFile(c);
			return null;
		});
		assertEquals("B", text(edt(() -> new GridPanel(c))));
		assertNotNull(byUrl.getFileHandler());
		// A file that cannot be written is reported to the caller.
		assertThrows(IOException.class, () -> edt(() -> {
			// The parent directory does not exist, so the write fails with an IOException on the
			// caller's thread.
			p.saveToFile(dir.resolve("missing/d.grid").toFile());
			return null;
		}));
	}

	/** The old file is moved aside, a new one written and the moved copy removed. */
	@Test
	void saveWritesAFreshFileAndRemovesTheMovedCopy(@TempDir Path dir) throws Exception {
		File a = write(dir, "a.grid", "<abs>" + LABEL + "</abs>");
		// The file key identifies the underlying file where the file system provides one. A
		// different key after the save shows a new file replaced the old one rather than the old
		// one being rewritten. The directory listing then shows no moved copy left behind.
		Object oldKey = Files.readAttributes(a.toPath(), BasicFileAttributes.class).fileKey();
		GridPanel p = edt(() -> new GridPanel(a));
		edt(() -> {
			p.saveToFile(a);
			return null;
		});
		assertNotEquals(oldKey, Files.readAttributes(a.toPath(), BasicFileAttributes.class).fileKey());
		assertEquals(List.of("a.grid"), List.of(dir.toFile().list()));
	}

	@Test
	void encryptOfEightCharactersSavesEncryptedAndOpensAgain(@TempDir Path dir) throws Exception {
		File a = write(dir, "a.grid", "<abs>" + LABEL + "</abs>");
		GridPanel p = edt(() -> new GridPanel(a));
		// With a seven-character key the file is still written as plain XML; with eight characters
		// it is written encrypted.
		p.setEncrypt("1234567");
		edt(() -> {
			p.saveToFile(a);
			return null;
		});
		assertTrue(Files.readString(a.toPath()).startsWith("<?xml"));
		p.setEncrypt("12345678");
		edt(() -> {
			p.saveToFile(a);
			return null;
		});
		// ISO_8859_1 maps every byte to one char, so arbitrary encrypted bytes can be searched for
		// the tag name.
		assertFalse(new String(Files.readAllBytes(a.toPath()), StandardCharsets.ISO_8859_1).contains("label"));
		GridPanel again = edt(() -> new GridPanel(a));
		// Opening the encrypted file again yields the same serialized root and the same label
		// text.
		assertEquals(xml(p.getRootElement()), xml(again.getRootElement()));
		assertEquals("A", text(again));
	}

	@Test
	void unloadsAndReloadsWithoutUnsavedChanges(@TempDir Path dir) throws Exception {
		// keepalive='false' is what allows this panel to unload at all.
		GridPanel p = edt(() -> new GridPanel(write(dir, "a.grid", "<abs keepalive='false'>" + LABEL + "</abs>")));
		List<Object> events = new ArrayList<>();
		p.addPropertyChangeListener("unloaded", e -> events.add(e.getNewValue()));
		// unload is refused while the panel is dirty; after markClean it succeeds and fires
		// "unloaded" true, and reload later fires false, giving [true, false].
		edt(() -> {
			p.markDirty();
			p.unload();
			assertFalse(p.isUnloaded());
			p.markClean();
			p.unload();
			return null;
		});
		assertTrue(p.isUnloaded());
		// An unloaded panel holds no components and no context until reload rebuilds it.
		assertEquals(0, p.getComponentCount());
		assertNull(p.getContext());
		edt(() -> {
			p.reload();
			return null;
		});
		assertFalse(p.isUnloaded());
		assertEquals("A", text(p));
		assertEquals(List.of(true, false), events);
	}

	/** A missing keepalive or "true" keeps the panel loaded; any other value lets it unload. */
	@Test
	void keepaliveKeepsThePanelLoaded(@TempDir Path dir) throws Exception {
		// Index 0 adds no attribute and index 1 sets true, so both stay loaded; indexes 2 and 3
		// unload, which is why the expectation is i >= 2. The attribute text is used as the
		// failure message.
		String[] attributes = {"", " keepalive='true'", " keepalive='false'", " keepalive='no'"};
		for (int i = 0; i < attributes.length; i++) {
			File f = write(dir, i + ".grid", "<abs" + attributes[i] + ">" + LABEL + "</abs>");
			GridPanel p = edt(() -> new GridPanel(f));
			edt(() -> {
				p.unload();
				return null;
			});
			assertEquals(i >= 2, p.isUnloaded(), attributes[i]);
		}
	}
}
