package com.tallarix.common.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Resolves paths against a context's document location, the URL in its "srcurl" attribute.
 */
public final class ContextUtils {

	private ContextUtils() {
	}

	/**
	 * @return path resolved against the context's base; an absolute path or URL stays as it is
	 * @throws MalformedURLException when the path cannot form a URL, e.g. relative with no base
	 */
	public static URL getFromPath(ISimpleContext ctx, String path) throws MalformedURLException {
		File file = new File(path);
		if (file.isAbsolute()) {
			return file.toURI().toURL();
		}
		URI uri;
		try {
			uri = new URI(path);
		} catch (URISyntaxException e) {
			try {
				uri = new URI(null, null, path, null);
			} catch (URISyntaxException e1) {
				throw new MalformedURLException(e1.getMessage());
			}
		}
		return new URL((URL) ctx.getAttribute("srcurl"), uri.toString());
	}

	/** @return the resolved path as a file, existing or not, or null if it is no local file */
	public static File getAsFile(ISimpleContext ctx, String path) {
		try {
			URL url = getFromPath(ctx, path);
			return "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
		} catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * @return the nearest existing directory of the resolved path, else of the base's directory,
	 *         else null
	 */
	public static File getDirectory(ISimpleContext ctx, String path) {
		File file = getAsFile(ctx, path);
		if (file == null) {
			file = getAsFile(ctx, ".");
		}
		while (file != null && !file.isDirectory()) {
			file = file.getParentFile();
		}
		return file;
	}

	/**
	 * @return uri relative to the base's directory ('/' separated, URI-encoded) when it lies under
	 *         it, otherwise its absolute form
	 */
	public static String getRelativePath(ISimpleContext ctx, URI uri) {
		URL base = (URL) ctx.getAttribute("srcurl");
		if (base != null) {
			try {
				URI rel = base.toURI().resolve(".").relativize(uri);
				if (!rel.isAbsolute()) {
					return rel.toString();
				}
			} catch (URISyntaxException e) {
				// not a valid URI: keep the absolute form
			}
		}
		return uri.toString();
	}
}
