/*
 * Edits "lookup" elements as a key/value table, with checkboxes for multiline values and ogScript
 * code. canEdit accepts only an existing element tagged "lookup". addAttributesToEditor loads
 * keyed "entry" children into one table model, adds a trailing blank row, and registers a
 * replacement fixer that writes the table and checkbox state back into the replacement element.
 * updateTable swaps the cell editors and renderers whenever a checkbox changes. The model is
 * shared by the row-appending listener, the dirty-marking listener, the fixer and the key editors
 * that delete rows.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.PanelEditorSyntaxTextArea;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.swingbean.table.MultiLineTableCellEditor;
import com.tallarix.swingbean.table.MultiLineTableCellRenderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tag editor provider for lookup elements; every piece of per-edit UI state lives in local
 * variables captured by the anonymous listeners and the fixer, so the provider itself holds no
 * fields.
 */
public class LookupEditor implements ITagEditorProvider {
	/**
	 * The fully qualified class name, returned by the fixer as its identifier.
	 */
	public static final String FIXER_ID = LookupEditor.class.getName();
	
	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor,
			final ISelectionAcceptor target, ISelectionDropEvent event) {
		// Both flags stay false for a new element; an existing element's attributes may set them
		// below.
		boolean isCode = false;
		boolean isMultiline = false;
		
		final JCheckBox supportMultiline = new JCheckBox("Support multiline values");
		final JCheckBox code = new JCheckBox("ogScript Code");
		
		final JTable table = new JTable();
		
		Collection<Object[]> col = new LinkedList<Object[]>();
		if (editor.getExistingElement()!= null) {
			// Only the exact string "true" turns a flag on, so "TRUE" or a missing attribute
			// leaves it off.
			isMultiline = "true".equals(editor.getExistingElement().getAttribute("multiline"));
			isCode = "true".equals(editor.getExistingElement().getAttribute("code"));
			NodeList nl = editor.getExistingElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node instanceof Element) {
					Element elem = (Element) node;
					if (elem.getTagName().equals("entry") && elem.hasAttribute("key")) {
						String txt = XMLUtils.getSimpleTextContent(elem);
						// Multiline is forced on when any entry's text holds a newline, even
						// without the attribute, so such values are not shown in a single-line
						// editor.
						isMultiline = isMultiline || (txt != null && txt.contains("\n"));
						col.add(new Object[] {elem.getAttribute("key"),txt});
					}
				}
			}
			
			
		}
		
		code.setSelected(isCode);
		supportMultiline.setSelected(isMultiline);
		// A blank row always ends the table so there is a place to type a new key; an element with
		// no entries yields just this row.
		col.add(new Object[] {"",""});
		
		final DefaultTableModel model  = new DefaultTableModel(
				col.toArray(new Object[col.size()][]),new String[] { "Key", "Value" }); 
		
		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// Keeps a blank row at the end: an UPDATE whose last-row key is no longer ""
				// appends another blank row. Typing "a" into the blank row's key adds a row. The
				// append fires an INSERT event, so it does not loop.
				if (e.getType() == TableModelEvent.UPDATE && !"".equals(model.getValueAt(model.getRowCount()-1, 0))) {
					model.insertRow(model.getRowCount(), new Object[] {"",""});
					table.setEditingColumn(0);
					table.setEditingRow(table.getRowCount()-1);
				}
			}
			
		});
		table.setModel(model);
		// The key column is capped at 200 pixels, and AUTO_RESIZE_LAST_COLUMN gives the rest of
		// the width to the value column.
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		table.getColumnModel().getColumn(0).setMaxWidth(200);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		updateTable(table, code.isSelected(), supportMultiline.isSelected(), target.getContext());
		
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any edit in progress is cancelled, not committed, before updateTable installs
				// new editors.
				TableCellEditor tce = table.getCellEditor();
				if (tce != null) {
					tce.cancelCellEditing();
				}
				updateTable(table, code.isSelected(), supportMultiline.isSelected(), target.getContext());
			}
		};
		
		supportMultiline.addActionListener(al);
		code.addActionListener(al);
		
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setCellSelectionEnabled(true);
		

		// Runs when the editor builds the replacement element, reading the checkboxes and the
		// model as they are at that moment.
		final IValidatingReplacementFixer fixer = new IValidatingReplacementFixer() {

			private boolean dirty = false;
			
			@Override
			public String getFixerID() {
				return FIXER_ID;
			}

			@Override
			public Element fixReplacement(IOGLMLEditor editor,
					Element replacement) throws OGLMLException {
				// Commits a value still being typed; otherwise the last edited cell would be left
				// out of the element.
				if (table.getCellEditor() != null) {
					table.getCellEditor().stopCellEditing();
				}
				// Unchecked options remove the attribute rather than writing "false".
				if (supportMultiline.isSelected()) {
					replacement.setAttribute("multiline", "true");
				} else {
					replacement.removeAttribute("multiline");
				}
				if (code.isSelected()) {
					replacement.setAttribute("code", "true");
				} else {
					replacement.removeAttribute("code");
				}
				
				// Existing entry elements with a key attribute are reused in document order for rows
				// with non-empty keys; leftover keyed entries are removed and any remaining rows are appended as new
				// entries. Rows with an empty key never produce an entry.
				int row = 0;
				// Removal waits until after the loop because getChildNodes returns a live
				// NodeList, and removing children during the scan would shift indices and skip
				// nodes.
				Collection<Node> nodesToRemove = new LinkedList<Node>();
				NodeList nl = replacement.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node instanceof Element) {
						Element elem = (Element) node;
						if (elem.getTagName().equals("entry") && elem.hasAttribute("key")) {
							// The row index does not advance past an empty key, so it stops reuse.
							// For rows [a, b, ""] and three keyed entries, the first two get a and
							// b, the third is removed, and the while loop appends nothing.
							if (row < model.getRowCount() && model.getValueAt(row, 0) != null && !model.getValueAt(row, 0).toString().isEmpty()) {
								elem.setAttribute("key", model.getValueAt(row, 0).toString().trim());
								// A null value writes empty text; setTextContent replaces all
								// existing children of the entry.
								elem.setTextContent(model.getValueAt(row, 1) == null ? "" : model.getValueAt(row, 1).toString().trim());
								row++;
							} else {
								nodesToRemove.add(node);
							}
						}
					}
				}
				for (Node node : nodesToRemove) {
					replacement.removeChild(node);
				}
				while (row < model.getRowCount()) {
					if (row < model.getRowCount() && model.getValueAt(row, 0) != null && !model.getValueAt(row, 0).toString().isEmpty()) {
						// New entries are created in the replacement's own document and appended
						// after all existing children.
						Element elem = replacement.getOwnerDocument().createElement("entry");
						elem.setAttribute("key", model.getValueAt(row, 0).toString().trim());
						elem.setTextContent(model.getValueAt(row, 1) == null ? "" : model.getValueAt(row, 1).toString().trim());
						replacement.appendChild(elem);
					}
					row++;
				}
				
				return replacement;
			}

			@Override
			public boolean isDirty() {
				return dirty;
			}

			@Override
			public void markDirty() {
				dirty = true;
			}

			@Override
			public void markClean() {
				dirty = false;
			}

			@Override
			public String getStateMessage() {
				// This fixer never reports a state message.
				return null;
			}
			
		};
		// A second listener on the same model marks the fixer dirty on any model change, including
		// the automatic blank-row insert; toggling a checkbox changes no model data and does not
		// mark it.
		table.getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				fixer.markDirty();
			}
		});
		editor.addReplacementFixer(fixer);
		
		JPanel panel = editor.getComponentForCategory("Tag Attributes", "Lookup Entries");
		AbstractOGLMLEditor.addParameter(panel, "", supportMultiline, false, false);
		AbstractOGLMLEditor.addParameter(panel, "", code, false, false);

		// The horizontal scrollbar is disabled so the value column follows the panel width through
		// the last-column auto-resize.
		JScrollPane jsp = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		UIUtils.formatInsetJPanel(jsp);
		panel.putClientProperty("SelfScroll", Boolean.TRUE);
		AbstractOGLMLEditor.addParameter(panel, "Lookup Entries", jsp, true, true);

		
		return true;
	}
	
	/**
	 * Builds new editors and renderers on each call. The key column always gets a single-line
	 * editor that cleans keys. The value column gets the default single-line pair, a plain
	 * multi-line pair, or JavaScript-highlighted syntax areas.
	 */
	protected void updateTable(final JTable table, boolean code, boolean multiline, IStyledElementContext context) {

		final DefaultCellEditor singleLineEditor =  new DefaultCellEditor(new JTextField()) {
			private static final long serialVersionUID = 1L;

			/* (non-Javadoc)
			 * @see javax.swing.DefaultCellEditor#getCellEditorValue()
			 */
			@Override
			public Object getCellEditorValue() {
				// Only key edits are cleaned and can delete rows; value edits return the text
				// field's value unchanged.
				if (table.getEditingColumn() == 0) {
					Object obj =  super.getCellEditorValue();
					// An emptied key removes its row, unless it is the trailing blank row
					if ((obj == null || obj.toString().isEmpty()) && table.getEditingRow() != table.getRowCount()-1) {
						// The row is captured now because the removal is deferred with invokeLater
						// until the current edit has finished; the row-count check in the runnable
						// covers a table that has shrunk in the meantime.
						final int editingRow = table.getEditingRow();
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								if (editingRow < table.getModel().getRowCount()) {
									TableCellEditor editor = table.getCellEditor();
									if (editor != null)
										editor.cancelCellEditing();
									( (DefaultTableModel) table.getModel()).removeRow(editingRow);
								}
							}
						});
					}
					// Keeps only ASCII letters, digits and dots, so "my key-1.x" becomes
					// "mykey1.x".
					obj = obj.toString().replaceAll("[^a-zA-Z0-9\\.]","");	
					return obj;
				}
				return super.getCellEditorValue();
			}
		};
		// Editing starts on a single click instead of the default double click.
		singleLineEditor.setClickCountToStart(1);


		if (!code && !multiline) {
			// Single-line mode reuses the table's default Object renderer for values.
			TableCellRenderer singleLineRenderer = table.getDefaultRenderer(Object.class);
			// Row height is taken from the text field's preferred height, then applied to each row
			// individually.
			table.setRowHeight(singleLineEditor.getComponent().getPreferredSize().height);
			singleLineEditor.setClickCountToStart(1);
			table.getColumnModel().getColumn(1).setCellEditor(singleLineEditor);
			table.getColumnModel().getColumn(1).setCellRenderer(singleLineRenderer);
			for (int i = 0; i < table.getRowCount(); i++) {
				table.setRowHeight(i, table.getRowHeight());
			}
		} else {
			JTextComponent render = null;
			JTextComponent edit = null;
			// Code mode uses two separate PanelEditorSyntaxTextArea instances, one for editing and
			// one for rendering, with the same JavaScript style and no line wrapping.
			if (code) {
				RSyntaxTextArea textEntry;

				textEntry = new PanelEditorSyntaxTextArea(context);
				textEntry.setSyntaxEditingStyle(RSyntaxTextArea.SYNTAX_STYLE_JAVASCRIPT);
				textEntry.setCodeFoldingEnabled(true);
				textEntry.setAntiAliasingEnabled(true);
				textEntry.setCloseCurlyBraces(true);
				textEntry.setLineWrap(false);
				edit = textEntry;

				RSyntaxTextArea textView;
				textView = new PanelEditorSyntaxTextArea(context);
				textView.setSyntaxEditingStyle(RSyntaxTextArea.SYNTAX_STYLE_JAVASCRIPT);
				textView.setCodeFoldingEnabled(true);
				textView.setAntiAliasingEnabled(true);
				textView.setCloseCurlyBraces(true);
				textView.setLineWrap(false);
				render = textView;

			} else {
				// Plain multiline values render in a JTextPane and edit in a JTextArea.
				render = new JTextPane();
				edit = new JTextArea();
			}
			MultiLineTableCellRenderer multiLineRenderer = new MultiLineTableCellRenderer(table, render);
			MultiLineTableCellEditor multiLineEditor = new MultiLineTableCellEditor(table, edit) {
				private static final long serialVersionUID = 1L;
				public Object getCellEditorValue() { 			
					if (table.getEditingColumn() == 0) {
						Object obj =  super.getCellEditorValue();
						if ((obj == null || obj.toString().isEmpty()) && table.getEditingRow() != table.getRowCount()-1) {
							final int editingRow = table.getEditingRow();
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (editingRow < table.getModel().getRowCount() && table.getModel().getRowCount() > 1) {
										TableCellEditor editor = table.getCellEditor();
										if (editor != null)
											editor.cancelCellEditing();
										( (DefaultTableModel) table.getModel()).removeRow(editingRow);
									}
								}

							});
						}
						obj = obj.toString().replaceAll("[^a-zA-Z0-9\\.]","");	
						return obj;
					}
					return super.getCellEditorValue();
				} 
			}; 

			multiLineEditor.setClickCountToStart(1);
			table.getColumnModel().getColumn(1).setCellEditor(multiLineEditor);
			table.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);
			
		}
		// The key column gets the cleaning single-line editor in every mode.
		table.getColumnModel().getColumn(0).setCellEditor(singleLineEditor);
		// Repaints so existing cells are drawn with the newly installed renderers.
		table.repaint();
	}
	
	

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		
		isTopMostTarget(target);
		// Accepts only an existing element whose tag is "lookup"; with no existing element it
		// returns false.
		if (editor.getExistingElement() != null && "lookup".equals(editor.getExistingElement().getTagName())) {
			return true;
		}
		return false;
	}

	/**
	 * Walks up the ancestors of the target's component, starting at its parent, and returns false
	 * as soon as any JComponent ancestor carries an ISelectionAcceptor under the "dropHelper"
	 * client property; it returns true when no ancestor does.
	 */
	protected boolean isTopMostTarget(ISelectionAcceptor target) {
		Component myComponent = target.getComponent().getParent();
		while (myComponent != null)
		{
			if (myComponent instanceof JComponent) {
				Object helper = ((JComponent)myComponent).getClientProperty("dropHelper");
				if (helper instanceof ISelectionAcceptor) {
					return false;
				}
			}
			myComponent = myComponent.getParent();
		}
		return true;
	}

}
