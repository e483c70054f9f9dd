package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A special editor for the PBus command.
 * 
 */
public class CopyOfPBusEditor extends AbstractCommandEditor {

	public static final String TYPE_ID = "pbus";

	public static final String TYPE_NAME = "PBus";


	protected final static int GROUP_HOST = 1;
	protected final static int GROUP_PORT = 2;
	protected final static int GROUP_CMD = 3;


	/**
	 * If a callback function then what parameters does it receive.
	 */
	public static String CALLBACK_DESCRIPTION_SINGLE = "Parameters: (boolean success, String cmd, String result (not used), Exception exception)";

	/**
	 * The ROSSTalk pattern to parse command parameters.
	 */
	public static String ROSS_TALK_PATTERN = "\\Qrosstalk.sendMessage(\\E" + LOOKUP_HOST_PATTERN + "\\Q, \\E" + LOOKUP_PORT_PATTERN + "\\Q, \\E(.*)\\Q);\\E";

	/**
	 * Compiled ROSSTalk pattern.
	 */
	private static Pattern PAT_OBJ = Pattern.compile(ROSS_TALK_PATTERN);




	/**
	 * The ROSSTalk pattern to parse command 'parameters' with a callback function.
	 */
	public static String ROSS_TALK_PATTERN_CB = "(?s)(\\s*\\Qfunction callbackFunction(success, cmd, result, exception)\\E\\s*\\Q{\\E\\s*(.*)\\s*\\Q}\\E\\s*)?" + "\\Qrosstalk.sendMessage(\\E" + LOOKUP_HOST_PATTERN + "\\Q, \\E"
			+ LOOKUP_PORT_PATTERN + "\\Q, \\E(.*)\\Q, \\E\\w*\\Q);\\E";

	/**
	 * Compiled callback pattern with RossTalk pattern.
	 */
	private static Pattern PAT_OBJ_CB = Pattern.compile(ROSS_TALK_PATTERN_CB);

	/**
	 * Creates a PBus editor instance.
	 */
	public CopyOfPBusEditor() {
		// Create the supported commands combo list for the user to select from the UI.
		CommandComboOption[] commands =
		{ 
			new CommandComboOption("None", null, null, null, null),
			new CommandComboOption("Learn [Device ID] [Register]", "L", new String[] { "Device ID", "Register", }, CALLBACK_DESCRIPTION_SINGLE, "Device ID is a number between 0 and 23. Register is a number between 0 and 4095"), 
			new CommandComboOption("Recall [Device ID] [Register]", "R", new String[] { "Device ID", "Register", }, CALLBACK_DESCRIPTION_SINGLE, "Device ID is a number between 0 and 23. Register is a number between 0 and 4095"), 
			new CommandComboOption("Trigger [Device ID] [Function]", "T", new String[] { "Device ID", "Function", }, CALLBACK_DESCRIPTION_SINGLE, "Device ID is a number between 0 and 23. Function is a number between 0 and 15"), 
		};
		
		setCommandList(commands);
	}

	/**
	 * Called to initialize the UI from the source text field
	 * @param context The context
	 * @param script  The script to parse
	 * @param eventProperties Ignored by this editor; no event properties are passed on.
	 */
	@Override
	protected boolean init(IStyledElementContext context, String script, CommandComboOption[] eventProperties) {
		// Event properties are always dropped for this editor.
		return super.init(context, script, null);
	}

	/**
	 * @return The task type ID (possibly) stored in the source text.
	 */
	@Override
	public String getTypeID() {
		return TYPE_ID;
	}

	/**
	 * @return The short name for this task type.
	 */
	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}



	/**
	 * Gets the message editor.
	 * @param context  The context
	 * @param script   The script to use to initialize the editor with.
	 * @param eventProperties the command combo options passed on to initialization.
	 * @return The ITaskEditor or null if there is an error with the task
	 */
	@Override
	public ITaskEditor getTaskEditor(IStyledElementContext context, String script, CommandComboOption[] eventProperties) {
		init(context, script, eventProperties);
		return this;// should be fine for most specific implementers
	}

	@Override
	protected ParsedCommand parseCommand(IStyledElementContext context, String script) {

		// Try the form with a callback function first, so that a
		// "function(x, y)\n{\n ... }" block is shown in the text field, then the plain form.
		int offset = 2;
		// The callback pattern has two capturing groups ahead of the host (the optional function
		// block and its body), so the host, port and command groups sit two places later there
		// than in the plain pattern.
		boolean found = false;
		Matcher match = PAT_OBJ_CB.matcher(script);
		found = match.find();
		if (!found) {
			match = PAT_OBJ.matcher(script);
			found = match.find();
			offset = 0;
		}

		if (found) {
			ParsedCommand parsed = new ParsedCommand();

			if (offset > 0) {
				// group 2 holds the body of the callback function
				parsed.setCallbackFunction(match.group(2));
			}
			parsed.setHost(match.group(GROUP_HOST + offset));
			parsed.setPort(match.group(GROUP_PORT + offset));
			String command = match.group(GROUP_CMD + offset);
			// The command arrives as a quoted script literal; one leading and one trailing quote
			// are removed before the fixed-position split.
			if (command.startsWith("'")) {
				command = command.substring(1);
			}
			if (command.endsWith("'")) {
				command = command.substring(0, command.length() - 1);
			}
			// Layout is one command letter, six hex digits of device bit field, then the register
			// or function in hex. The command must be at least seven characters long, or substring
			// throws.
			String cmdPart = command.substring(0, 1);
			String device = command.substring(1, 7);
			String register = command.substring(7);

			int deviceBitField = StringParseUtils.parseInt("0x" + device);
			int regField = StringParseUtils.parseInt("0x" + register);

			// The lowest set bit of the device field selects the device number.
			int comp = 1;
			int i;
			for (i = 0; i < 24; ++i) {
				if ((deviceBitField & comp) != 0) {
					deviceBitField = i;
					comp = 0;
					break;
				} else {
					comp = comp << 1;
				}
			}
			if (comp != 0) {
				// failure. No device bits found.
				deviceBitField = 0;
			}

			parsed.setCommand(cmdPart);
			parsed.setParameters(new String[] { String.valueOf(deviceBitField), String.valueOf(regField) });
			parsed.setCommandWithParameters(command);
			return parsed;
		}
		return null;
	}

	@Override
	protected boolean isEventPropertyToParameterEnabled() {
		return true;
	}

	@Override
	protected TaskResult getScriptResult(ParsedCommand command) {
		if (command == null) {
			return null;
		}

		StringBuffer script = new StringBuffer();
		// Here we need to form the rossTalk command
		//  'T8FFF00  999  parameters[0]=device, parameters[1]=register
		script.append("'");
		script.append(command.getCommand());
		// The bit field and the register both need exactly two parameters; anything else gives no
		// script.
		if (command.getParameters() == null || command.getParameters().length != 2) {
			return null;
		}

		int deviceNumber = StringParseUtils.parseInt(command.getParameters()[0]);
		// This is the inverse of parsing: device 8 becomes 0x100, zero-padded to "000100". Devices
		// 0 to 23 fit in six hex digits.
		int bitField = 1 << deviceNumber;

		// The first two characters are dropped, matching the "0x" prefix added when parsing.
		String stringRep = StringParseUtils.formatAsHex(bitField).substring(2);
		for (int i = 0; i < 6 - stringRep.length(); ++i) {
			script.append("0");
		}
		script.append(stringRep);

		// A Learn or Recall register (0 to 4095) is padded to three hex digits, e.g. Recall,
		// device 8, register 999 gives 'R0001003E7'. A Trigger function (0 to 15) is one hex digit
		// and is appended unpadded.
		if (!command.getCommand().equals("T")) {
			stringRep = StringParseUtils.formatAsHex(StringParseUtils.parseInt(command.getParameters()[1])).substring(2);
			for (int i = 0; i < 3 - stringRep.length(); ++i) {
				script.append("0");
			}
			script.append(stringRep);
		} else {
			script.append(StringParseUtils.formatAsHex(StringParseUtils.parseInt(command.getParameters()[1])).substring(2));
		}

		script.append("'");
		String scriptStr = "rosstalk.sendMessage(" + command.getHost().trim() + ", " + command.getPort() + ", " + script.toString() + ");";

		String functionText = "";
		if (command.getCallbackFunction() != null && command.getCallbackFunction().trim().length() > 0) {
			String functionBody = command.getCallbackFunction().trim();

			functionText = "function callbackFunction(success, cmd, result, exception)\n{\n" + functionBody + "\n}\n";

			// With a callback body, the call passes callbackFunction as a fourth argument, so
			// PAT_OBJ_CB can read it back.
			scriptStr = "rosstalk.sendMessage(" + command.getHost().trim() + ", " + command.getPort() + ", " + script.toString() + ", callbackFunction" + ");";
		}

		// Escape XML characters for OGML code.
		scriptStr = scriptStr.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");

		return new TaskResult(TaskResult.ResultType.OGScript, getTypeID(), functionText + scriptStr.toString(), getDescription(null, scriptStr.toString(), null));
	}

	@Override
	protected int getDefaultPort() {
		return 7790;
	}

	@Override
	protected String getDefaultHost() {
		return null;
	}
}
