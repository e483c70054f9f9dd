package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

/**
 * Represents an object that can be queued to be written to a file.
 *
 */
public interface IQueuedFileWriteable {
	/**
	 * Method that writes the object to a file asynchronously when called by the {@link QueuedFileWriter}
	 */
	public void writeToFileFromQueue();
}
