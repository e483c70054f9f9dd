/*
 * Edits a CamBot task that calls robot.sendCambot with a host, a port, a command string and an
 * optional callback. parseCommand reads such a call out of a script with one regex and splits the
 * command string into a command code and parameters. getScriptResult(ParsedCommand) rebuilds the
 * call and splices event-property parameters in as expressions. The constructor's command list
 * pairs each display name with the code actually sent.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CambotCommandEditor extends AbstractCommandEditor {
    /**
     * Group numbers in PAT_OBJ: 1 wraps the optional callback declaration, 2 is its body, 3 and 4
     * are the single groups of the inherited host and port patterns, and 5 is the command string.
     */
    protected static final int GROUP_CALLBACK = 2;
    protected static final int GROUP_HOST = 3;
    protected static final int GROUP_PORT = 4;
    protected static final int GROUP_CMD = 5;    
    
    public static final String TYPE_ID = "robot";
    public static final String TYPE_NAME = "CamBot";
    
    public static String CALLBACK_DESCRIPTION = "Parameters: (boolean success, String cmd, String[] result, Exception exception)";
    
    /**
     * With (?s) the callback body may span lines. The command group is greedy, so it runs to the
     * last comma-space before the trailing callback name and );.
     */
    public static String ROSS_TALK_PATTERN = 
    		"(?s)(\\s*\\Qfunction callbackFunction(success, cmd, result, exception)\\E\\s*\\Q{\\E\\s*(.*)\\s*\\Q}\\E\\s*)?" +
    		"\\Qrobot.sendCambot(\\E" + LOOKUP_HOST_PATTERN + "\\Q, \\E" + LOOKUP_PORT_PATTERN + "\\Q, \\E" + "(.*)" + "\\Q, \\E" + "\\w*\\Q);\\E";
    
    private static Pattern PAT_OBJ = Pattern.compile(ROSS_TALK_PATTERN);
    
    public CambotCommandEditor() {
        // Each option gives a display name, the code sent, parameter labels, callback help and a
        // description; Custom sends an empty code with one free-form Command parameter.
        CommandComboOption commands[] = { 
        		new CommandComboOption("None", null, null, null, null),
        		new CommandComboOption("Move", "MV", new String[] {"Head #", "Shot #"}, CALLBACK_DESCRIPTION,
        				"Move head to shot in preset time."),
        		new CommandComboOption("Fast Move", "FM", new String[] {"Head #", "Shot #"}, CALLBACK_DESCRIPTION,
        				"Move head to shot quickly."),
        		new CommandComboOption("Target Dolly", "TG", new String[] {"Dolly #"}, CALLBACK_DESCRIPTION,
        				"Target the dolly."),
        		new CommandComboOption("Status", "ST", new String[] {"Head #"}, CALLBACK_DESCRIPTION,
        				"Get the status of a head (response: 'String[]{status}' where '0'=idle, '1'=moving, '2'=targeting, '3'=not targeted)"),
        		new CommandComboOption("All Status", "SA", null, CALLBACK_DESCRIPTION,
        				"Get the status of all heads (response: 'String[]{[head],[status],[head],[status]...}' where '0'=idle, '1'=moving, '2'=targeting, '3'=not targeted)"),
        		new CommandComboOption("Shot Names", "GN", new String[] {"Head #"}, CALLBACK_DESCRIPTION, 
        				"Get names of shots associated with a head (response: 'String[]{[shot],[name],[shot],[name]...}')"),
        		new CommandComboOption("Resave", "RS", new String[] {"Head #", "Shot #"}, CALLBACK_DESCRIPTION,
        				"Resave shot on head."),
        		new CommandComboOption("Halt", "HA", null, CALLBACK_DESCRIPTION,
        				"Send halt command to all connected heads (halts all movement)."),
        		new CommandComboOption("Custom", "", new String[] {"Command"}, CALLBACK_DESCRIPTION, null),
        };        
        setCommandList(commands);
    }
    
    public String getTypeID() {
        return TYPE_ID;
    }

	@Override
    public String getTypeName() {
        return TYPE_NAME;
    }

	@Override
	public ITaskEditor getTaskEditor(IStyledElementContext context, String script, CommandComboOption eventProperties[]) {
		init(context, script, eventProperties);
		return this;
	}

    protected ParsedCommand parseCommand(ISimpleContext context, String script) {
        Matcher match = PAT_OBJ.matcher(script);
        if (match.find()) {
        	ParsedCommand parsed = new ParsedCommand();
        	if (match.group(GROUP_CALLBACK) != null) {
        	    parsed.setCallbackFunction(match.group(GROUP_CALLBACK));
        	}
        	parsed.setHost(match.group(GROUP_HOST));
        	parsed.setPort(match.group(GROUP_PORT));
        	
        	String command = match.group(GROUP_CMD);
        	if (command.startsWith("'")) {
        		command = command.substring(1);
        	}
        	if (command.endsWith("'")) {
        		command = command.substring(0, command.length()-1);
        	}
        	
        	// Only a space after the first character splits off parameters; a bare code such as HA
        	// keeps null parameters.
        	int spaceIndex = command.indexOf(' ');
        	String cmdPart = command;
        	String[] cmdParams = null;
        	if (spaceIndex > 0) {
        		cmdPart = command.substring(0, command.indexOf(' '));
        		// Splits on single spaces, so no parameter can contain a space. A lone blank
        		// piece, as left by a trailing space, means no parameters.
        		cmdParams = command.substring(cmdPart.length()+1).split("\\Q \\E");
        		if (cmdParams.length == 1 && cmdParams[0].trim().length() == 0) {
        			cmdParams = null;
        		}
        		if (cmdParams != null) {
            		for (int i = 0; i < cmdParams.length; i++) {
            			String cmdParam = cmdParams[i];
            			// Removes the '+ and +' joins that getScriptResult puts around
            			// event-property expressions, then drops a closing quote unless it is
            			// escaped, and finally turns backslash-quote back into a quote.
            			if (cmdParam.startsWith("'+")) {
            				cmdParam = cmdParam.substring(2);
            			}
            			if (cmdParam.endsWith("+'")) {
            				cmdParam = cmdParam.substring(0, cmdParam.length()-2);
            			}
            			if (cmdParam.endsWith("'") && !cmdParam.endsWith("\\'")) {
            				cmdParam = cmdParam.substring(0, cmdParam.length()-1);
            			}
            			cmdParams[i] = cmdParam.replace("\\'", "'");
            		}
            	}
        	}
        	
        	parsed.setCommand(cmdPart);
        	parsed.setParameters(cmdParams);
        	parsed.setCommandWithParameters(command);
        	
        	return parsed;
        } 
    	return null;
    }

	/**
	 * Lets the inherited getParameterValueToString show event-property parameters by their display
	 * names.
	 */
	protected boolean isEventPropertyToParameterEnabled() {
		return true;
	}

	@Override
    protected TaskResult getScriptResult(ParsedCommand command) {	
    	if (command == null) {
    		return null;
    	}
    	CommandComboOption[] eventProps = getEventProperties();	
    	boolean inString = true;
    	
    	StringBuffer script = new StringBuffer("'");    	
    	script.append(command.getCommand());
        
        if (command.getParameters() != null && command.getParameters().length > 0) {
            for (int i = 0; i < command.getParameters().length; i++) {
                boolean paramIsString = true;
                String tmpValue = command.getParameters()[i];
                if (tmpValue.length() > 0) {
                    if (eventProps != null) {
	                    for (CommandComboOption option : eventProps) { 
	                        if (option.getRealCmd().equals(tmpValue)) {
	                            paramIsString = false;
	                            break;
	                        }
	                    }
                    }
                    // Event properties are spliced in as script expressions, everything else stays quoted
                    if (inString && paramIsString) {
                    	script.append(" ");
                        script.append(tmpValue.replace("'", "\\'"));
                    } else if (inString && !paramIsString) {
                    	script.append(" '+");
                    	script.append(tmpValue);
                    	inString = false;
                    } else if (!inString && paramIsString) {
                    	script.append("+' ");
                    	script.append(tmpValue.replace("'", "\\'"));
                    	inString = true;
                    } else if (!inString && !paramIsString) {
                    	script.append("+' '+");
                    	script.append(tmpValue);
                    	inString = false;
                    }
                }
            }            
        }
        // Closes the literal only when the last piece was text; ending on an expression needs no
        // quote.
        if (inString) {
        	script.append("'");
        }

        // Without a callback, the call passes the literal null and no function text is put in
        // front.
        String functionText = "";
        String functionName = "null";
        if (command.getCallbackFunction() != null && command.getCallbackFunction().trim().length() > 0) {
        	functionName = "callbackFunction";
        	String functionBody = command.getCallbackFunction().trim();
	        functionText = 
	        		"function callbackFunction(success, cmd, result, exception)\n" +
	        		"{\n" + 
	        		functionBody + "\n" +
	        		"}\n";
        }

        
        String scriptStr = "robot.sendCambot(" + command.getHost().trim() + ", " + command.getPort() + ", "
        		+ script.toString() + ", " + functionName + ");";
        
        // Escapes & first so the entities added after it are not escaped twice; the prepended
        // function text is not escaped.
        scriptStr = scriptStr.replace("&", "&amp;").replace("\"", "&quot;").replace("<","&lt;").replace(">","&gt;");
        
        return new TaskResult(TaskResult.ResultType.OGScript, getTypeID(), functionText +
                scriptStr.toString(), getDescription(null, scriptStr.toString(), null));
    }    
    
    
    /**
     * Passed to the host selector as its initial port.
     */
    protected int getDefaultPort() {
        return 2050;
    }
    
    protected String getDefaultHost() {
        return "localhost";
    }    
	
}
