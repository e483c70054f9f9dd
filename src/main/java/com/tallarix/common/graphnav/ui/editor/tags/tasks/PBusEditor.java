/*
 * Edits PBus commands that are sent as a rosstalk.sendMessage call with a host, a port and a
 * quoted command string, optionally followed by a named callback function. parseCommand reads such
 * a script with one of two regular expressions. It splits the command into a letter, a six-digit
 * hex device bit field and a hex register or function number. restoreCommand copies that result
 * into the device, command and register controls that addEditorControls builds. getScriptResult
 * goes the other way and encodes the current selections into a new script, while getDescription
 * turns a script into a readable summary through parseCommand.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.ObjectChoice;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A script task editor that interfaces with the PBus system
 */
public class PBusEditor extends AbstractNetworkTaskEditor
{
	/**
	 * The tool tip to display the function table help button
	 */
	public static final String TOOL_TIP = "<html>\n" + 
	"<blockquote>\n" + 
	" <table border=0 cellspacing=3 cellpadding=0 summary=\"Chart shows pattern letters, date/time component, presentation, and examples.\">\n" + 
	"     <tr bgcolor=\"#ccccff\">\n" + 
	"         <th align=center colspan=2>Defined Functions</th>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#ccccff\">\n" + 
	"         <th align=left> Function Number </th>\n" + 
	"         <th align=center> XPression Function </th>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#eeeeff\">\n" + 
	"         <td><code>0</code></td>\n" + 
	"         <td>Take Sequence Item</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#ffffff\">\n" + 
	"         <td><code>1</code></td>\n" + 
	"         <td>Take Sequence Item Off-Air</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#eeeeff\">\n" + 
	"         <td><code>2</code></td>\n" + 
	"         <td>Execute GPI</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#ffffff\">\n" + 
	"         <td><code>3</code></td>\n" + 
	"         <td>Clear Framebuffer Channel 1</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#eeeeff\">\n" + 
	"         <td><code>4</code></td>\n" + 
	"         <td>Clear Framebuffer Channel 2</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#ffffff\">\n" + 
	"         <td><code>5</code></td>\n" + 
	"         <td>Read Current Sequence Item to Air</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#eeeeff\">\n" + 
	"         <td><code>6</code></td>\n" + 
	"         <td>Resume Channel 1</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#ffffff\">\n" + 
	"         <td><code>7</code></td>\n" + 
	"         <td>Resume Channel 2</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#eeeeff\">\n" + 
	"         <td><code>8</code></td>\n" + 
	"         <td>Resume Take Item</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#ffffff\">\n" + 
	"         <td><code>9</code></td>\n" + 
	"         <td>N/A</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#eeeeff\">\n" + 
	"         <td><code>10</code></td>\n" + 
	"         <td>Bank 0</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#ffffff\">\n" + 
	"         <td><code>11</code></td>\n" + 
	"         <td>Bank 1</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#eeeeff\">\n" + 
	"         <td><code>12</code></td>\n" + 
	"         <td>Bank 2</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#ffffff\">\n" + 
	"         <td><code>13</code></td>\n" + 
	"         <td>N/A</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#eeeeff\">\n" + 
	"         <td><code>14</code></td>\n" + 
	"         <td>N/A</td>\n" + 
	"     </tr>\n" + 
	"     <tr bgcolor=\"#ffffff\">\n" + 
	"         <td><code>15</code></td>\n" + 
	"         <td>N/A</td>\n" + 
	"     </tr>\n" + 
	" </table>\n" + 
	"</blockquote>\n" + 
	"</html>";

	
	/**
	 * The TYPE_ID string
	 */
	public static final String TYPE_ID = "pbus";

	/**
	 * The TYPE_NAME string
	 */
	public static final String TYPE_NAME = "PBus";
	
	/** The host group ID */
	protected static final int GROUP_HOST = 1;
	
	/** The port group ID */
	protected static final int GROUP_PORT = 2;

	/** The command group ID */
	protected static final int GROUP_CMD = 3;
	
	/**
	 * Describes the parameters passed to the callback function
	 */
	public static String CALLBACK_DESCRIPTION_SINGLE = "Parameters: (boolean success, String cmd, String result (not used), Exception exception)";
	
	/**
	 * Describes the Pattern of matches for parsing the ross talk call
	 */
	public static String ROSS_TALK_PATTERN = 
		  "\\Qrosstalk.sendMessage(\\E" + 
		  LOOKUP_HOST_PATTERN + "\\Q, \\E" + LOOKUP_PORT_PATTERN +
		  "\\Q, \\E(.*)\\Q);\\E";
	/**
	 * Compiled once at class load from the initial value of ROSS_TALK_PATTERN. It matches the
	 * three-argument call, with the host in group 1, the port in group 2 and the command text in
	 * group 3; the group constants rely on each lookup pattern adding exactly one capturing group.
	 */
	private static Pattern PAT_OBJ = Pattern.compile(ROSS_TALK_PATTERN);


	/**
	 * Describes the Pattern of matches for parsing the ross talk call with an optional callback
	 */
	public static String ROSS_TALK_PATTERN_CB = 
		  "(?s)(\\s*" +
		  "\\Qfunction callbackFunction(success, cmd, result, exception)\\E\\s*\\Q{\\E\\s*(.*)\\s*\\Q}\\E" +
		  "\\s*)?" + 
		  "\\Qrosstalk.sendMessage(\\E" + 
		  LOOKUP_HOST_PATTERN + "\\Q, \\E" + LOOKUP_PORT_PATTERN +
		  "\\Q, \\E(.*)\\Q, \\E\\w*\\Q);\\E";
	/**
	 * Group 1 is the optional callback block and group 2 its body, so host, port and command sit
	 * two groups later than in PAT_OBJ. (?s) lets the body span lines, and the trailing \w*
	 * consumes the callback's name as the fourth argument.
	 */
	private static Pattern PAT_OBJ_CB = Pattern.compile(ROSS_TALK_PATTERN_CB);

	/**
	 * Choices 0 to 23, each holding its device number as an Integer; restoreCommand may append
	 * more.
	 */
	private JComboBox deviceSelection;
	/**
	 * Choices hold the one-letter command codes L, R and T.
	 */
	private JComboBox commandSelection;
	private JLabel registerLabel;
	/**
	 * Holds a register (0 to 4095) or, for Trigger, a function number (0 to 15); the listener on
	 * commandSelection swaps its model.
	 */
	private JSpinner registerSelection;
	/**
	 * Shows the TOOL_TIP function table and is enabled only while Trigger is selected.
	 */
	private JButton helpButton;

	/**
	 * {@inheritDoc}
	 * @param eventProperties the task properties
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider#getDescription(com.tallarix.common.oglml.context.IStyledElementContext, java.lang.String, com.tallarix.common.graphnav.ui.editor.tags.tasks.CommandComboOption[])
	 */
	@Override
	public String getDescription(IStyledElementContext context, String script,
			CommandComboOption [] eventProperties)
	{
		// A null script skips parsing. The readable summary is used only when parsing yields
		// exactly two parameters, which is what parseCommand produces on a match.
		ParsedCommand cmd = (script != null) ? parseCommand(context, script) : null;
		if ((cmd != null) && (cmd.getParameters() != null) && (cmd.getParameters().length == 2))
		{
			if (cmd.getCommand().equals("L"))
			{
				// For example, a parsed Learn of device 3, register 18 reads PBus: Learn [Device]
				// [Register] (Device 3, Register 18).
				return getTypeName() + ": Learn [Device] [Register] (Device " + cmd.getParameters()[0] + ", Register " + cmd.getParameters()[1] + ")";
			}
			else if (cmd.getCommand().equals("R"))
			{
				return getTypeName() + ": Recall [Device] [Register] (Device " + cmd.getParameters()[0] + ", Register " + cmd.getParameters()[1] + ")";
			}
			else if (cmd.getCommand().equals("T"))
			{
				return getTypeName() + ": Trigger [Device] [Function] (Device " + cmd.getParameters()[0] + ", Function " + cmd.getParameters()[1] + ")";
			}
			// Any other command letter falls back to the trimmed script.
			return script.trim();
		}
		else if (script != null)
		{
			return script.trim();
		}
		else
		{
			// A null script gives an empty string rather than null.
			return "";
		}
	}
		
	/**
	 * Adds the editor components to the given option panel
	 * @param optionPanel the panel that will hold the editor components
	 * @param y the starting y position for layout of the first component
	 * @return the next free y location on the panel to place new components
	 */
	@Override
	protected int addEditorControls(JPanel optionPanel, int y)
	{		
		// Twenty-four devices, matching the 24 bits of the six hex digits that getScriptResult
		// writes for the device bit field.
		ObjectChoice[] choices = new ObjectChoice[24];
		for (int i = 0; i< choices.length; i++)
		{
			choices[i] = new ObjectChoice("Device " + i, i);
		}
		this.deviceSelection = new JComboBox<ObjectChoice>(choices);

		
		ObjectChoice[] commands = new ObjectChoice[] 
		{
			new ObjectChoice("Learn", "L"),
			new ObjectChoice("Recall", "R"),
			new ObjectChoice("Trigger", "T")
		};
		this.commandSelection = new JComboBox<ObjectChoice>(commands);
		// registerSelection, registerLabel and helpButton are assigned further down; the listener
		// reads them only when the selection changes later. JComboBox fires it for both the
		// deselected and the selected item, and the second run simply reapplies the same model.
		this.commandSelection.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				@SuppressWarnings("unchecked")
				ObjectChoice<String> commandObject = (ObjectChoice<String>)commandSelection.getSelectedItem();
				int register = ((Number)registerSelection.getValue()).intValue();
				// Trigger takes a single hex digit, so a register above 15 is reset to 0 before
				// the narrower model is installed; for example, register 200 becomes function 0,
				// while register 7 stays 7.
				if ((commandObject != null) && commandObject.getObject().equals("T"))
				{
					if (register > 15)
					{
						register = 0;
					}
					registerLabel.setText("Function: ");
					registerSelection.setModel(new SpinnerNumberModel(register, 0, 15, 1));
					helpButton.setEnabled(true);
				}
				else
				{
					// Other commands write the register as up to three hex digits, hence the 0 to
					// 4095 range; the current value is kept when switching back.
					registerLabel.setText("Register: ");
					registerSelection.setModel(new SpinnerNumberModel(register, 0, 4095, 1));
					helpButton.setEnabled(false);
				}
			}
		});
		// Starts in register mode because Learn, the first command, is selected initially.
		this.registerSelection = new JSpinner(new SpinnerNumberModel(0, 0, 4095, 1));

		this.helpButton = UIUtils.createHelpButton(TOOL_TIP, true, false);
		// Disabled at start to match the initial Learn selection.
		this.helpButton.setEnabled(false);
		
		this.registerLabel = new JLabel("Register: ");
		// Three rows follow, each with a right-aligned label in column 0 and its control in column
		// 1; the returned y is the row after the last.
		optionPanel.add(new JLabel("Device: "), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		optionPanel.add(this.deviceSelection, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		y++;
		optionPanel.add(new JLabel("Command: "), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		optionPanel.add(this.commandSelection, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		y++;

		// The spinner and help button share a nested panel so that both fit in column 1 of the
		// register row.
		JPanel regSelect = new JPanel(new GridBagLayout());
		regSelect.add(this.registerSelection, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
		regSelect.add(this.helpButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
		
		optionPanel.add(this.registerLabel, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		optionPanel.add(regSelect, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
		y++;
		
		return y;
	}

	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor#validate()
	 */
	@Override
	public void validate()
	{
		// The device, command and register controls are usable only once the host and port are
		// valid; the help button's state is left to the command listener.
		super.validate();
		this.commandSelection.setEnabled(isHostAndPortValid());
		this.deviceSelection.setEnabled(isHostAndPortValid());
		this.registerSelection.setEnabled(isHostAndPortValid());
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor#isCallbackEnabled()
	 */
	@Override
	protected boolean isCallbackEnabled()
	{
		// The callback is offered under the same condition as the other controls.
		return isHostAndPortValid();
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor#getCallbackSignatureHelp()
	 */
	@Override
	protected String getCallbackSignatureHelp()
	{
		return CALLBACK_DESCRIPTION_SINGLE;
	}

	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor#restoreCommand(com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor.ParsedCommand)
	 * @param command the command to restore
	 * @return true if the command was successfully restored
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected boolean restoreCommand(ParsedCommand command)
	{
		// Parameters come from parseCommand as the device index and the register or function
		// number, in decimal.
		if ((command != null) && (command.getParameters() != null) && (command.getParameters().length == 2))
		{
			Integer device = StringParseUtils.parseInt(command.getParameters()[0]);
			Integer register = StringParseUtils.parseInt(command.getParameters()[1]);
			
			boolean deviceRestored = false;
			for (int i = 0; i < deviceSelection.getItemCount(); i++)
			{
				ObjectChoice<Integer> choice = (ObjectChoice<Integer>)deviceSelection.getItemAt(i);
				if (choice.getObject().equals(device))
				{
					deviceSelection.setSelectedIndex(i);
					deviceRestored = true;
					break;
				}
			}
			// A device number not among the choices is added as a new entry, so the restored value
			// is still shown and written back.
			if (!deviceRestored)
			{
				ObjectChoice<Integer> newItem = new ObjectChoice<Integer>(
						"Device " + device, device);
				deviceSelection.addItem(newItem);
				deviceSelection.setSelectedItem(newItem);
			}
			
			// The command is selected before the register is set, so the listener has already
			// installed the matching spinner range; an unknown letter leaves the current
			// selection.
			for (int i = 0; i < commandSelection.getItemCount(); i++)
			{
				ObjectChoice<String> choice = (ObjectChoice<String>)commandSelection.getItemAt(i);
				if (choice.getObject().equals(command.getCommand()))
				{
					commandSelection.setSelectedIndex(i);
					break;
				}
			}
			
			registerSelection.setValue(register);
			
			return true;
		}
		else
		{
			// Without a usable command, the editor resets to the first command, Learn; both
			// branches report success.
			commandSelection.setSelectedIndex(0);
			return true;
		}
	}
	
	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor#getScriptResult(java.lang.String, java.lang.String, java.lang.String)
	 * @param hostStr the host string
	 * @param portStr the port string
	 * @param callback the callback script
     * @return the script result
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult getScriptResult(String hostStr, String portStr, String callback)
	{
		// The script is a quoted string made of the command letter, six hex digits with a single
		// bit set for the device, and the register or function in hex, ended by the two characters
		// backslash and r.
		ObjectChoice<String> commandObject = (ObjectChoice<String>)commandSelection.getSelectedItem();
		
		StringBuffer script = new StringBuffer();
		script.append("'");
		script.append(commandObject.getObject());
		int register = ((Number)registerSelection.getValue()).intValue();
		int deviceNumber = ((ObjectChoice<Integer>)deviceSelection.getSelectedItem()).getObject();
		// For device 3 the bit field is 0x8, so after padding the device part is 000008; device 23
		// gives 800000 and needs no padding.
		int bitField = 0x0001 << deviceNumber;
		// substring(2) drops the first two characters of formatAsHex's output, and parseCommand
		// puts 0x in front again when reading the digits back.
		String stringRep = StringParseUtils.formatAsHex(bitField).substring(2);
		for (int i = 0; i < 6-stringRep.length(); i++)
		{
			script.append("0");
		}
		script.append(stringRep);
		// Registers are padded to three digits: 18 gives 012, so Learn of device 3, register 18
		// becomes 'L000008012\r'. A Trigger function is written unpadded as one digit, since its
		// range is 0 to 15.
		if (!commandObject.getObject().equals("T"))
		{
			stringRep = StringParseUtils.formatAsHex(register).substring(2);
			for (int i = 0; i < 3-stringRep.length(); i++)
			{
				script.append("0");
			}
			script.append(stringRep);
		}
		else
		{
			script.append(StringParseUtils.formatAsHex(register).substring(2));
		}
		// Java escaping leaves a backslash followed by r in the script text, which parseCommand
		// strips again.
		script.append("\\r'");
		String scriptStr = "rosstalk.sendMessage(" +
				hostStr.trim() + ", " + portStr + ", " + script.toString() + ");";
		
		String functionText = ""; 
		// A blank callback yields the plain three-argument call. Otherwise the body is wrapped in
		// callbackFunction and passed by name, the shape PAT_OBJ_CB looks for.
		if ((callback != null) && (callback.trim().length() > 0)) 
		{						
			String functionBody = callback;
			functionText = "function callbackFunction(success, cmd, result, exception)\n{\n" + functionBody + "\n}\n";

			scriptStr = "rosstalk.sendMessage(" +
			hostStr.trim() + ", " + portStr + ", " + script.toString() + ", callbackFunction);";
		}
		
		// & is replaced first so that the ampersands added by the later replacements are not
		// escaped a second time.
		scriptStr = scriptStr.replace("&", "&amp;")
			.replace("\"", "&quot;")
			.replace("<", "&lt;")
			.replace(">", "&gt;");
		
		// The description is built from the call line alone, so the callback function does not
		// appear in it.
		return new TaskResult(TaskResult.ResultType.OGScript, getTypeID(),
				functionText + scriptStr.toString(), 
				getDescription(null, scriptStr.toString(), null));
	}

	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider#getTypeID()
	 * @return the type ID.
	 */
	@Override
	public String getTypeID()
	{
		return TYPE_ID;
	}
	

	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider#getTypeName()
	 * @return the type name.
	 */
	@Override
	public String getTypeName()
	{
		return TYPE_NAME;
	}
	

	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider#getTaskEditor(com.tallarix.common.oglml.context.IStyledElementContext, java.lang.String, com.tallarix.common.graphnav.ui.editor.tags.tasks.CommandComboOption[])
	 */
	@Override
	public ITaskEditor getTaskEditor(IStyledElementContext context, String script,
			CommandComboOption [] eventProperties)
	{
		// The superclass init prepares the editor for this context and script, and the same
		// instance then serves as the editor.
		init(context, script, eventProperties);
		return this;
	}

	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor#parseCommand(com.tallarix.common.util.ISimpleContext, java.lang.String)
	 * @param context ISimpleContext
	 * @param script the script to parse
	 * @return result of ParsedCommand
	 */
	@Override
	protected ParsedCommand parseCommand(ISimpleContext context, String script)
	{
		// Group numbers are shifted by two while the callback pattern is in use.
		int offset = 2;
		
		boolean found = false;
		// The callback pattern is tried first because its callback block is optional; find also
		// allows text before the call.
		Matcher match = PAT_OBJ_CB.matcher(script);
		found = match.find();
	    if (!found)
	    {
    		match = PAT_OBJ.matcher(script);
    		found = match.find();
    		offset = 0;
	    }
	   
	    if (found)
	    {
	    	ParsedCommand parsed = new ParsedCommand();
	    	if (offset > 0)
	    	{
	    		// Group 2 is the callback body, or null when the optional block did not match.
	    		parsed.setCallbackFunction(match.group(2));
	    	}

			parsed.setHost(match.group(GROUP_HOST + offset));
			parsed.setPort(match.group(GROUP_PORT + offset));
			// Command text such as 'L000008012\r' loses its quotes and trailing backslash-r below,
			// leaving L000008012.
			String command = match.group(GROUP_CMD + offset);
			// Parse the command
			if (command.startsWith("'"))
			{
				command = command.substring(1);
			}
			if (command.endsWith("'"))
			{
				command = command.substring(0, command.length()-1);
			}
			if (command.endsWith("\\r")) 
			{
				command = command.substring(0, command.length()-2);
			}
			// The first character is the command, the next six are the device bit field and the
			// rest is the register or function: L, 000008 and 012 give device field 8 and register
			// 18.
			String cmdPart = command.substring(0, 1);
			String device = command.substring(1, 7);
			String register = command.substring(7);
			int deviceBitField = StringParseUtils.parseInt("0x" + device);
			int regField = StringParseUtils.parseInt("0x" + register);
			// Convert the device bit field to the index of its lowest set bit
			int comp = 0x0001;
			// Only the lowest set bit among the 24 counts; for 0x8 the loop stops at i = 3 and
			// clears comp to mark success.
			for (int i = 0; i < 24; i++)
			{
				if ((deviceBitField & comp) != 0)
				{
					deviceBitField = i;
					comp = 0;
					break;
				}
				comp <<= 1;
			}
			// comp is still nonzero only when none of the 24 bits was set, and the device then
			// defaults to 0.
			if (comp != 0)
			{
				deviceBitField = 0;
			}
			parsed.setCommand(cmdPart);
			// Parameters are decimal strings, for example 3 and 18, the form that getDescription
			// and restoreCommand read.
			parsed.setParameters(new String[] {
				String.valueOf(deviceBitField), String.valueOf(regField)});
	
			// Keeps the command text without its quotes or trailing backslash-r.
			parsed.setCommandWithParameters(command);
			return parsed;
	    }
	    else
	    {
	    	// Null when neither pattern matches, which getDescription turns into the trimmed
	    	// script.
	    	return null;
	    }
	}
	
	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor#isEventPropertyToParameterEnabled()
	 * @return true if the event property to parameter is available
	 */
	@Override
	protected boolean isEventPropertyToParameterEnabled()
	{
		return true;
	}
	
	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor#getDefaultPort()
	 * @return 7790 (the default port)
	 */
	@Override
	protected int getDefaultPort()
	{
		return 7790;
	}
	
	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.AbstractNetworkTaskEditor#getDefaultHost()
	 * @return null
	 */
	@Override
	protected String getDefaultHost()
	{
		return null;
	}
}
