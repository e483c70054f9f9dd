/*
 * Checks conversion between files and paths relative to the folder of a context's srcurl
 * attribute. context builds a minimal ISimpleContext that answers only srcurl, ignores the fetch
 * scope and drops all writes.
 */
package com.tallarix.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextUtilsTest {

	private static ISimpleContext context(URL srcurl) {
		return new ISimpleContext() {
			public Object getAttribute(String key) {
				return "srcurl".equals(key) ? srcurl : null;
			}

			public Object getAttribute(FetchScope scope, String key) {
				return getAttribute(key);
			}

			public void putAttribute(AttributeScope scope, String key, Object value) {
			}

			public void putAttribute(AttributeScope scope, String key, Object value, boolean fire) {
			}
		};
	}

	@Test
	void relativePathRoundTrip(@TempDir Path dir) throws Exception {
		// Folder and file names contain spaces, which exercises escaping between URIs and paths.
		File panelDir = dir.resolve("my panels").toFile();
		ISimpleContext ctx = context(new File(panelDir, "panel.grid").toURI().toURL());
		File inside = new File(panelDir, "img dir/a b.png");
		File outside = dir.resolve("other.png").toFile();

		String rel = ContextUtils.getRelativePath(ctx, inside.toURI());
		// The relative form has no scheme colon and no leading slash.
		assertFalse(rel.contains(":") || rel.startsWith("/"), rel);
		assertEquals(inside, ContextUtils.getAsFile(ctx, rel));
		assertEquals(inside, ContextUtils.getAsFile(ctx, "img dir/a b.png"));
		// A file outside the panel folder still maps back to the same file.
		assertEquals(outside, ContextUtils.getAsFile(ctx, ContextUtils.getRelativePath(ctx, outside.toURI())));
		assertEquals(new URI(ContextUtils.getFromPath(ctx, rel).toString()), inside.toURI());
	}
}
