package com.tallarix.swingbean.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Modal dialogs around a content component. OK closes only when the content's input verifier (if
 * any) accepts it; cancel or closing the window does not verify.
 */
public final class StateValidatingDialog {

	private StateValidatingDialog() {
	}

	/** Shows a dialog with one button acting as OK; returns true when it was closed with it. */
	public static boolean showDialog(Component parent, JComponent content, String title, String buttonText) {
		return showDialog(parent, content, title, null, buttonText, null);
	}

	public static boolean showDialog(Component parent, JComponent content, String title, String cancelText, String okText) {
		return showDialog(parent, content, title, cancelText, okText, null);
	}

	/**
	 * Blocks until the dialog closes and returns true only when it was closed with OK. onClose (may
	 * be null) runs once after the dialog closed, however it was closed.
	 */
	public static boolean showDialog(Component parent, JComponent content, String title, String cancelText, String okText,
			Runnable onClose) {
		Window owner = parent instanceof Window ? (Window) parent : parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		JDialog dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		boolean[] ok = {false};
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (cancelText != null) {
			JButton cancel = new JButton(cancelText);
			cancel.addActionListener(e -> dialog.dispose());
			buttons.add(cancel);
		}
		JButton okButton = new JButton(okText);
		okButton.addActionListener(e -> {
			InputVerifier verifier = content.getInputVerifier();
			if (verifier == null || verifier.verify(content)) {
				ok[0] = true;
				dialog.dispose();
			}
		});
		buttons.add(okButton);
		dialog.getContentPane().add(content, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(true);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		try {
			dialog.setVisible(true);
		} finally {
			if (onClose != null) {
				onClose.run();
			}
		}
		return ok[0];
	}
}
