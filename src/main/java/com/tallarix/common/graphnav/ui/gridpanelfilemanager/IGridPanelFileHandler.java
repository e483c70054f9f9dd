package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import java.io.File;
import java.io.IOException;

/**
 * Handles file operations (including the backup file).
 *
 */
public interface IGridPanelFileHandler {
	/**
	 * Saves the panel information to a file.
	 * @param file The target file to write to.
	 */
	public void saveToFile(File file) throws IOException, ClassCastException, ClassNotFoundException,
											 InstantiationException, IllegalAccessException;
	
	/**
	 * Saves the panel information to the backup file.
	 */
	public void updateBackupFile() throws IOException;
	
	/**
	 * Removes the backup file.
	 * @return Boolean indicating whether the backup file was removed.
	 */
	public boolean removeBackupFile() throws IOException;
	
	/**
	 * File associated with the current file operations.
	 */
	public File getOriginalFile();
	
	/**
	 * Backup file associated with the current file operations.
	 * @return File object that represents the target backup file.
	 */
	public File getBackupFile();
}
