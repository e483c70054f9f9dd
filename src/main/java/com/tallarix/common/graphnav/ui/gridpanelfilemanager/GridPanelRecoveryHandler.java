package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import com.tallarix.common.graphnav.ui.GridPanel;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for operations relating to recovery mode (reloading, discarding
 * backup file, etc).
 *
 */
public class GridPanelRecoveryHandler implements IGridPanelRecoveryHandler {
	/**
	 * To support logging.
	 */
	private static Logger cat = LoggerFactory.getLogger(GridPanelRecoveryHandler.class);
			
	/**
	 * Grid panel manager that initialized this instance.
	 */
	private GridPanelManager panelManager;
	
	/**
	 * Tracks the state of recovery mode.
	 */
	private boolean recoveryMode;
	
	/**
	 * Class constructor that initializes this instance with a panel manager and recovery details.
	 * @param panelManager The grid panel manager instance that initialized this instance.
	 * @param recoveryMode Holds the state of recovery mode.
	 */
	public GridPanelRecoveryHandler(GridPanelManager panelManager, boolean recoveryMode) {
		this.panelManager = panelManager;
		this.recoveryMode = recoveryMode;
	}
	
	/**
	 * Prompts the user whether they would like to restore the backup sidecar file. 
	 */
	@Override
	public boolean handleRecoveryMode() {
		IGridPanelFileHandler gridPanelFileHandler = getFileHandler();
		
		// If the file handler is missing, recovery mode is left as it was, so the result just
		// mirrors the current flag.
		if (recoveryMode && gridPanelFileHandler != null) {
			File backupFile = gridPanelFileHandler.getBackupFile();
			
			// Without a backup file there is nothing to recover, so recovery mode ends without
			// prompting the user.
			if (backupFile.exists()) {
				String backupFileName = backupFile.getName();
				// lastModified() is a millisecond count, which the formatter accepts as a Number;
				// the pattern gives a 24-hour time.
				String lastModifiedString = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss")
											.format(backupFile.lastModified());
				RecoveryOption dialogSelection = showRecoveryDialog(backupFileName, lastModifiedString);
				// Recovery mode ends here only if Restore or Discard succeeds. Cancel, closing the
				// dialog or a failure keeps it on, so this method returns false. Save As ends it
				// later through notifySaveAsComplete.
				processRecoveryOption(dialogSelection);
			} else {
				recoveryMode = false;
			}
		}
		return !recoveryMode;
	}
	
	/**
	 * Shows a recovery mode dialog that allows the user to restore, discard, or save backup file as.
	 * @param backupFileName Name of the backup file.
	 * @param dateFormatted String representing the date and time the file was last modified.
	 * @return A RecoveryOption value representing the user's selection.
	 */
	private RecoveryOption showRecoveryDialog(String backupFileName, String dateFormatted) {
		RecoveryOption[] options = RecoveryOption.values();
		// The enum constants themselves are the dialog options. Their toString labels become the
		// button texts in declaration order, and Restore is preselected.
		Object[] optionObjects = (Object[])options;
		Component parentComponent = panelManager.getGridPanel();
		StringBuffer sb = new StringBuffer();
		
		sb.append("\nA backup file has been recovered: \n");
		sb.append(String.format("%s (Date modified: %s)%n", backupFileName, dateFormatted));
		sb.append("Would you like to restore the recovered file? This will overwrite the current CustomPanel file.\n");
		
		JOptionPane optionPane = 
				new JOptionPane(sb.toString(), JOptionPane.QUESTION_MESSAGE,
								JOptionPane.YES_NO_OPTION, null, optionObjects, optionObjects[0]);
		JDialog dialog = optionPane.createDialog(parentComponent, "CustomPanel Recovery Mode");
		
		dialog.setAlwaysOnTop(true);
		// The dialog is modal, so setVisible blocks until it closes and getValue below already
		// holds the choice.
		dialog.setModal(true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
		
		// The cast holds because every option is a RecoveryOption. Closing the window without
		// pressing a button yields null.
		return (RecoveryOption)optionPane.getValue();
	}
	
	/**
	 * Process the user's selection of a recovery option.
	 * @param dialogSelection RecoveryOption value representing which option the user selected.
	 */
	private void processRecoveryOption(RecoveryOption dialogSelection) {
		if (dialogSelection == null) { return; } // user closed/cancelled dialog
		
		// CANCEL has no case, so it leaves the files and recovery mode unchanged.
		switch (dialogSelection) {
			case RESTORE:
				restoreGridFile();
				break;
			case DISCARD:
				discardBackupFile();
				break;
			case SAVE_AS:
				saveBackupFileAs();
				break;
		}
	}
	
	/**
	 * Restores the most recent backup sidecar file, effectively discarding changes
	 * made since the last saved sidecar file.
	 */
	private void restoreGridFile() {
		IGridPanelFileHandler gridPanelFileHandler = getFileHandler();

		if (panelManager == null || gridPanelFileHandler == null) { return; }
		
		File backupFile = gridPanelFileHandler.getBackupFile();
		File originalFile = gridPanelFileHandler.getOriginalFile();
		GridPanel gridPanel = panelManager.getGridPanel();
		
		if (backupFile == null || originalFile == null || gridPanel == null) { return; }
		
		try {
			// Order matters: the backup is loaded into the panel first, then written over the
			// original so both files match. Any exception skips the remaining steps and leaves
			// recovery mode on.
			panelManager.loadFromFile(backupFile);
			gridPanelFileHandler.saveToFile(originalFile);
			gridPanel.pushUndo(false);
			recoveryMode = false; // files sync'd - exit recovery mode
		} catch (IOException | UncheckedIOException | ClassCastException | ClassNotFoundException |
				 InstantiationException | IllegalAccessException e) {
			cat.error("Unable to restore from backup file", e);
		}
	}
	
	/**
	 * Discards the most recent backup sidecar file changes, effectively discarding changes
	 * made since the last saved sidecar file.
	 */
	private void discardBackupFile() {
		IGridPanelFileHandler gridPanelFileHandler = getFileHandler();
		
		if (gridPanelFileHandler == null) { return; }
		
		try {
			// Recovery mode ends only when the handler reports the file as removed.
			boolean backupFileRemoved = gridPanelFileHandler.removeBackupFile();
			if (backupFileRemoved) {
				recoveryMode = false;
			}
		} catch (IOException e) {
			cat.error("Unable to remove backup file", e);
		}
	}
	
	/**
	 * Opens a Save As dialog that saves the most recent backup sidecar file.
	 */
	private void saveBackupFileAs() {
		IGridPanelFileHandler gridPanelFileHandler = getFileHandler();
		IRecoveryModeListener listener = getRecoveryModeListener();
		
		if (listener != null && gridPanelFileHandler != null) {
			// Recovery mode is not cleared here; it stays on until notifySaveAsComplete is called.
			listener.openSaveAsDialog(gridPanelFileHandler.getBackupFile());
		}
	}
	
	/**
	 * Reloads the most recent CustomPanel file from disk, effectively discarding changes
	 * made in the GridPanel.
	 * @return A boolean indicating whether the grid was reloaded successfully.
	 */
	@Override
	public boolean reloadGridFile() {
		IGridPanelFileHandler gridPanelFileHandler = getFileHandler();
		
		if (panelManager == null || gridPanelFileHandler == null) { return false; }
		
		File originalFile = gridPanelFileHandler.getOriginalFile();
		GridPanel gridPanel = panelManager.getGridPanel();
		
		if (originalFile == null || gridPanel == null) { return false; }
		
		// A reload does not change recovery mode.
		panelManager.loadFromFile(originalFile);
		// reset the grid panel modified state
		gridPanel.markClean();
		gridPanel.pushUndo(false);
		return true;
	}

	/**
	 * Checks the given file against the backup file.
	 * @param file The File object to check.
	 * @return A boolean indicating whether backup file is the same as the given file.
	 */
	@Override
	public boolean checkBackingGridFile(File file) {
		IGridPanelFileHandler gridPanelFileHandler = getFileHandler();
		
		if (gridPanelFileHandler == null) { return false; }
		
		File backupFile = gridPanelFileHandler.getBackupFile();
		
		if (file == null || backupFile == null) {
			return false;
		} else {
			// File.equals compares abstract path names, not contents, so a relative and an
			// absolute path to the same file compare unequal.
			return backupFile.equals(file);
		}
	}

	/**
	 * Ends recovery mode for the backup file.
	 */
	@Override
	public void notifySaveAsComplete() { recoveryMode = false; }
	
	/**
	 * Gets whether recovery mode is enabled.
	 */
	@Override
	public boolean isRecoveryMode() { return recoveryMode; }

	/**
	 * Returns the recovery mode listener associated with this instance.
	 */
	@Override
	public IRecoveryModeListener getRecoveryModeListener() {
		if (panelManager == null) { return null; }
		
		GridPanel gridPanel = panelManager.getGridPanel();
		
		if (gridPanel == null) { return null; }
		else { return gridPanel.getRecoveryModeListener(); }
	}

	/**
	 * Gets the file handler associated with this instance.
	 * @return IGridPanelFileHandler instance; null if unavailable.
	 */
	public IGridPanelFileHandler getFileHandler() {
		if (panelManager == null) { return null; }
		else { return panelManager.getFileHandler(); }
	}
	
	/**
	 * Represents the button options displayed in the recovery mode dialog.
	 */
	private enum RecoveryOption {
		/**
		 * Declaration order sets the button order and the preselected first option.
		 */
		RESTORE("Restore"),
		DISCARD("Discard"),
		SAVE_AS("Save As"),
		CANCEL("Cancel");
		
		private String labelText;
		
		RecoveryOption(String text) {
			labelText = text;
		}
		
		public String toString() { return labelText; }
	};
	
}
