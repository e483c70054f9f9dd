/*
 * Sets the Metal look and feel, then stores six extra colours in UIManager under keys of their
 * own.
 */
package com.tallarix.common.lnf;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Installs the application's look and feel and the extra UIManager colours the editor reads.
 */
public final class UISetup {

	private UISetup() {
	}

	public static void loadSwingUI() throws UnsupportedLookAndFeelException {
		UIManager.setLookAndFeel(new MetalLookAndFeel());
		// Each colour is a ColorUIResource. UIUtils.convertToStandardColor gives a plain Color
		// copy for callers that need one that is not a UIResource.
		UIManager.put("Color.selected", new ColorUIResource(0x4C9A2A));
		UIManager.put("Color.activetext", new ColorUIResource(0x000000));
		UIManager.put("Color.legacy.foreground", new ColorUIResource(0xE6E6E6));
		UIManager.put("Color.inputbg", new ColorUIResource(0xFFFFFF));
		UIManager.put("JPanel.darkBackground", new ColorUIResource(0xC8CDD4));
		UIManager.put("Menu.disabledBackground", new ColorUIResource(0xC0C0C0));
	}
}
