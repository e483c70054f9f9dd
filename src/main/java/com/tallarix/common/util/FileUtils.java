package com.tallarix.common.util;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return a free sibling name ("name.~N") to move the file aside to before it is rewritten, or
	 *         null when the file is null or does not exist
	 */
	public static File getNextBackupName(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		for (int i = 1;; i++) {
			File backup = new File(file.getParentFile(), file.getName() + ".~" + i);
			if (!backup.exists()) {
				return backup;
			}
		}
	}
}
