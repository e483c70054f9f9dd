package com.tallarix.common.oglml.widgets;

import javax.swing.JPanel;

/**
 * The empty slot a dropspot element stands for; a dropped element replaces it.
 */
public class DropSpotPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public DropSpotPanel() {
		setOpaque(false);
	}
}
