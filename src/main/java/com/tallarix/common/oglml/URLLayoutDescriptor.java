package com.tallarix.common.oglml;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Describes the layout to build: a document given directly, or the one loaded (and cached) from a URL.
 */
public class URLLayoutDescriptor {
	private static final Map<String, Document> CACHE = new HashMap<String, Document>();

	private String url;
	private Document document;

	/** Drops every cached entry that holds doc, so the next build reads the document again. */
	public static void clearDescriptorCache(Document doc) {
		synchronized (CACHE) {
			CACHE.values().removeIf(d -> d == doc);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDocument(Document doc) {
		this.document = doc;
	}

	/** @return the root element of the set document, else of the document at the URL */
	public Element getLayoutElement() throws OGLMLException {
		if (document == null && url != null) {
			synchronized (CACHE) {
				document = CACHE.get(url);
				if (document == null) {
					try (InputStream in = new URL(url).openStream()) {
						document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, url);
					} catch (Exception e) {
						throw new OGLMLException("Unable to load " + url, e);
					}
					CACHE.put(url, document);
				}
			}
		}
		return document == null ? null : document.getDocumentElement();
	}
}
