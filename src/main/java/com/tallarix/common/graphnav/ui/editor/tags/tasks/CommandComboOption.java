/*
 * Describes one entry of a command picker: the name shown to the user, the command text actually
 * sent, labels for its parameters, help text for the callback and for the command, and an expected
 * return type.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

public class CommandComboOption {
    public enum ReturnType { String, Integer, Double, Boolean, ByteArray, Object, Void };
    
    private String cmdName;
    private String realCmd;
    private String params[];
    private String description;
    private String callbackDescription;
    private ReturnType returnType;
    
    /**
     * Shorthand that defaults the return type to Void.
     */
    public CommandComboOption(String cmdName, String realCmd, String params[], String callbackDescription, String description) {
        this(cmdName, realCmd, params, ReturnType.Void, callbackDescription, description);
    }
    
    public CommandComboOption(String cmdName, String realCmd, String params[], ReturnType returnType, String callbackDescription, String description) {
        this.cmdName = cmdName;
        this.realCmd = realCmd;
        this.params = params;
        this.description = description;
        this.returnType = returnType;
        this.callbackDescription = callbackDescription;
    }
    public String getCallbackDescription() {
        return callbackDescription;
    }
    public String getDescription() {
        return description;
    }
    public String getCmdName() {
        return cmdName;
    }
    public String[] getParams() {
        return params;
    }
    public String getRealCmd() {
        return realCmd;
    }
    public ReturnType getReturnType() {
        return returnType;
    }

    /**
     * The display name is what a default list or combo renderer shows for this option.
     */
    public String toString() {
        return getCmdName();
    }
}
