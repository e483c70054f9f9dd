package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import java.io.File;

/**
 * Represents a listener interface that will handle actions for recovery mode.
 *
 */
public interface IRecoveryModeListener {
	/**
	 * Opens a save as dialog for the given file.
	 */
	public void openSaveAsDialog(File fileToSaveAs);
	
	/**
	 * Notifies the listener that a Save As has completed.
	 */
	public void notifySaveAsComplete();
	
	/**
	 * Opens the editor after a Save As dialog is completed on recovery mode.
	 */
	public void openEditorAfterSaveAs();
}
