/*
 * Creates the script editor shown inside an OGScriptTextAreaContainer.
 */
package com.tallarix.common.graphnav.ui;

public interface IOGScriptEditorFactory {
    AbstractOGScriptEditor createOGScriptEditor(OGScriptTextAreaContainer container);
}
