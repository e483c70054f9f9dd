/*
 * Hides a popup menu when the context's edit mode changes, and detaches itself once the menu hides
 * or is cancelled. initialize hooks it to both the context and the menu. Either menu event calls
 * close, which unhooks it from the context through the base class and then from the menu.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class EditModePopupMenuListener extends EditModeChangeListener implements PopupMenuListener {
	private final JPopupMenu popupMenu;

	public EditModePopupMenuListener(final IStyledElementContext<Component> context, final JPopupMenu theMenu) {
		super(context);
		this.popupMenu = theMenu;
	}

	public void initialize() {
		super.initialize();
		if (popupMenu == null) {
			return;
		}
		popupMenu.addPopupMenuListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Runs on the Swing event thread. Hiding a showing menu fires
		// popupMenuWillBecomeInvisible, which then closes this listener.
		SwingUtilities.invokeLater(() -> {
			if (popupMenu == null) {
				return;
			}
			popupMenu.setVisible(false);
		});
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// no op
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		close();
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		close();
	}

	@Override
	public void close() {
		// A cancelled menu can call close twice. The base guard limits the context removal to one
		// run, and removing the menu listener again has no effect.
		super.close();
		if (popupMenu == null) {
			return;
		}
		popupMenu.removePopupMenuListener(this);
	}

}
