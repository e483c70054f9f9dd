package com.tallarix.swingbean.table;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

/**
 * Edits cell text in a text component, where Enter inserts a line break. Editing stops when the
 * focus leaves the table or another cell is clicked.
 */
public class MultiLineTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private final JTextComponent edit;
	private int clickCountToStart = 2;

	public MultiLineTableCellEditor(JTable table, JTextComponent editComponent) {
		edit = editComponent;
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	public void setClickCountToStart(int count) {
		clickCountToStart = count;
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= clickCountToStart;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		edit.setText(value == null ? "" : value.toString());
		return edit;
	}

	@Override
	public Object getCellEditorValue() {
		return edit.getText();
	}
}
