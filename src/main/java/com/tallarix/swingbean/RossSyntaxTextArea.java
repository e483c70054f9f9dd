package com.tallarix.swingbean;

import javax.swing.ToolTipManager;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Syntax text area that registers itself with the tooltip manager, so that subclasses'
 * {@code getToolTipText(MouseEvent)} is asked.
 */
public class RossSyntaxTextArea extends RSyntaxTextArea {

	public RossSyntaxTextArea() {
		ToolTipManager.sharedInstance().registerComponent(this);
	}
}
