/*
 * Swing editor for a network command task: a subclass supplies the command options, their parsing
 * and the final result, and this class turns them into a command combo box, a two-column parameter
 * table and a wrapping description pane. Choosing a command rebuilds the table from that option's
 * parameter names and resizes the description. getScriptResult reads the selection and the typed
 * values back into a ParsedCommand for the subclass, while restoreCommand and getDescription map a
 * parsed script back onto the options. The commands array and the singleClick cell editor must
 * both exist before addEditorControls builds the controls that read them.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.text.StyledEditorKit;

/**
 * Network task editor that lets the user pick a command from a list supplied
 * by a subclass and enter values for that command's parameters.
 */

public abstract class AbstractCommandEditor extends AbstractNetworkTaskEditor {
	/**
	 * getDescription, restoreCommand and addEditorControls all read this array, so it must be set
	 * before any of them runs.
	 */
	private CommandComboOption[] commands;

	/**
	 * This list needs to be set by the sub classes of this class.
	 * 
	 * @param list
	 *            the list of commands
	 */
	public void setCommandList(CommandComboOption[] list) {
		commands = list;
		// The combo is null until addEditorControls has run; before that, only the array is stored
		// and the combo is later built from it.
		if (command != null) {
			DefaultComboBoxModel<CommandComboOption> dcbm = new DefaultComboBoxModel<CommandComboOption>(list);
			command.setModel(dcbm);
			// Selecting index 0 fires the item listeners, so the parameter table is rebuilt for
			// the first option; the list must be non-empty here, since JComboBox rejects an index
			// outside its model.
			command.setSelectedIndex(0);
		}
	}

	public CommandComboOption[] getCommands() {
		return commands;
	}

	private JComboBox command;
	private JTable commandParams;
	private JTextPane label;
	private DefaultCellEditor singleClick;

	protected abstract int getDefaultPort();

	protected abstract String getDefaultHost();

	@Override
	protected boolean isCallbackEnabled() {
		CommandComboOption selected = (CommandComboOption) command.getSelectedItem();
		// A callback is offered only when host and port are valid, a command is selected and that
		// option declares a callback description.
		if (isHostAndPortValid() && selected != null && selected.getCallbackDescription() != null)
			return true;
		return false;
	}

	@Override
	protected String getCallbackSignatureHelp() {
		CommandComboOption selected = (CommandComboOption) command.getSelectedItem();
		if (selected != null) {
			return selected.getCallbackDescription();
		}
		return null;
	}

	@Override
	public void validate() {
		// Both controls follow the host/port check, so nothing can be chosen or typed until a
		// valid target is entered.
		boolean enabled = isHostAndPortValid();

		command.setEnabled(enabled);
		commandParams.setEnabled(enabled);
		super.validate();
	}

	/**
	 * Adds the command selector, the parameter table and the description label
	 * to the given panel.
	 * 
	 * @param container
	 * @param y
	 *            the y coordinate of the grid (when you are done, you should
	 *            return the next y coordinate available)
	 */
	protected int addEditorControls(JPanel container, int y) {
		label = new JTextPane();
		label.setEditable(false);
		label.setFocusable(false);
		label.setEditorKit(new StyledEditorKit());
		label.setForeground(label.getForeground());
		// A 0x0 preferred size collapses the pane in the grid until a command with a description
		// is selected.
		label.setPreferredSize(new Dimension(0, 0));

		command = new JComboBox(commands);
		command.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				// Re-runs validate on each selection change so the callback state follows the new
				// command.
				validate();
			}
		});

		commandParams = new JTable();
		// singleClick is null until init creates it; the row height is matched to the text field
		// so the editor fits inside a row.
		if (singleClick != null)
			commandParams.setRowHeight(singleClick.getComponent().getPreferredSize().height);

		DefaultTableCellRenderer names = new DefaultTableCellRenderer();
		names.setOpaque(true);
		names.setHorizontalAlignment(SwingConstants.RIGHT);
		DefaultTableCellRenderer values = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				// The value column is displayed through getParameterValueToString, so subclasses
				// can show a name in place of a stored code.
				value = getParameterValueToString(value);
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		};
		values.setOpaque(true);
		values.setHorizontalAlignment(SwingConstants.LEFT);

		command.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				Object item;
				// The combo's current selection is read rather than the event's item, so both the
				// deselect and the select event rebuild for the new command.
				if ((item = command.getSelectedItem()) instanceof CommandComboOption) {
					CommandComboOption ncci = (CommandComboOption) item;
					if (ncci.getDescription() != null && ncci.getDescription().trim().length() != 0) {
						int width = label.getWidth();
						if (width < 200)
							width = 200;
						label.setPreferredSize(null);
						Dimension dim = label.getPreferredSize();
						if (dim.getWidth() < width) {
							label.setPreferredSize(dim);
						} else {
							// wrap the description over as many table rows as it needs
							int height = (int) (Math.ceil(dim.getWidth() / width) * commandParams.getRowHeight());
							label.setPreferredSize(new Dimension(width, height));
						}
						label.setText(ncci.getDescription());
					} else {
						label.setPreferredSize(new Dimension(0, 0));
						label.setText("");
					}

					if (ncci.getParams() != null) {
						String[] stringArray = ncci.getParams();
						Object[][] modelData = new Object[stringArray.length][];
						for (int i = 0; i < modelData.length; i++) {
							// Each parameter name becomes a row such as "port:" with an empty
							// value, which getScriptResult later reads from column 1.
							modelData[i] = new Object[] { stringArray[i] + ":", "" };
						}
						commandParams.setModel(new DefaultTableModel(modelData, new Object[] { "Param", "Value" }) {
							private static final long serialVersionUID = 29518547168227432L;

							public boolean isCellEditable(int row, int column) {
								// Only the value column is editable; the names in column 0 are
								// fixed labels.
								if (column > 0)
									return true;
								return false;
							};
						});
						if (singleClick != null)
							commandParams.setRowHeight(singleClick.getComponent().getPreferredSize().height);

						commandParams.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
						// The single-click editor is registered for column 1's class, so one click
						// starts editing a value.
						commandParams.setDefaultEditor(commandParams.getColumnClass(1), singleClick);
						commandParams.getColumnModel().getColumn(0).setCellRenderer(names);

						commandParams.getColumnModel().getColumn(1).setCellRenderer(values);

						commandParams.setEnabled(true);
						// Column 0 is held at 100 px and the last column takes the remaining
						// width.
						commandParams.getColumnModel().getColumn(0).setPreferredWidth(100);
						commandParams.getColumnModel().getColumn(0).setWidth(100);
						commandParams.getColumnModel().getColumn(0).setMaxWidth(100);
					} else {
						// An empty, disabled table makes getScriptResult send null parameters for
						// this command.
						commandParams.setModel(new DefaultTableModel());
						commandParams.setEnabled(false);
					}
				}
			}
		});

		// Adds three grid rows (combo, table, description), the last two spanning both columns,
		// and returns y + 3.
		container.add(new JLabel("Command: "), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		container.add(command, new GridBagConstraints(1, y, 1, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		y++;
		container.add(commandParams, new GridBagConstraints(0, y, 2, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		y++;
		container.add(label, new GridBagConstraints(0, y, 2, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		y++;

		return y;
	}

	protected abstract ParsedCommand parseCommand(ISimpleContext sc, String script);

	protected abstract TaskResult getScriptResult(ParsedCommand pc);

	protected TaskResult getScriptResult(String hostStr, String portStr, String callback) {
		// Returns null when validate has disabled the combo or nothing is selected.
		if (command.isEnabled() && command.getSelectedItem() instanceof CommandComboOption) {
			String cmd = null;
			String[] params = null;
			if (commandParams.isEnabled() && commandParams.getRowCount() > 0 && commandParams.getColumnCount() > 1) {
				TableCellEditor tce = commandParams.getCellEditor();
				if (tce != null) {
					// Commits a value that is still being typed; without this the table would
					// still hold the value from before the edit.
					tce.stopCellEditing();
				}
				params = new String[commandParams.getRowCount()];
				for (int i = 0; i < params.length; i++) {
					params[i] = commandParams.getValueAt(i, 1).toString();
				}
			}
			CommandComboOption ncci = (CommandComboOption) command.getSelectedItem();
			// cmd stays null when the option has no real command.
			if (ncci.getRealCmd() != null) {
				cmd = ncci.getRealCmd();
			}
			return getScriptResult(new ParsedCommand(hostStr, portStr, cmd, params, callback));
		} else {
			return null;
		}
	}

	protected boolean isEventPropertyToParameterEnabled() {
		return false;
	}

	/**
	 * String value of column 2 of the commandParams table
	 */
	protected String getParameterValueToString(Object value) {
		// When a subclass enables this, a value equal to an event property's real command is shown
		// as that property's name; the first match wins.
		if (isEventPropertyToParameterEnabled()) {
			CommandComboOption[] eventProperties = getEventProperties();
			if (value != null && eventProperties != null) {
				for (CommandComboOption ncci : eventProperties) {
					if (value.toString().equals(ncci.getRealCmd())) {
						value = ncci.getCmdName();
						break;
					}
				}
			}
		}
		// A null value stays null.
		if (value != null)
			return value.toString();
		return null;
	}

	public String getDescription(IStyledElementContext styledElemContext, String script,
			CommandComboOption[] eventProperties) {
		if (script == null)
			return null;
		ParsedCommand pc = parseCommand(styledElemContext, script);
		// A null script or one the subclass cannot parse gives no description.
		if (pc == null)
			return null;
		StringBuffer sb = new StringBuffer(getTypeName() + ": ");
		boolean restored = false;
		for (int i = 0; i < commands.length; i++) {
			CommandComboOption ncci = commands[i];
			// An option matches when its real command is equal and either both parameter lists
			// have the same non-zero length or the script has none and the option's list is null.
			// Example: params {"file","mode"} with values {"a.txt","r"} give "Type: Name (file
			// a.txt, mode r)".
			if (pc.getCommand().equals(ncci.getRealCmd())) {
				if (pc.getParameters() != null && pc.getParameters().length != 0) {
					if (ncci.getParams() != null && ncci.getParams().length == pc.getParameters().length) {
						restored = true;
						sb.append(ncci.getCmdName());
						sb.append(" (");
						int j = 0;
						for (j = 0; j < ncci.getParams().length; j++) {
							if (j > 0) {
								sb.append(", ");
							}
							sb.append(ncci.getParams()[j] + " " + getParameterValueToString(pc.getParameters()[j]));
						}
						sb.append(")");
						break;
					}
				} else {
					if (ncci.getParams() == null) {
						restored = true;
						sb.append(ncci.getCmdName());
						break;
					}
				}
			}
		}
		// An unmatched command is shown as its raw command line.
		if (!restored && pc.getCommandWithParameters() != null) {
			sb.append(pc.getCommandWithParameters());
		}
		String hostDesc = pc.getHostDescription();
		if (hostDesc != null) {
			sb.append(" on ");
			sb.append(hostDesc);
		}

		completeEdit();
		return sb.toString();
	}

	protected boolean restoreCommand(ParsedCommand pc) {
		if (pc == null)
			return false;
		getEventProperties();
		boolean restored = false;
		// Uses the same matching as getDescription; the parameterised branch has no break, so the
		// last matching option is the one left selected.
		for (int i = 0; i < commands.length; i++) {
			CommandComboOption ncci = commands[i];
			if (pc.getCommand().equals(ncci.getRealCmd())) {
				if (pc.getParameters() != null && pc.getParameters().length != 0) {
					if (ncci.getParams() != null && ncci.getParams().length == pc.getParameters().length) {
						restored = true;
						// Selecting the item rebuilds the table with empty values through the
						// listener, and only then are the parsed values written into column 1.
						command.setSelectedItem(ncci);
						DefaultTableModel dtm = (DefaultTableModel) commandParams.getModel();
						for (int j = 0; j < pc.getParameters().length; j++) {
							dtm.setValueAt(pc.getParameters()[j], j, 1);
						}
						dtm.fireTableDataChanged();
					}
				} else {
					if (ncci.getParams() == null) {
						restored = true;
						command.setSelectedItem(ncci);
						break;
					}
				}
			}
		}
		if (!restored) {
			// fall back to the last command if it takes a free-form command line
			if (pc.getCommandWithParameters() != null && commands[commands.length - 1].getRealCmd() != null
					&& commands[commands.length - 1].getRealCmd().length() == 0) {
				command.setSelectedItem(commands[commands.length - 1]);
				DefaultTableModel dtm = (DefaultTableModel) commandParams.getModel();
				dtm.setValueAt(pc.getCommandWithParameters(), 0, 1);
			} else {
				command.setSelectedIndex(-1);
			}
		}
		// Returns true for every non-null command, matched or not.
		return true;
	}

	protected boolean init(IStyledElementContext styledElemContext, String script,
			CommandComboOption[] eventProperties) {
		JTextField tf = new JTextField();
		// Created before super.init so that the table built afterwards can use it as its
		// single-click editor.
		singleClick = new DefaultCellEditor(tf);
		singleClick.setClickCountToStart(1);
		super.init(styledElemContext, script, eventProperties);
		if (script == null) {
			// A new task starts on the first command.
			command.setSelectedIndex(0);
			validate();
			return true;
		}
		ParsedCommand pc = parseCommand(styledElemContext, script);
		if (pc == null) {
			validate();
			return true;
		}
		return true;
	}

	@Override
	protected boolean showHostSelector() {
		// The host selector is shown for every command editor.
		return true;
	}

	public String toString() {
		// Shows the type name wherever the editor itself is listed.
		return getTypeName();
	}

	public boolean isAvailable(IStyledElementContext styledElemContext) {
		// Offered in every context.
		return true;
	}
}
