package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import java.io.File;

/**
 * Handles functionality and operations relating to recovery mode.
 *
 */
public interface IGridPanelRecoveryHandler {
	/**
	 * Handles recovery mode, prompting the user if a backup file is present.
	 * @return true if recovery mode is no longer active.
	 */
	public boolean handleRecoveryMode();
	
	/**
	 * Reloads the most recent CustomPanel file from disk, effectively discarding changes
	 * made in the grid panel.
	 * @return A boolean indicating whether the grid was reloaded successfully.
	 */
	public boolean reloadGridFile();

	/**
	 * Checks the given file against the backup file.
	 * @param file The File object to check.
	 * @return A boolean indicating whether backup file is the same as the given file.
	 */
	public boolean checkBackingGridFile(File file);

	/**
	 * Ends recovery mode for the backup file.
	 */
	public void notifySaveAsComplete();
	
	/**
	 * Gets whether the program is currently running in recovery mode.
	 * @return true if in recovery mode; false otherwise.
	 */
	public boolean isRecoveryMode();
	
	/**
	 * Gets the recovery mode listener instance, if available, that was defined
	 * in GridPanel. 
	 * @return IRecoveryModeListener instance; null if it is not set.
	 */
	public IRecoveryModeListener getRecoveryModeListener();
}
