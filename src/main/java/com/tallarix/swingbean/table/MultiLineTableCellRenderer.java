/*
 * Draws each cell's text through one shared text component and grows row heights to fit. Every
 * render records the cell's needed height in a row-to-column cache, and the row gets the largest
 * cached height in that row, never less than the table's default row height.
 */
package com.tallarix.swingbean.table;

import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * Renders cell text, line breaks included, in a text component, and sets each row's height to fit.
 */
public class MultiLineTableCellRenderer implements TableCellRenderer {

	private final JTextComponent render;

	private final Map<Integer, Map<Integer, Integer>> cellHeights = new HashMap<>();

	public MultiLineTableCellRenderer(JTable table, JTextComponent renderComponent) {
		render = renderComponent;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		render.setText(value == null ? "" : value.toString());
		render.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		render.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		// Giving the component the column's width lets a wrapping component report the height it
		// needs at that width.
		render.setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
		int height = Math.max(render.getPreferredSize().height, table.getRowHeight());
		Map<Integer, Integer> rowHeights = cellHeights.computeIfAbsent(row, r -> new HashMap<>());
		rowHeights.put(column, height);
		// Example: row 2 has cached 16 for column 0 and 48 for column 1, so the row height becomes
		// 48. The call is skipped when the height is unchanged, since setRowHeight lays out and
		// repaints the table.
		int rowHeight = Collections.max(rowHeights.values());
		if (table.getRowHeight(row) != rowHeight) {
			table.setRowHeight(row, rowHeight);
		}
		return render;
	}
}
