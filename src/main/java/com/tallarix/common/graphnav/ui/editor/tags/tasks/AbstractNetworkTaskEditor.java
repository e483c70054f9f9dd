/*
 * Base editor for tasks that talk to a network host. It builds a Swing panel with an optional
 * host/port selector, rows supplied by a subclass and a JavaScript callback editor, and it turns
 * that panel back into script. init stores the styled context and event properties, builds the
 * panel once, and passes the result of a subclass's parseCommand back into the host selector, the
 * callback text and restoreCommand. getScriptResult works the other way: it encodes host and port
 * as a quoted literal, a private-string lookup or a %const% reference, then hands them to the
 * subclass.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.graphnav.ui.HostAndPortEditor;
import com.tallarix.common.graphnav.ui.PanelEditorSyntaxTextArea;
import com.tallarix.common.graphnav.ui.editor.AChildWindowParentHelper;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public abstract class AbstractNetworkTaskEditor extends AChildWindowParentHelper implements ITaskEditor, ITaskEditorProvider {
    /**
     * Plain holder for one command read out of a script by a subclass's parseCommand; host and
     * port keep the raw script text, with wrappers and quotes included.
     */
    public static class ParsedCommand {
        private String host;
        private String port;
        private String command;
        private String[] parameters;
        private String callbackFunction;
        private String commandWithParameters;
        public String getCommandWithParameters() {
            return commandWithParameters;
        }
        public void setCommandWithParameters(String commandWithParameters) {
            this.commandWithParameters = commandWithParameters;
        }
        public String getCommand() {
            return command;
        }
        public void setCommand(String command) {
            this.command = command;
        }
        public String[] getParameters() {
            return parameters;
        }
        public void setParameters(String[] parameters) {
            this.parameters = parameters;
        }
        public String getCallbackFunction() {
            return callbackFunction;
        }
        public String getHost() {
            return host;
        }
        public String getHostDescription() {
        	String host = getHost();
        	String port = getPort();
        	
        	if (host == null || port == null) {
        		return null;
        	}
        	if (host != null && host.startsWith(LOOKUP_HOST_PREFIX) && host.endsWith(LOOKUP_HOST_SUFIX)) {
        		host = host.substring(LOOKUP_HOST_PREFIX.length(), host.length() - LOOKUP_HOST_SUFIX.length());
        		// Lookup keys are written with a .host suffix, so cam1.host is cut to cam1 before
        		// it is compared with the port.
        		if (host.endsWith(".host")) {
        			host = host.substring(0, host.lastIndexOf('.'));
        		}
        	} 
        	else if (host != null && host.startsWith(SCRIPT_HOST_PREFIX) && host.endsWith(SCRIPT_HOST_SUFIX)) {
        		host = host.substring(SCRIPT_HOST_PREFIX.length(), host.length() - SCRIPT_HOST_SUFIX.length());
        	} 
        	else if (host != null && host.startsWith("'") && host.endsWith("'")) {
        		host = host.substring(1, host.length() - 1);
        	}
        	
        	// The comparison uses the stripped key, so it only matches when host and port name the
        	// same preset.
        	if (port.equals(LOOKUP_PORT_PREFIX + host + ".port" + LOOKUP_PORT_SUFIX)) {
        		return host;
        	}
        	
        	if (port.equals(SCRIPT_HOST_PREFIX + host + SCRIPT_PORT_SUFIX)) {
        		return host;
        	} 
        	
        	return host + ":" + port;
        }
        public void setHost(String host) {
            this.host = host;
        }
        public String getPort() {
            return port;
        }
        public void setPort(String port) {
            this.port = port;
        }
        public void setCallbackFunction(String callbackFunction) {
            this.callbackFunction = callbackFunction;
        }
        public ParsedCommand() {
            
        }
        public ParsedCommand(String host, String port, String command, String[] parameters, String callbackFunction) {
            this.host = host;
            this.port = port;
            this.command = command;
            this.parameters = parameters;
            this.callbackFunction = callbackFunction;
        }
    }
    
    /**
     * Event properties supplied by the last init call; a parameter equal to one of their real
     * commands is treated as a script expression rather than literal text.
     */
    private CommandComboOption eventProperties[];
    public CommandComboOption[] getEventProperties() {
        return eventProperties;
    }
    
    private HostAndPortEditor hostPortEdit;
    private JPanel optionPanel;    
    protected abstract int getDefaultPort();
    protected abstract String getDefaultHost();
    /**
     * Subclasses add their own rows starting at grid row y and return the next free row.
     */
    protected abstract int addEditorControls(JPanel panel, int y);
    protected abstract boolean isCallbackEnabled();
    protected abstract String getCallbackSignatureHelp();
    
    private RSyntaxTextArea callbackFunction;
    private JLabel callbackSignatureHelp;
    /**
     * Called at the end of init with the parsed command so the subclass can restore its own
     * controls; init ignores the returned value.
     */
    protected abstract boolean restoreCommand(ParsedCommand parsedCmd);
    
    /**
     * Context handed to the callback editor through getCurrentContext; init sets it and
     * completeEdit clears it.
     */
    private IStyledElementContext mostRecentContext;
    protected void completeEdit() {
    	mostRecentContext = null;
    }
    
    /**
     * With no host selector there is nothing to check, so this reports valid.
     */
    protected boolean isHostAndPortValid() {
    	if (hostPortEdit != null) {
    		if (!hostPortEdit.isDataValid()) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Captured from the callback editor's default background in createUI; inactiveBG is read from
     * the look and feel when the editor object is created.
     */
    private Color activeBG;
    private Color inactiveBG = UIManager.getColor("TextField.inactiveBackground");
    private void setCallbackFunctionColors() {
        if (callbackFunction.isEnabled()) {
            callbackFunction.setBackground(activeBG);
        } else {
            callbackFunction.setBackground(inactiveBG);
        }        
    }    

    /**
     * Syncs the callback editor with the subclass's current isCallbackEnabled and help text. It
     * uses the callback controls directly, so createUI must have run first. The host selector
     * calls it after its own validation, so host edits refresh this state too.
     */
    public void validate() {
        callbackFunction.setEnabled(isCallbackEnabled());
        callbackSignatureHelp.setText(getCallbackSignatureHelp());
        
        setCallbackFunctionColors();
        if (callbackFunction.isEnabled()) {
            callbackFunction.setHighlightCurrentLine(true);
            callbackFunction.setBracketMatchingEnabled(true);
        } else {
            callbackFunction.setHighlightCurrentLine(false);
            callbackFunction.setBracketMatchingEnabled(false);
        }        
    }
    
    /**
     * Builds the panel at most once; a non-null optionPanel means the controls already exist,
     * which lets both init and getComponent call this.
     */
    protected void createUI() {
        if (optionPanel != null) {
            return;
        }
        if (showHostSelector()) {
	        hostPortEdit = new HostAndPortEditor(getDefaultHost(), getDefaultPort()) {
	            private static final long serialVersionUID = 1 ;
                @Override
                public void validateData() {
                    super.validateData();
                    // Runs the outer editor's validate, so the callback area follows host and port
                    // edits.
                    AbstractNetworkTaskEditor.this.validate();
                }	            	
	        };
        }
        callbackFunction = new PanelEditorSyntaxTextArea() {
            private static final long serialVersionUID = 4759683696396346893L;
            
            @Override
            public IStyledElementContext getCurrentContext() {
                return mostRecentContext;
            }	            
	        };
	        callbackFunction.setSyntaxEditingStyle("text/javascript");
	        callbackFunction.setCodeFoldingEnabled(true);
	        callbackFunction.setAntiAliasingEnabled(true);
	        callbackFunction.setCloseCurlyBraces(true);
	        callbackFunction.setLineWrap(false);
        // Read here, before validate can disable the editor, so the enabled color can be restored
        // later.
        activeBG = callbackFunction.getBackground();        
                	        
        int y = 0;
        optionPanel = new JPanel(new GridBagLayout());
        
        if (hostPortEdit != null) {
	        optionPanel.add(new JLabel("Connection: "), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,0,0), 0,0));
	        optionPanel.add(hostPortEdit, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,5), 0,0));
	        y++;
        }

        // Subclass rows go after the optional connection row; one row index is then skipped before
        // the callback header.
        y = addEditorControls(optionPanel, y);
        
        y++;
        JLabel lbl = new JLabel("Callback Function");
        UIUtils.formatHeader(lbl);
        optionPanel.add(lbl, new GridBagConstraints(0, y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,0,0,5), 0,0));
        y++;
        JScrollPane jsp = new RTextScrollPane(callbackFunction);
        jsp.setPreferredSize(new Dimension(500, 300));
        
        // A weight y of 1 makes the callback editor the only row that grows vertically.
        optionPanel.add(jsp, new GridBagConstraints(0, y, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,0,0,5), 0,0));
        y++;    
        
        callbackSignatureHelp = new JLabel();
        optionPanel.add(callbackSignatureHelp, new GridBagConstraints(0, y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,0,0,5), 0,0));
        y++;              
    }
    
    protected abstract ParsedCommand parseCommand(ISimpleContext context, String script);

    /**
     * Group 1 is the only capturing group. It accepts either a quoted literal, optionally wrapped
     * in the private-string lookup, or a bare dotted key, optionally wrapped in the %const% form.
     * Subclass patterns rely on this single group when they number their own groups.
     */
    protected static String LOOKUP_HOST_PATTERN = "((?:(?:\\Qogscript.getPrivateString('hosts', \\E)?\\Q'\\E[A-Za-z0-9\\.]+\\Q'\\E(?:\\Q)\\E)?)|(?:(?:\\Q%const['hosts']['\\E)?[A-Za-z0-9\\.]+(?:\\Q.host']%\\E)?))";
    private static String LOOKUP_HOST_PREFIX = "ogscript.getPrivateString('hosts', '";
    private static String LOOKUP_HOST_SUFIX = "')";
    
    /**
     * Port counterpart with one capturing group; a bare number such as 2050 also matches.
     */
    protected static String LOOKUP_PORT_PATTERN = "((?:(?:\\QparseInt(ogscript.getPrivateString('hosts', '\\E)?[A-Za-z0-9\\.]+(?:\\Q'))\\E)?)|(?:(?:\\Q%const['hosts']['\\E)?[A-Za-z0-9\\.]+(?:\\Q.port']%\\E)?))";
    private static String LOOKUP_PORT_PREFIX = "parseInt(ogscript.getPrivateString('hosts', '";
    private static String LOOKUP_PORT_SUFIX = "'))";
    
    private static String SCRIPT_HOST_PREFIX = "%const['hosts']['";
    private static String SCRIPT_HOST_SUFIX = ".host']%";
    private static String SCRIPT_PORT_PREFIX = "%const['hosts']['";
    private static String SCRIPT_PORT_SUFIX = ".port']%";
    
    /**
     * Encodes the selector's choice as script text. A custom entry becomes a quoted host and a
     * plain port, a script preset uses the %const% form, and any other preset uses the
     * private-string lookup with .host and .port keys. Example: script preset cam1 gives
     * %const['hosts']['cam1.host']% and %const['hosts']['cam1.port']%. Without a selector, both
     * strings stay null.
     */
    public TaskResult getScriptResult() {
        String callback = null;
        // A blank callback counts as none, and a disabled callback is dropped even if its text
        // remains.
        if (isCallbackEnabled() && callbackFunction.getText().trim().length() > 0) {
            callback = callbackFunction.getText();
        }
        String hostStr = null;
        String portStr = null;
        if (hostPortEdit != null) { 
	        hostStr = "'"+hostPortEdit.getHost()+"'";
	        portStr = String.valueOf(hostPortEdit.getPort());
	        if (hostPortEdit.isScript()) {
	        	hostStr = SCRIPT_HOST_PREFIX + hostPortEdit.getPresetKey() + SCRIPT_HOST_SUFIX;
	        	portStr = SCRIPT_PORT_PREFIX + hostPortEdit.getPresetKey() + SCRIPT_PORT_SUFIX;
	        } else if (!hostPortEdit.isCustom()) {
	        	hostStr = LOOKUP_HOST_PREFIX + hostPortEdit.getPresetKey() + ".host" + LOOKUP_HOST_SUFIX;
	        	portStr = LOOKUP_PORT_PREFIX + hostPortEdit.getPresetKey() + ".port" +  LOOKUP_PORT_SUFIX;
	        }
        }
        return getScriptResult(hostStr, portStr, callback);
    }
    
    protected abstract TaskResult getScriptResult(String hostStr, String portStr, String callback);

    protected boolean isEventPropertyToParameterEnabled() {
        return false;
    }
    
    /**
     * When enabled, a value equal to an event property's real command is shown by that property's
     * display name instead; the first match wins.
     */
    protected String getParameterValueToString(Object value) {
        if (isEventPropertyToParameterEnabled() && value != null && eventProperties != null) {
            for (CommandComboOption option : eventProperties) {
                if (value.toString().equals(option.getRealCmd())) {
                    value = option.getCmdName();
                    break;                    
                }
            }
        }
    	return value != null ? value.toString() : null;
    }
    
    /**
     * The context and event properties are stored before createUI so the new controls can see
     * them, and parsing runs only after the controls exist. Every path returns true.
     */
    protected boolean init(IStyledElementContext context, String script, CommandComboOption eventProperties[]) {
        this.mostRecentContext = context;
        
        this.eventProperties = eventProperties;
        createUI();
        if (hostPortEdit != null) {
            hostPortEdit.init(context);
        }
        // A null script means a new task, so the callback is cleared.
        if (script == null) {
            callbackFunction.setText("");
            validate();
            return true;
        }
        
        ParsedCommand parsed = parseCommand(context, script);
        
        // A script that does not parse leaves the callback text as it was.
        if (parsed == null) {
            validate();
            return true;
        }
        
        if (parsed.getCallbackFunction() != null) {
            callbackFunction.setText(parsed.getCallbackFunction());
        } else {
            callbackFunction.setText("");
        }
        String hostStr = parsed.getHost();
        String portStr = parsed.getPort();
        
        if (hostPortEdit != null) {
	        // Reverses the encodings from getScriptResult: the preset forms select the preset by
	        // its key, and a quoted literal only loses its quotes.
	        if (hostStr.startsWith(LOOKUP_HOST_PREFIX) && hostStr.endsWith(LOOKUP_HOST_SUFIX)) {
	            hostStr = hostStr.substring(LOOKUP_HOST_PREFIX.length(), hostStr.length() - LOOKUP_HOST_SUFIX.length());
	            if (hostStr.endsWith(".host")) {
	                hostStr = hostStr.substring(0, hostStr.lastIndexOf('.'));
	                hostPortEdit.setPreset(hostStr);
	            }
	        } else if (hostStr.startsWith(SCRIPT_HOST_PREFIX) && hostStr.endsWith(SCRIPT_HOST_SUFIX)) {
	            hostStr = hostStr.substring(SCRIPT_HOST_PREFIX.length(), hostStr.length() - SCRIPT_HOST_SUFIX.length());
	            hostPortEdit.setPreset(hostStr);
	        } else if (hostStr.startsWith("'") && hostStr.endsWith("'")) {
	            hostStr = hostStr.substring(1, hostStr.length()-1);
	        }  
	        
	        // Only an all-digit port marks a custom connection.
	        if (portStr.matches("^\\d+$")) {
	        	hostPortEdit.setCustom(hostStr, Integer.parseInt(parsed.getPort()));
	        }
        }
        
        restoreCommand(parsed);
        
        return true;
    }
    
    protected boolean showHostSelector() {
        return true;
    }

	public Component getComponent() {
		createUI();	
		return optionPanel;
	}
	
    public String toString() {
        return getTypeName();
    }


	@Override
	public boolean isAvailable(IStyledElementContext context) {
		return true;
	}	
}
