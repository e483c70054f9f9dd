/*
 * Panel holding one script editor made by the default OGScriptEditorFactory, to which it forwards
 * script access, the child window parent, replacement fixers and close. The context given at
 * construction is where the selection acceptor is looked up.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.ui.editor.IChildWindowParent;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.JPanel;

public class OGScriptTextAreaContainer extends JPanel implements IMustBeClosed {

    private static final long serialVersionUID = 1L;
    private IStyledElementContext context;
    public DefaultOGScriptEditor editor;

    public boolean isDeviceAdded() {
        return deviceAdded;
    }

    public void setDeviceAdded(boolean deviceAdded) {
        this.deviceAdded = deviceAdded;
    }

    /**
     * Flag that is only stored and returned by this class.
     */
    private boolean deviceAdded = false;

    public OGScriptTextAreaContainer(IStyledElementContext context) {
        super(new BorderLayout());
        this.context = context;
        // The cast means a factory installed with setDefault must return a DefaultOGScriptEditor,
        // or this constructor throws ClassCastException.
        editor = (DefaultOGScriptEditor) OGScriptEditorFactory.getDefault().createOGScriptEditor(this);
        this.add(editor, BorderLayout.CENTER);
        // Reuses the editor's input verifier, so focus checks on the panel apply the editor's
        // rules.
        this.setInputVerifier(editor.getInputVerifier());
    }

    /**
     * Returns the acceptor stored under KEY_DROP_ACCEPTOR in the construction context, or null
     * when there is no context or the attribute is not an acceptor.
     */
    public ISelectionAcceptor getAcceptor() {
        ISimpleContext context = getCurrentContext();
        if (context != null) {
            Object o = context.getAttribute(ISelectionAcceptor.KEY_DROP_ACCEPTOR);
            if (o instanceof ISelectionAcceptor) {
                return (ISelectionAcceptor) o;
            }
        }
        return null;
    }

    public IStyledElementContext getCurrentContext() {
        return context;
    }

    /**
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * initializes the component with the given runtime type, script, and child window parent
     * 
     * @param type selected runtime type of the script
     * @param script script to show in the text area
     * @param childWinParent parent for child windows of the editor
     */
    public void setScript(ScriptType type, String script, IChildWindowParent childWinParent) {
        editor.setScript(type, script, childWinParent);
    }

    public String getScript() {
        return editor.getScript();
    }

    public void markDirty() {
    }

    public IChildWindowParent getChildWindowParent() {
        return editor.getChildWindowParent();
    }

    /**
     * Returns the editor's additional replacement fixers for the current context and acceptor.
     */
    public Collection<IReplacementFixer> getAdditionalReplacementFixers() {
        return editor.getAdditionalReplacementFixers(context, getAcceptor());
    }
    @Override
    public void close() {
        // The editor field is public and can be reassigned to null, so close checks it before
        // delegating.
        if(editor != null) {
            editor.close();
        }
    }
}
