package com.tallarix.common.oglml.widgets;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The component of a table element: a GridBagLayout panel whose direct children are the cells, each
 * carrying its constraints in the client property "GridBagConstraints".
 */
public class StyledTablePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private int rows;

	public StyledTablePanel() {
		super(new GridBagLayout());
		setOpaque(false);
	}

	/** Adds a cell at the place its constraints give. */
	public void addCell(Component cell, GridBagConstraints gbc) {
		if (cell instanceof JComponent) {
			((JComponent)cell).putClientProperty("GridBagConstraints", gbc);
		}
		add(cell, gbc);
		rows = Math.max(rows, gbc.gridy + 1);
	}

	/** @return the number of rows laid out */
	public int getNumRows() {
		return rows;
	}
}
