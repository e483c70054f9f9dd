/*
 * Edits a task that sends a text command through the script call rosstalk.sendMessage(host, port,
 * command), optionally with a callback function. The constructor registers the selectable commands
 * with the parent editor. parseCommand reads an existing script back into a ParsedCommand holding
 * the host, port, command word, colon-separated parameters and callback body, and
 * getScriptResult(ParsedCommand) writes one out again. The two methods must agree on quoting:
 * string parameters sit inside one single-quoted literal, while parameters that name an event
 * property are spliced in as expressions using '+ and +'.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RossTalkEditor extends AbstractCommandEditor {
	public static final String	TYPE_ID = "rosstalk";
	public static final String	TYPE_NAME = "RossTalk";
	
	/**
	 * These are capture group indices within PAT_OBJ. parseCommand adds 2 when PAT_OBJ_CB matched,
	 * because that pattern's optional callback block takes groups 1 and 2 first. The indices
	 * assume each lookup pattern contributes exactly one group.
	 */
	protected static final int	GROUP_HOST = 1;
	protected static final int	GROUP_PORT = 2;
	protected static final int	GROUP_CMD = 3;
	
	/**
	 * Help text for the callback, whose argument names match the function header that
	 * getScriptResult emits.
	 */
	public static String CALLBACK_DESCRIPTION_SINGLE = "Parameters: (boolean success, String cmd, String result (not used), Exception exception)";

	public static String ROSS_TALK_PATTERN = "\\Qrosstalk.sendMessage(\\E"+LOOKUP_HOST_PATTERN+"\\Q, \\E"+LOOKUP_PORT_PATTERN+"\\Q, \\E(.*)\\Q);\\E";
	private static Pattern	PAT_OBJ = Pattern.compile(ROSS_TALK_PATTERN);
	/**
	 * (?s) lets the callback body span several lines. The command group is greedy, so in a script
	 * with a callback it runs up to the last ", " before the callback name.
	 */
	public static String ROSS_TALK_PATTERN_CB = "(?s)(\\s*\\Qfunction callbackFunction(success, cmd, result, exception)\\E\\s*\\Q{\\E\\s*(.*)\\s*\\Q}\\E\\s*)?\\Qrosstalk.sendMessage(\\E"
			+LOOKUP_HOST_PATTERN+"\\Q, \\E"+LOOKUP_PORT_PATTERN+"\\Q, \\E(.*)\\Q, \\E\\w*\\Q);\\E";
	private static Pattern	PAT_OBJ_CB = Pattern.compile(ROSS_TALK_PATTERN_CB);
		
	public RossTalkEditor() {
		// The first entry has no real command. The last entry, Custom, has an empty real command
		// and a single Command parameter, so the whole text is typed by hand. Some entries share
		// one real command (CLFB, RESUME, GPI) and differ only in their parameter lists.
		CommandComboOption[]	commands = new CommandComboOption[]{
				new CommandComboOption("None", null, null, null, null),
				new CommandComboOption("SEQI [take ID]:[layer ID]", "SEQI", new String[]{"Take ID", "Layer ID"}, CALLBACK_DESCRIPTION_SINGLE,
						"Loads a template to air on the specified layer and the template-defined output channel."),
				new CommandComboOption("TAKE [take ID]:[buffer ID]:[layer ID]", "TAKE", new String[]{"Take ID", "Buffer ID", "Layer ID"}, CALLBACK_DESCRIPTION_SINGLE, 
						"Takes a template to air on the specific framebuffer and layer without moving the sequencer focus to that item (XPression 3.6 and later)."),
				new CommandComboOption("SEQO [take ID]", "SEQO", new String[]{"Take ID"}, CALLBACK_DESCRIPTION_SINGLE, 
						"Takes the template off air."),
				new CommandComboOption("CLFB [buffer ID]", "CLFB", new String[]{"Buffer ID"}, CALLBACK_DESCRIPTION_SINGLE, 
						"Clear framebuffer specified by the buffer ID."),
				new CommandComboOption("CLFB [buffer ID]:[layer ID]", "CLFB", new String[]{"Buffer ID", "Layer ID"}, CALLBACK_DESCRIPTION_SINGLE, 
						"Clear a single layer on the framebuffer specified by the buffer ID."),
				new CommandComboOption("RESUME [buffer ID]", "RESUME", new String[]{"Buffer ID"}, CALLBACK_DESCRIPTION_SINGLE, 
						"Resumes all layers in frame-buffer number (buffer). For example, RESUME 0000 resumes all layers in the first frame-buffer."),
				new CommandComboOption("RESUME [buffer ID]:[layer ID]", "RESUME", new String[]{"Buffer ID", "Layer ID"}, CALLBACK_DESCRIPTION_SINGLE, 
						"Clear a single layer on the framebuffer specified by the buffer ID. If the layer is not specified, every layer on the channel will resume."),
						new CommandComboOption("CLRA", "CLRA", null, CALLBACK_DESCRIPTION_SINGLE,
						"Clear all framebuffers."),
				new CommandComboOption("READ", "READ", null, CALLBACK_DESCRIPTION_SINGLE,
						"Read the current selection in the sequencer to air."),
				new CommandComboOption("NEXT", "NEXT", null, CALLBACK_DESCRIPTION_SINGLE,
						"Read the current selection in the sequencer to air and advance the current selection to the next item."),
				new CommandComboOption("UP", "UP", null, CALLBACK_DESCRIPTION_SINGLE,
						"Move the current selection in the sequencer to the item above it."),
				new CommandComboOption("DOWN", "DOWN", null, CALLBACK_DESCRIPTION_SINGLE,
						"Move the current selection in the sequencer to the item below it."),
				new CommandComboOption("FOCUS [take ID]", "FOCUS", new String[]{"Take ID"}, CALLBACK_DESCRIPTION_SINGLE,
						"Set sequencer focus to a specific TakeID"),
				new CommandComboOption("GPI [gpi number]", "GPI", new String[]{"GPI Number"}, CALLBACK_DESCRIPTION_SINGLE,
						"Can be used to trigger a simulated GPI input which can be assigned to global functions in the Keyboard/GPI mapping menu. RossTalk supports up to 64 simulated inputs."),
				new CommandComboOption("GPI [gpi number]:[state]", "GPI", new String[]{"GPI Number", "State"}, CALLBACK_DESCRIPTION_SINGLE,
						"An optional state value can be provided to simulate a level-based GPI which can be read from the API. The state value should be either 0 or 1. If not provided, the state shall be assumed to be 1."),
				new CommandComboOption("CC [bcc]", "CC", new String[]{"BankCC"}, CALLBACK_DESCRIPTION_SINGLE,
						"Executes custom control (cc) on bank (b). For example, CC 105 triggers custom control 5 on bank 1."),
				new CommandComboOption("MEM [bm]", "MEM", new String[]{"BankMem"}, CALLBACK_DESCRIPTION_SINGLE,
						"Performs a memory recall of memory (m) on bank (b). For example, MEM 19 recalls memory 9 on bank 1."),
				new CommandComboOption("KEYCUT [MLE]:[keyer]", "KEYCUT", new String[]{"MLE", "Keyer"}, CALLBACK_DESCRIPTION_SINGLE,
						"Performs a cut of keyer number (keyer) on MLE number (MLE). For example, KEYCUT 2:1 triggers a cut of key 1 on MLE 2."),
				new CommandComboOption("KEYAUTO [MLE]:[keyer]", "KEYAUTO", new String[]{"MLE", "Keyer"}, CALLBACK_DESCRIPTION_SINGLE,
						"Performs an auto transition of keyer number (keyer) on MLE number (MLE). For example, KEYAUTO 1:4 triggers an auto transition of key 4 on MLE 1."),
				new CommandComboOption("MLECUT [MLE]", "MLECUT", new String[]{"MLE"}, CALLBACK_DESCRIPTION_SINGLE,
						"Performs a cut on MLE (MLE). The elements included with the transition are set in the next transition area of the switcher."),
				new CommandComboOption("MLEAUTO [MLE]", "MLEAUTO", new String[]{"MLE"}, CALLBACK_DESCRIPTION_SINGLE,
						"Performs an auto transition on MLE (MLE). The elements included with the transition are set in the next transition area of the switcher."),
				new CommandComboOption("XPT [bus]:[source]", "XPT", new String[]{"Bus", "Source"}, CALLBACK_DESCRIPTION_SINGLE,
						"Select a video source (source) on bus (bus). For example, XPT MLE:2:PGM:IN:6 selects input 6 on the Program bus of MLE 2."),
				new CommandComboOption("MVBOX [MultiViewer]:[box]:[source]", "MVBOX", new String[]{"MultiViewer", "Box", "Source"}, CALLBACK_DESCRIPTION_SINGLE,
						"Selects a video source (source) in a box of number (box) for MultiViewer number MultiViewer. For example, MVBOX 1:5:IN:6 selects input 6 in box 5 of MultiViewer 1."),
				new CommandComboOption("MS [channel]:[location]:[mediaID]", "MS", new String[]{"Channel", "Location", "Media ID"}, CALLBACK_DESCRIPTION_SINGLE,
						"Loads a still of animation of ID number (media ID) from the USB (1) or internal (0) cache (location) into Media-Store channel number (channel). For example, MS 1:0:002 loads the AnnaCK still (002) from the internal cache (0) to Media-Store channel 1."),
				new CommandComboOption("FTB", "FTB", null, CALLBACK_DESCRIPTION_SINGLE,
						"Performs a fade-to-black transition."),
				new CommandComboOption("SAVESET [name]", "SAVESET", new String[]{"Name"}, CALLBACK_DESCRIPTION_SINGLE,
						"Performs a store of a set by name [name]. For example, SAVESET set1 stores the current switcher settings to set1 on the USB."),
				new CommandComboOption("LOADSET [name]", "LOADSET", new String[]{"Name"}, CALLBACK_DESCRIPTION_SINGLE,
						"Performs a recall of a set by name [name]. For example, LOADSET set1 loads set1 onto the switcher from the USB."),
				new CommandComboOption("TRANSINCL [MLE]:[incl]:[incl]:[incl]", "TRANSINCL", new String[]{"MLE", "Includes"}, CALLBACK_DESCRIPTION_SINGLE,
						"Sets the next transition area for MLE number (MLE) to include the background (B) and/or keys (incl). For example, TRANSINCL 2:B:2:3 configures the next transition area for MLE 2 with BKGD, KEY 2, and KEY 3 selected."),
				new CommandComboOption("TRANSRATE [MLE]:[rate]", "TRANSRATE", new String[]{"MLE", "Rate"}, CALLBACK_DESCRIPTION_SINGLE,
						"Sets the transition rate (rate), in frames, for MLE number (MLE)."),
				new CommandComboOption("TRANSTYPE [MLE]:[type]", "TRANSTYPE", new String[]{"MLE", "Type"}, CALLBACK_DESCRIPTION_SINGLE,
						"Sets the transition type (type), see below, for MLE number (MLE). For example, TRANSTYPE 2:DVE sets the transition type for MLE 2 to DVE."),
				new CommandComboOption("Custom", "", new String[]{"Command"}, CALLBACK_DESCRIPTION_SINGLE, null),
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
		init(context, script, eventProperties);
		return this;
	}

	@Override
	protected ParsedCommand parseCommand(ISimpleContext context, String script) {
		String[]		cmdParams;
		boolean			found = false;
		Matcher			match;
		int				offset = 2;
		
		// The callback pattern is tried first because the plain pattern would also match a
		// callback script, taking "'CMD', callbackFunction" as the command.
		match = PAT_OBJ_CB.matcher(script);
		found = match.find();

		if (!found) {
			match = PAT_OBJ.matcher(script);
			found = match.find();
			offset = 0;
		}
		
		if (found) {
			ParsedCommand	parsed = new ParsedCommand();
			if (offset > 0) {
				// Group 2 is the body inside the braces, without the function header.
				parsed.setCallbackFunction(match.group(2));
			}
			parsed.setHost(match.group(GROUP_HOST+offset));
			parsed.setPort(match.group(GROUP_PORT+offset));
			
			String	command = match.group(GROUP_CMD+offset);
			// Only one quote is removed from each end. A value built by getScriptResult such as
			// 'GPI '+prop+':1' therefore becomes GPI '+prop+':1, and the concatenation marks are
			// left for the parameter loop.
			if (command.startsWith("'")) {
				command = command.substring(1);
			}
			if (command.endsWith("'")) {
				command = command.substring(0, command.length()-1);
			}
			String	cmdPart = command;
						
			int spaceIndex = command.indexOf(' ');
			
			// The text after the first space is split on colons. A command with no space, or one
			// that starts with a space, gets no parameters.
			if (spaceIndex > 0) {
				cmdPart = cmdPart.substring(0, command.indexOf(' '));
				cmdParams = command.substring(cmdPart.length()+1).split("\\Q:\\E");
				// "CLRA " leaves an empty remainder, which splits into one blank item. Treating
				// that as no parameters keeps it from looking like one empty value.
				if ((cmdParams.length == 1) && (cmdParams[0].trim().length() == 0)) {
					//command has trailing space...
					cmdParams = null;
				}
				//strip script concatenation quotes from each param
				if (cmdParams != null) {
					for (int i=0; i<cmdParams.length; i++) {
						String cmdParam = cmdParams[i];
						// Undoes the splice around event-property parameters. In GPI '+prop+':1
						// the first item '+prop+' loses '+ and +' to give prop, and in 3:'+prop
						// the item '+prop becomes prop.
						if (cmdParam.startsWith("\'+")) {
							cmdParam = cmdParam.substring(2);
						}
						if (cmdParam.endsWith("+\'")) {
							cmdParam = cmdParam.substring(0, cmdParam.length() - 2);
						}
						// A closing quote is dropped unless it is escaped as \', in which case it
						// belongs to the value.
						if (cmdParam.endsWith("\'") && !cmdParam.endsWith("\\\'")) {
							cmdParam = cmdParam.substring(0, cmdParam.length() - 1);
						}
						// Literal single quotes were backslash-escaped by getScriptResult.
						cmdParam = cmdParam.replace("\\'", "'");
						cmdParams[i] = cmdParam;
					}
				}
			} else {
				cmdParams = null;
			}
			
			parsed.setCommand(cmdPart);
			parsed.setParameters(cmdParams);
			// Keeps the unsplit text after the outer quotes are removed, with concatenation marks
			// included.
			parsed.setCommandWithParameters(command);
			return parsed;
		} else {
			return null;
		}
	}
	
	protected boolean isEventPropertyToParameterEnabled() {
		return true;
	}
	
	/**
	 * Returns null for a null command so that nothing is written.
	 */
	protected TaskResult getScriptResult(ParsedCommand command) {
		if (command == null) {
			return null;
		}
		
		// Tracks whether output is inside the single-quoted literal. It starts true after the
		// opening quote and decides whether a closing quote is needed at the end.
		boolean			inString = true;
		StringBuffer	script = new StringBuffer();
		script.append("'");
		script.append(command.getCommand());
		if ((command.getParameters() != null) && (command.getParameters().length > 0)) {
			// The space is added only when a command word was written, so the Custom entry's empty
			// command puts its parameters straight after the quote.
			if (script.length() > 1) {
				script.append(" ");
			}
			
			CommandComboOption[] eventProps = getEventProperties();
			for (int i=0; i<command.getParameters().length; i++) {
				boolean paramIsString = true;
				String tmpValue = command.getParameters()[i];
				
				// Empty parameters are skipped, but a later one still gets its colon because i >
				// 0. Parameters "" and "2" give 'CMD :2', while "3" and "" give 'CMD 3'.
				if (tmpValue.length() > 0) {
					if (i > 0) {
						if (!inString) {
							script.append("+':");
							inString = true;
						} else {
							script.append(":");
						}
					}
					if (eventProps != null) {
						// A parameter is treated as an expression only when it exactly equals the
						// real command text of an event property.
						for (CommandComboOption option : eventProps) {
							if (option.getRealCmd().equals(tmpValue)) {
								paramIsString = false;
								break;
							}
						}
					}
					// Trace for GPI with parameters prop (an event property) and 1: the output
					// starts as 'GPI, prop adds '+prop, +': reopens the literal before 1, and a
					// final quote closes it, giving 'GPI '+prop+':1'.
					if (!inString && paramIsString) {
						script.append("'");
						inString = true;
					}
					if (paramIsString) {
						// Literal quotes are escaped so they cannot end the string early, and
						// parseCommand turns \' back into '.
						script.append(tmpValue.replace("'", "\\'"));
					} else {
						if (inString) {
							script.append("'+");
							inString = false;
						}
						script.append(tmpValue);
					}
				}
			}
		}
		if (inString) {
			script.append("'");
		}

		String scriptStr = "rosstalk.sendMessage("+command.getHost().trim()+", "+command.getPort()+", "+script.toString()+");";
		String functionText = "";
		// A blank callback body is treated as no callback, so the plain three-argument call is
		// kept.
		if (command.getCallbackFunction() != null && command.getCallbackFunction().trim().length() > 0) {
			String functionBody = command.getCallbackFunction().trim();
			// The emitted header and braces match the text PAT_OBJ_CB expects, so parseCommand can
			// recover the body.
			functionText = "function callbackFunction(success, cmd, result, exception)\n{\n"+functionBody+"\n}\n";
			scriptStr = "rosstalk.sendMessage("+command.getHost().trim()+", "+command.getPort()+", "+script.toString()+", callbackFunction);";
		}
		// Escapes XML-special characters in the sendMessage statement only. The callback text is
		// prepended unescaped, and the description is built from the escaped statement.
		scriptStr = scriptStr.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		return new TaskResult(TaskResult.ResultType.OGScript,
				getTypeID(),
				functionText + scriptStr.toString(),
				getDescription(null, scriptStr.toString(), null));
	}
	
	@Override
	protected int getDefaultPort() {
		return 7788;
	}
	
	@Override
	protected String getDefaultHost() {
		return null;
	}	
}
