/*
 * Base for grid panel loaders. It holds the panel and document manager that subclasses read and
 * fill, and loadFromFile makes sure the subclass's execLoad runs on the Swing event dispatch
 * thread.
 */
package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.oglml.utils.EncPanelUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingUtilities;

public abstract class AbstractGridPanelManager {

	protected final GridPanel gridPanel;

	protected final DocumentManager documentManager;

	protected AbstractGridPanelManager(GridPanel gridPanel, DocumentManager documentManager) {
		this.gridPanel = gridPanel;
		this.documentManager = documentManager;
	}

	/**
	 * Load the file that contains the grid panel settings.
	 */
	public void loadFromFile(final Object file) {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Called from another thread, this re-posts itself and returns at once, so the load
			// completes later and the caller cannot assume the panel is loaded on return.
			SwingUtilities.invokeLater(() -> loadFromFile(file));
			return;
		}

		execLoad(file);
	}

	protected InputStream initInputStream(InputStream fis) throws IOException {
		// Subclasses pass their raw file stream through this before parsing.
		return EncPanelUtils.getDefault().initInputStream(fis);
	}

	protected abstract void execLoad(Object file);

	protected GridPanel getGridPanel() {
		return gridPanel;
	}

	protected DocumentManager getDocumentManager() {
		return documentManager;
	}

}
