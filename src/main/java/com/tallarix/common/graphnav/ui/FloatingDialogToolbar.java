/*
 * Shows the glass toolbar's button panel in an undecorated, draggable "Edit Mode" dialog placed
 * beside the glass. showDialog builds the dialog lazily, and only once the glass is visible and
 * displayable; it then syncs the mode, positions and shows the dialog, and hands focus back to the
 * glass later. hideDialog disposes the dialog and clears the active target, so the next showDialog
 * rebuilds it. setActiveTarget repacks the dialog when the button set changes, and hasFocus
 * reports window activation.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.lnf.UIUtils;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class FloatingDialogToolbar extends AbstractGlassToolbar {

	private JDialog dialog;

	public JDialog getDialog() {
		return dialog;
	}

	@Override
	public void showDialog() {
		initUI();

		if (dialog == null) {
			// If the glass is not on screen yet, no dialog is built; the mode is still synced
			// below and the method returns before positioning.
			if (getGlass().isVisible() && getGlass().isDisplayable()) {
				dialog = new JDialog(SwingUtilities.getWindowAncestor(getGlass()));
				if ("MacOSX".equals(System.getProperty("org.osgi.framework.os.name"))) {
					dialog.setAlwaysOnTop(true);
				}
				dialog.setUndecorated(true);
				// Raising the toolbar on each focus gain of the glass must not take the focus from it.
				dialog.setAutoRequestFocus(false);

				dialog.getContentPane().setLayout(new GridBagLayout());

				JLabel dragLabel = new JLabel("Edit Mode", SwingConstants.CENTER);
				dragLabel.setFont(dragLabel.getFont().deriveFont(Font.BOLD));
				dragLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
				dialog.getContentPane().add(dragLabel,
						new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
								GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

				dialog.getContentPane().add(getButtonPanel(),
						new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
								GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

				// Moves the dialog by the change between successive screen positions of the
				// cursor. Screen coordinates are used so the label moving under the cursor does
				// not skew the delta: a press at (500,300) and a drag to (510,305) moves it by
				// (10,5).
				MouseAdapter adapter = new MouseAdapter() {

					private Point pressPoint = null;

					@Override
					public void mouseDragged(MouseEvent e) {
						// If the dialog was disposed mid-drag, it is hidden and the event dropped.
						if (dialog == null || !dialog.isShowing()) {
							hideDialog();
							return;
						}
						// A drag with no recorded press only records the start point.
						if (pressPoint == null) {
							pressPoint = e.getPoint();
							SwingUtilities.convertPointToScreen(pressPoint, e.getComponent());
							return;
						}

						Point oldLocation = dialog.getLocation();
						Point newPoint = e.getPoint();
						SwingUtilities.convertPointToScreen(newPoint, e.getComponent());
						dialog.setLocation(oldLocation.x + (newPoint.x - pressPoint.x),
								oldLocation.y + (newPoint.y - pressPoint.y));
						pressPoint = newPoint;
					}

					@Override
					public void mousePressed(MouseEvent e) {
						pressPoint = e.getPoint();
						SwingUtilities.convertPointToScreen(pressPoint, e.getComponent());
						SwingUtilities.getWindowAncestor(e.getComponent()).toFront();
					}
				};
				dragLabel.addMouseMotionListener(adapter);
				dragLabel.addMouseListener(adapter);

				UIUtils.formatInsetJPanel(dialog.getContentPane());
				((JComponent) dialog.getContentPane()).setOpaque(true);
				// The toolbar is updated before pack so the size includes the current buttons.
				getGlass().updateToolbar();
				dialog.pack();
			}
		}

		setMode(getGlass().getMode());

		if (dialog == null) {
			return;
		}

		Point locationOnScreen = getGlass().getLocationOnScreen();
		// Places the dialog's right edge at the glass's left edge, clamped to the screen origin: a
		// glass at x 100 with a dialog 150 wide gives max(0, -50) = 0.
		locationOnScreen.x = Math.max(0, locationOnScreen.x - dialog.getWidth());
		locationOnScreen.y = Math.max(0, locationOnScreen.y);
		dialog.setLocation(locationOnScreen);
		dialog.setVisible(true);
		dialog.pack();

		// Deferred so the glass takes focus back after the dialog has been shown; a close() before
		// then leaves no glass.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				GridGlass g = getGlass();
				if(g != null && g.isVisible() && g.isDisplayable()) {
					g.requestFocus();
				}
			}
		});
	}

	@Override
	public void hideDialog() {
		// Clearing the field makes the next showDialog build a fresh dialog.
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
			setActiveTarget(null);
		}
	}

	@Override
	public void setActiveTarget(ISelectionAcceptor ctx) {
		super.setActiveTarget(ctx);
		if (dialog != null) {
			dialog.getContentPane().doLayout();
			// The dialog is resized to its content's preferred size because the button set can
			// change with the target.
			dialog.setSize(dialog.getContentPane().getPreferredSize());
			dialog.pack();
			dialog.repaint();
		}
	}

	@Override
	public boolean hasFocus() {
		// True only while the dialog window is active, not when the glass holds focus.
		if (dialog != null && dialog.isActive()) {
			return true;
		}
		return false;
	}

}
