/*
 * Replaceable default for creating script editors: getDefault builds this factory lazily unless
 * setDefault installed another, and this factory always returns a DefaultOGScriptEditor.
 */
package com.tallarix.common.graphnav.ui;

/**
 * A factory for the OGScriptEditor
 */
public class OGScriptEditorFactory implements IOGScriptEditorFactory {
    private static IOGScriptEditorFactory instance;

    public static IOGScriptEditorFactory getDefault() {
        if(instance != null) {
            return instance;
        }
        instance = new OGScriptEditorFactory();
        return instance;
    }
    
    /**
     * Passing null makes the next getDefault create a fresh default.
     */
    public static void setDefault(IOGScriptEditorFactory newDefault) {
        instance = newDefault;
    }
    
    @Override
    public AbstractOGScriptEditor createOGScriptEditor(OGScriptTextAreaContainer owner) {
        return new DefaultOGScriptEditor(owner);
    }
}
