package com.tallarix.swingbean.chooser;

import java.awt.Component;
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser with the members of {@link javax.swing.JFileChooser} that the editors use.
 */
public interface IFileChooser {

	void setCurrentDirectory(File dir);

	File getCurrentDirectory();

	void setSelectedFile(File file);

	File getSelectedFile();

	/** Returns {@link javax.swing.JFileChooser#APPROVE_OPTION} when the user approves. */
	int showOpenDialog(Component parent);

	void addChoosableFileFilter(FileFilter filter);

	FileFilter getAcceptAllFileFilter();
}
