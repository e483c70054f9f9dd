/*
 * Filters by comparing only the text after a file name's last dot with each extension, ignoring
 * case, while directories always pass so the user can browse into them.
 */
package com.tallarix.swingbean.chooser;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter accepting directories and files with one of the given extensions, ignoring case.
 */
public class ExtendedFileNameExtensionFilter extends FileFilter {

	private final String description;
	private final String[] extensions;

	public ExtendedFileNameExtensionFilter(String description, String... extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		for (String ext : extensions) {
			// For "photo.tar.PNG" only "PNG" is compared, so "png" matches but "tar.png" does not;
			// a name with no dot matches no extension.
			if (dot >= 0 && name.substring(dot + 1).equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
