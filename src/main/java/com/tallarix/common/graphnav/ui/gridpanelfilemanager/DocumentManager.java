/*
 * Mutable holder pairing a panel's parsed XML document with its URL; both start null and are set
 * by the loader and by saving.
 */
package com.tallarix.common.graphnav.ui.gridpanelfilemanager;

import java.net.URL;

import org.w3c.dom.Document;

public class DocumentManager {
	private Document document;

	private URL documentURL;

	public Document getDocument() {
		return document;
	}

	public URL getDocumentURL() {
		return documentURL;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public void setDocumentURL(URL documentURL) {
		this.documentURL = documentURL;
	}
}
