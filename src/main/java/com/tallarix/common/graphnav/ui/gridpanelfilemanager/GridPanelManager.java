package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.util.ParserWithInput;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A manager of grid panels.
 * The GridPanelManager instantiates helper classes:
 * <ul>
 * <li>GridPanelFileHandler to handle the panel file;
 * <li>GridPanelRecoveryHandler to handle recovery from the backup file.
 * </ul>
 */
public class GridPanelManager extends AbstractGridPanelManager {

	private GridPanelFileHandler fileHandler;

	private GridPanelRecoveryHandler recoveryHandler;
	
	private static Logger logger = LoggerFactory.getLogger(GridPanelManager.class);
	/**
	 * Create a GridPanelManager.
	 * @param gridPanel The GridPanel to operate on.
	 * @param documentManager The DocumentManager handling a Document representation of the panel.
	 * @param originalFile The file holding the panel data.
	 */
	public GridPanelManager(GridPanel gridPanel, DocumentManager documentManager, File originalFile) {
		
		super(gridPanel, documentManager);

		// The file handler must exist first, because the recovery handler is given whether a
		// backup was present at construction. Each successful save deletes the backup, so one left
		// over holds changes made after the last save.
		fileHandler = new GridPanelFileHandler(this, originalFile);
		recoveryHandler = new GridPanelRecoveryHandler(this, fileHandler.isBackupFilePresent());
		
	}

	@Override
	protected void execLoad(Object file) {

		// Callers must pass a File here.
		File gridFile = (File)file;
		try (InputStream fis = initInputStream(new BufferedInputStream(new FileInputStream(gridFile)))){
		    
			// The URL and name are set before parsing, so they change even if parsing then fails.
			documentManager.setDocumentURL(gridFile.toURI().toURL());
			gridPanel.setName(gridFile.getName());
        
			// use the shared xml parser
			ParserWithInput pd = ParserWithInput.getParserWithInput();
			
			Document doc = pd.getParser().parse(pd.createInput(fis));
			
			Element root = doc.getDocumentElement();
        	gridPanel.setRootElement(root);
	
		} catch (IOException ex) {
			
			// Read failures are logged and rethrown, and the panel keeps its previous root element.
			logger.error("Failed to load panel file", ex);
			throw new UncheckedIOException("Failed to load panel file", ex);

		}
	}

	public IGridPanelFileHandler getFileHandler() {
		return fileHandler;
	}

	public IGridPanelRecoveryHandler getRecoveryHandler() {
		return recoveryHandler;
	}
}
