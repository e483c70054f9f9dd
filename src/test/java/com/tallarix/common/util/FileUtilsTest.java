/*
 * Checks getNextBackupName: null for a null or missing file; otherwise a sibling that does not
 * exist yet, named neither as the file nor as the file plus .bak. Once that candidate is created,
 * the next call returns another sibling that does not exist.
 */
package com.tallarix.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@Test
	void backupNameIsAFreeSiblingOnlyForAnExistingFile(@TempDir Path dir) throws IOException {
		File file = dir.resolve("panel.grid").toFile();
		assertNull(FileUtils.getNextBackupName(null));
		assertNull(FileUtils.getNextBackupName(file));

		file.createNewFile();
		File first = FileUtils.getNextBackupName(file);
		assertEquals(file.getParentFile(), first.getParentFile());
		assertFalse(first.exists());
		assertNotEquals(file.getName(), first.getName());
		assertNotEquals(file.getName() + ".bak", first.getName());

		first.createNewFile();
		File second = FileUtils.getNextBackupName(file);
		assertFalse(second.exists());
		assertEquals(file.getParentFile(), second.getParentFile());
	}
}
