package com.tallarix.swingbean.chooser;

import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

/**
 * Creates file choosers.
 */
public final class FileChooserFactory {

	private FileChooserFactory() {
	}

	private static class SwingFileChooser extends JFileChooser implements IFileChooser {
		SwingFileChooser(File directory) {
			super(directory);
		}
	}

	/**
	 * Returns a new chooser starting in the directory (null: the default one), with the title
	 * (null: the default one), limited to image files when imagesOnly is set.
	 */
	public static IFileChooser createFileChooser(File directory, String title, boolean imagesOnly) {
		SwingFileChooser chooser = new SwingFileChooser(directory);
		if (title != null) {
			chooser.setDialogTitle(title);
		}
		if (imagesOnly) {
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setFileFilter(new ExtendedFileNameExtensionFilter("Images", ImageIO.getReaderFileSuffixes()));
		}
		return chooser;
	}
}
