package com.tallarix.swingbean.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * Renders cell text, line breaks included, in a text component, and sets each row's height to fit.
 */
public class MultiLineTableCellRenderer implements TableCellRenderer {

	private final JTextComponent render;

	public MultiLineTableCellRenderer(JTable table, JTextComponent renderComponent) {
		render = renderComponent;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		render.setText(value == null ? "" : value.toString());
		render.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		render.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		render.setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
		int height = Math.max(render.getPreferredSize().height, table.getRowHeight());
		if (table.getRowHeight(row) != height) {
			table.setRowHeight(row, height);
		}
		return render;
	}
}
