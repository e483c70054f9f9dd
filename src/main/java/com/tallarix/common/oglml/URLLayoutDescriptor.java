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
	private boolean loadedFromUrl;

	/** Drops every cached entry that holds doc, so the next build reads the document again. */
	public static void clearDescriptorCache(Document doc) {
		synchronized (CACHE) {
			CACHE.values().removeIf(d -> d == doc);
		}
	}

	public void setUrl(String url) {
		this.url = url;
		if (loadedFromUrl) {
			this.document = null;
			loadedFromUrl = false;
		}
	}

	public void setDocument(Document doc) {
		this.document = doc;
		loadedFromUrl = false;
	}

	/** @return the root element of the set document, else of the document at the URL */
	public Element getLayoutElement() throws OGLMLException {
		if (document == null && url != null) {
			synchronized (CACHE) {
				document = CACHE.get(url);
				if (document == null) {
					try (InputStream in = new URL(url).openStream()) {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						document = factory.newDocumentBuilder().parse(in, url);
					} catch (Exception e) {
						throw new OGLMLException("Unable to load " + url, e);
					}
					CACHE.put(url, document);
				}
				loadedFromUrl = true;
			}
		}
		return document == null ? null : document.getDocumentElement();
	}
}
