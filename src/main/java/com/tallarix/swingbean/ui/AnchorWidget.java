package com.tallarix.swingbean.ui;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A 3x3 grid of toggles choosing an anchor position (-1 none, 0 centre, 1 north ... 8 north-west,
 * clockwise). The type picks the positions offered: 0 all, 1 centre and N/E/S/W, 2 the corners,
 * 4 centre and E/W. Changes fire the bound property "value".
 */
public class AnchorWidget extends JPanel {

	/** Positions in grid order, top-left to bottom-right. */
	private static final int[] GRID = {8, 1, 2, 7, 0, 3, 6, 5, 4};
	private final JToggleButton[] buttons = new JToggleButton[9];
	private int value = -1;

	public AnchorWidget(int type) {
		super(new GridLayout(3, 3, 2, 2));
		String offered = type == 1 ? "01357" : type == 2 ? "2468" : type == 4 ? "037" : "012345678";
		for (int pos : GRID) {
			if (offered.indexOf('0' + pos) < 0) {
				add(new JLabel());
				continue;
			}
			JToggleButton b = new JToggleButton();
			b.setOpaque(true);
			b.setContentAreaFilled(true);
			b.setFocusPainted(false);
			b.setPreferredSize(new Dimension(24, 24));
			b.addActionListener(e -> setValue(pos));
			buttons[pos] = b;
			add(b);
		}
	}

	public int getValue() {
		return value;
	}

	/** Selects the toggle of the value (-1 selects none) and fires "value" if it changed. */
	public void setValue(int value) {
		int old = this.value;
		this.value = value;
		for (int i = 0; i < 9; i++) {
			if (buttons[i] != null) {
				buttons[i].setSelected(i == value);
			}
		}
		firePropertyChange("value", old, value);
	}

	/** Returns the toggle of a position, or null when this type does not offer it. */
	public JToggleButton getUIButton(int position) {
		return position >= 0 && position < 9 ? buttons[position] : null;
	}
}
