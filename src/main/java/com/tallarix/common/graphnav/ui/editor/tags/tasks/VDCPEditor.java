/*
 * Converts between VDCP command scripts and the editor's command form. The constructor registers
 * the selectable commands; parseCommand splits a script into an optional callback body, command
 * name, host, port and parameter values, and getScriptResult rebuilds the script from a
 * ParsedCommand. Parsing and generation mirror each other: values are joined by ", ", text values
 * are single-quoted with \' escapes, and a callback adds a trailing "callbackFunction" argument.
 * The generated call is XML-escaped before it is returned.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VDCPEditor extends AbstractCommandEditor {

	/**
	 * Unique id for this editor
	 */
	public static final String TYPE_ID = "vdcp";

	/**
	 * Descriptive name for this editor
	 */
	public static final String TYPE_NAME = "VDCP";
	
	public static String CALLBACK_DESCRIPTION_SINGLE = "Parameters: (boolean success, String cmd, String result, Exception exception)";
	
	public static String CALLBACK_DESCRIPTION_ARRAY = "Parameters: (boolean success, String cmd, String[] result, Exception exception)";
	
	/**
	 * The group numbers assume that LOOKUP_HOST_PATTERN and LOOKUP_PORT_PATTERN each add exactly
	 * one capturing group, so that the parameter group "(.*)" lands at 6.
	 */
	protected static final int GROUP_CALLBACK = 2;

	protected static final int GROUP_HOST = 4;

	protected static final int GROUP_PORT = 5;

	protected static final int GROUP_CMD = 3;

	protected static final int GROUP_CMD_PARAMS = 6;

	/**
	 * (?s) lets the callback body span lines, and group 1 makes the whole callback block optional.
	 * The parameter group is greedy and runs to the last ");", so "vdcp.play(h, p, 1);" gives
	 * command "play" and parameter text "1".
	 */
	public static String VDCP_PATTERN = "(?s)(" + "\\s*"
			+ Pattern.quote("function callbackFunction(success, cmd, result, exception)") + "\\s*"
			+ Pattern.quote("{") + "\\s*(.*)\\s*" + Pattern.quote("}") + "\\s*)?" + Pattern.quote("vdcp.")
			+ "([A-Za-z]+)" + Pattern.quote("(") + LOOKUP_HOST_PATTERN + Pattern.quote(", ") + LOOKUP_PORT_PATTERN
			+ Pattern.quote(", ") + "(.*)" + Pattern.quote(");");

	private static Pattern PAT_OBJ = Pattern.compile(VDCP_PATTERN);

	public VDCPEditor() {
		// "None" has no real command. "Clip Duration" and "List Clips" each appear twice with the
		// same real command and differ only in their parameter labels.
		CommandComboOption[] commands = { new CommandComboOption("None", null, null, null, null),
			new CommandComboOption("Cue Clip", "cueClip", new String[] { "Channel", "Clip ID", "Eject" }, CALLBACK_DESCRIPTION_SINGLE, "Load a clip with the selected ID."),
			new CommandComboOption("Pause", "pause", new String[] { "Channel" }, CALLBACK_DESCRIPTION_SINGLE, "Pause the current clip."),
			new CommandComboOption("Play", "play", new String[] { "Channel" }, CALLBACK_DESCRIPTION_SINGLE, "Play/Resume the current clip."),
			new CommandComboOption("Continue Play", "continuePlay", new String[] { "Channel" }, CALLBACK_DESCRIPTION_SINGLE, "Continue Play/Resume the current clip."),
			new CommandComboOption("Fast Forward", "fastForward", new String[] { "Channel" }, CALLBACK_DESCRIPTION_SINGLE, "Fast forward the current clip."),
			new CommandComboOption("Rewind", "rewind", new String[] { "Channel" }, CALLBACK_DESCRIPTION_SINGLE, "Rewind the current clip."),
			new CommandComboOption("Stop", "stop", new String[] { "Channel" }, CALLBACK_DESCRIPTION_SINGLE, "Stop playback."),
			new CommandComboOption("Current Clip", "activeClip", new String[] { "Channel" }, CALLBACK_DESCRIPTION_SINGLE, "Get the current clip ID (null if no clip is active)."),
			new CommandComboOption("Clip Duration", "clipDuration", new String[] { "Clip ID" }, CALLBACK_DESCRIPTION_SINGLE, "Get the duration of the clip with the given ID HH:mm:ss:ff."),
			new CommandComboOption("Clip Duration (with channel)", "clipDuration", new String[] { "Channel", "Clip ID" }, CALLBACK_DESCRIPTION_SINGLE, "Get the duration of the clip with the given ID HH:mm:ss:ff."),
			new CommandComboOption("List Clips", "listClips", null, CALLBACK_DESCRIPTION_ARRAY, "Get the list of clip IDs."),
			new CommandComboOption("List Clips (with channel)", "listClips", new String[] { "Channel" }, CALLBACK_DESCRIPTION_ARRAY, "Get the list of clip IDs.")
	    };
	    
		setCommandList(commands);
	}

	@Override
	public String getTypeID() {
		return TYPE_ID;
	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public ITaskEditor getTaskEditor(IStyledElementContext context, String script,
			CommandComboOption[] eventProperties) {
		// Reinitialises and returns this same instance rather than creating a new editor.
		init(context, script, eventProperties);
		return this;
	}

	@Override
	protected ParsedCommand parseCommand(ISimpleContext context, String script) {
		Matcher match = PAT_OBJ.matcher(script);
		if (match.find()) {
			ParsedCommand parsed = new ParsedCommand();
			// Group 2 is null when the script has no function block, so the callback stays unset.
			if (match.group(GROUP_CALLBACK) != null) {
				parsed.setCallbackFunction(match.group(GROUP_CALLBACK));
			}
			parsed.setHost(match.group(GROUP_HOST));
			parsed.setPort(match.group(GROUP_PORT));

			String command = match.group(GROUP_CMD);
			String[] cmdParams = null;
			if (match.groupCount() > GROUP_PORT) {
				// Splits on the literal ", " that getScriptResult puts between values.
				cmdParams = match.group(GROUP_CMD_PARAMS).split("\\Q, \\E");
			}
			// Blank parameter text such as "  " splits into one empty element and is treated as
			// having no parameters.
			if (cmdParams == null || (cmdParams.length == 1 && cmdParams[0].trim().length() == 0)) {
				cmdParams = null;
			} else {
				for (int i = 0; i < cmdParams.length; i++) {
					// Reverses the quoting done by getScriptResult, so 'it\'s' becomes it's.
					// Unquoted values such as 2 or true are kept as they are.
					if (cmdParams[i].startsWith("'") && cmdParams[i].endsWith("'")) {
						cmdParams[i] = cmdParams[i].substring(1, cmdParams[i].length() - 1).replace("\\'", "'");
					}
				}
			}
			// With a callback, the generated call ends in ", callbackFunction", so the last
			// element is dropped. For example, "1, callbackFunction" leaves ["1"].
			if (parsed.getCallbackFunction() != null) {
				String[] newCmdParams = new String[cmdParams.length - 1];
				System.arraycopy(cmdParams, 0, newCmdParams, 0, newCmdParams.length);
				cmdParams = newCmdParams;
			}

			parsed.setCommand(command);
			parsed.setParameters(cmdParams);
			return parsed;
		}
		return null;
	}

	@Override
	protected TaskResult getScriptResult(ParsedCommand command) {
		if (command == null) {
			return null;
		}

		StringBuffer script = new StringBuffer();
        CommandComboOption[] eventProps = getEventProperties();
		if (command.getParameters() != null && command.getParameters().length > 0) {
			for (int i = 0; i < command.getParameters().length; i++) {
				String tmpValue = null;
				if (eventProps != null) {
					for (CommandComboOption option : eventProps) {
						// A parameter equal to an event property's real command is written bare,
						// as a reference rather than a quoted string.
						if (option.getRealCmd().equals(command.getParameters()[i])) {
							tmpValue = option.getRealCmd();
							break;
						}
					}
				}
				if (tmpValue == null) {
					// An all-digit first parameter, the channel, is written unquoted after
					// trimming, so " 2 " becomes 2.
					if (i == 0 && command.getParameters()[i].trim().matches("^[\\d]+$")) {
						tmpValue = command.getParameters()[i].trim();
					} else {
						// The third cueClip parameter, Eject, becomes a boolean. "Yes", "TRUE" and
						// "1" give true, and any other value gives false.
						if (command.getCommand().equals("cueClip") && i == 2) {
							String val = command.getParameters()[i].toLowerCase();
							if ("true".equals(val) || "yes".equals(val) || "1".equals(val)) {
								tmpValue = "true";
							} else {
								tmpValue = "false";
							}
						} else {
							// Any other value is single-quoted with its quotes escaped, so ab'c
							// becomes 'ab\'c'.
							tmpValue = "'" + command.getParameters()[i].replace("'", "\\'") + "'";
						}
					}
				}

				// A value that resolves to empty text adds nothing, not even its separator.
				if (tmpValue.length() > 0) {
					script.append(", ");
					script.append(tmpValue);
				}
			}
		}

		String functionText = "";
		String functionName = null;
		// A blank callback body produces neither the function definition nor the callback
		// argument.
		if (command.getCallbackFunction() != null && command.getCallbackFunction().trim().length() > 0) {
			functionName = "callbackFunction";
			String functionBody = command.getCallbackFunction().trim();
			functionText = "function callbackFunction(success, cmd, result, exception)\n" + "{\n" + functionBody + "\n"
					+ "}\n";
		}

		// Each value in script already begins with ", ". For example, play with host h, port 50103
		// and parameter "1" gives "vdcp.play(h, 50103, 1);".
		String scriptStr = "vdcp." + command.getCommand() + "(" + command.getHost().trim() + ", " + command.getPort()
				+ script + (functionName != null ? ", " + functionName : "") + ");";
		// The & is replaced first so that the ampersands of the later entities are not escaped
		// again. Only the call is escaped, not functionText.
		scriptStr = scriptStr.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		return new TaskResult(TaskResult.ResultType.OGScript, getTypeID(), functionText + scriptStr.toString(),
				getDescription(null, functionText + scriptStr.toString(), null));
	}

	@Override
	protected boolean isEventPropertyToParameterEnabled() {
		return true;
	}

	@Override
	protected int getDefaultPort() {
		return 50103;
	}

	@Override
	protected String getDefaultHost() {
		return null;
	}

}
