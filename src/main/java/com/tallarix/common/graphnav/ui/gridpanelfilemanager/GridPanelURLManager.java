/*
 * Loads a grid panel from a URL: it opens a buffered stream, records the URL with the document
 * manager and as the panel name, parses the stream into a DOM and gives its root element to the
 * panel. I/O failures are logged rather than thrown.
 */
package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.util.ParserWithInput;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GridPanelURLManager extends AbstractGridPanelManager {

	private static Logger cat = LoggerFactory.getLogger(GridPanelURLManager.class);

	public GridPanelURLManager(GridPanel gridPanel, DocumentManager documentManager) {
		super(gridPanel, documentManager);
	}

	protected void execLoad(Object f) {
		// The argument must be a URL; anything else throws ClassCastException before any stream is
		// opened.
		URL file = (URL)f;
		InputStream fis = null;
		try {
			fis = initInputStream(new BufferedInputStream(file.openStream()));
			
			documentManager.setDocumentURL(file);
			gridPanel.setName(file.getPath());

			ParserWithInput pi = ParserWithInput.getParserWithInput();
			Document d = pi.getParser().parse(pi.createInput(fis));
			Element root = d.getDocumentElement();

			gridPanel.setRootElement(root);
		}
		catch (IOException ie) {
			cat.error("Failed to load panel file", ie);
		}
		finally {
			// fis stays null if opening the stream fails, leaving nothing to close.
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Exception e) {}
			}
		}
	}
	
}
