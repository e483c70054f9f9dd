package com.tallarix.swingbean.table;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

/**
 * A table of strings that always keeps one blank row at the end: filling it in appends a new one.
 * Any user edit marks it dirty.
 */
public class SimpleStringTable {

	private final DefaultTableModel model = new DefaultTableModel();
	private final JTable table = new JTable(model);
	private boolean dirty;

	public SimpleStringTable() {
		model.addTableModelListener(e -> {
			if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0) {
				dirty = true;
				ensureBlankRow();
			}
		});
	}

	/** Replaces columns and rows; short rows are padded with "". */
	public void setValues(String[] columnNames, Object[][] rows) {
		Object[][] data = new Object[rows.length][columnNames.length];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < columnNames.length; c++) {
				data[r][c] = c < rows[r].length && rows[r][c] != null ? rows[r][c].toString() : "";
			}
		}
		model.setDataVector(data, columnNames);
		ensureBlankRow();
	}

	private void ensureBlankRow() {
		int last = model.getRowCount() - 1;
		for (int c = 0; last >= 0 && c < model.getColumnCount(); c++) {
			if (!cell(last, c).isEmpty()) {
				last = -1;
			}
		}
		if (last < 0) {
			model.addRow(new Object[0]);
		}
	}

	private String cell(int row, int column) {
		Object v = model.getValueAt(row, column);
		return v == null ? "" : v.toString();
	}

	/** Returns all rows, blank ones included; an empty cell is "". */
	public String[][] getValues() {
		String[][] values = new String[model.getRowCount()][model.getColumnCount()];
		for (int r = 0; r < values.length; r++) {
			for (int c = 0; c < values[r].length; c++) {
				values[r][c] = cell(r, c);
			}
		}
		return values;
	}

	public JTable getTable() {
		return table;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void markClean() {
		dirty = false;
	}
}
