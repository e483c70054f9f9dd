package com.tallarix.common.oglml.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Controller of a combo-like control (a display component plus an open button) whose drop-down
 * is a balloon of arbitrary contents shown under the control.
 */
public abstract class ComboBalloonTipControl {
	private final JComponent display;
	private JPanel combo;
	private JPopupMenu balloon;
	private long closedAt;

	public ComboBalloonTipControl(JComponent display) {
		this.display = display;
	}

	/** Asked for the balloon contents each time the balloon opens. */
	protected abstract Component createBalloonContents();

	/** The control to put in a layout; it is disabled to stop the balloon from opening. */
	public JComponent getComboControl() {
		if (combo == null) {
			combo = new JPanel(new BorderLayout()) {
				private static final long serialVersionUID = 1L;

				@Override
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
					for (Component c : getComponents()) {
						c.setEnabled(enabled);
					}
				}
			};
			combo.setBorder(UIManager.getBorder("TextField.border"));
			BasicArrowButton button = new BasicArrowButton(SwingConstants.SOUTH);
			button.setFocusable(false);
			combo.add(display, BorderLayout.CENTER);
			combo.add(button, BorderLayout.EAST);
			MouseAdapter opener = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// the press that just closed the balloon does not reopen it
					if (e.getWhen() != closedAt) {
						open();
					}
				}
			};
			button.addMouseListener(opener);
			display.addMouseListener(opener);
		}
		return combo;
	}

	private void open() {
		JComponent c = getComboControl();
		if (!c.isEnabled() || !c.isShowing()) {
			return;
		}
		balloon = new JPopupMenu();
		balloon.setLayout(new BorderLayout());
		balloon.add(createBalloonContents(), BorderLayout.CENTER);
		balloon.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				closedAt = EventQueue.getMostRecentEventTime();
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		balloon.show(c, 0, c.getHeight());
	}

	/** Hides the balloon; safe when nothing is showing. */
	public void hide() {
		if (balloon != null) {
			balloon.setVisible(false);
		}
	}

	/** Hides the balloon and lets go of it. */
	public void close() {
		hide();
		balloon = null;
	}
}
