/*
 * Builds the tab-placement control for tab elements and registers a replacement fixer that writes
 * the chosen placement back onto the replacement element. canEdit accepts only an existing element
 * whose tag is "tab". addAttributesToEditor reads the current tabposition into a map, which it
 * passes to the attribute editor and which the fixer reads later. The stored "none" becomes
 * "center" on the way in and turns back into "none" on the way out. A dirty-state bean is marked
 * dirty on each "value" change from the placement editor, and the fixer reports that state.
 * Registration is guarded by the fixer ID, so a second call on the same editor adds nothing and
 * returns false.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeEditorFactory;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Provides attribute editors for tabs.
 * 
 */
public class TabContainerEditor implements ITagEditorProvider
{
    
    /**
     * Built from the fully qualified class name; the editor uses it to tell whether this
     * provider's fixer is already registered.
     */
    public final static String FIXER_ID = TabContainerEditor.class.getName();
 
    public TabContainerEditor()
    {
        super();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#addAttributesToEditor(com.tallarix.common.
     * graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor,
     * com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
     */
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event)
    {
        // Proceeds only with an editor and either a component being edited or a drop event; with
        // neither, no controls are added and false is returned.
        if ((editor != null) &&
            ((editor.getComponentBeingEdited() != null) || (event != null))
        )
        {
            // A registered fixer means the panel was already built for this editor, so returning
            // here avoids a second set of controls and a second fixer.
            if (editor.isFixerRegistered(FIXER_ID))
            {
                return false;
            }
            
            // Declared final so the listener and the anonymous fixer can both capture it; the
            // listener marks it and the fixer reports it.
            final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
            PropertyChangeListener valueChangeListener = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    dirtyState.markDirty();
                }
            };
                        
            // Holds at most the tabposition entry. If the element has no tabposition, the map
            // stays empty and the fixer later removes the attribute from the replacement.
            final Map<String,String> currentTableAttribs = new HashMap<String,String>();
            if ((editor.getExistingElement() != null) && (editor.getExistingElement().hasAttribute("tabposition")))
            {
                //regrettably, the oglml name for the center constant is "none"
                //so this is a workaround.
                String currentPosition = editor.getExistingElement().getAttribute("tabposition");
                // Any other stored value is passed to the editor unchanged; only "none" is
                // translated.
                if ("none".equals(currentPosition))
                {
                    currentPosition = "center";
                }
                currentTableAttribs.put("tabposition", currentPosition);
            }
            JPanel panel = editor.getComponentForCategory("Tag Attributes", "Tab Attributes");
            AbstractOGLMLEditor.addText(panel, "Advanced Tab Settings", true);

            IAttributeDescriptor desc = new SimpleAttributeDescriptor("tabposition",
                "Tab Placement",
                null,
                "com.tallarix.misc.direction:nesw",
                null);
            // The factory may return null for this descriptor; then no control or listener is
            // added, but the fixer below is still registered.
            IAttributeEditor mprEditor = AttributeEditorFactory.getDefault().getEditorFor(panel, desc, currentTableAttribs, target.getContext());
            if (mprEditor != null)
            {
                AbstractOGLMLEditor.addParameter(panel, mprEditor);
                mprEditor.addPropertyChangeListener("value", valueChangeListener);
            }

            editor.addReplacementFixer(new IValidatingReplacementFixer()
            {
                public String getFixerID()
                {
                    return FIXER_ID;
                }
                
                // Returns null for a null replacement. Otherwise a present entry is written with
                // "center" mapped back to "none", so an editor value of "center" is stored as
                // tabposition="none". With no entry, the attribute is stripped from the
                // replacement.
                public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException
                {
                    if (replacement == null)
                    {
                        return null;
                    }
                            
                    if (currentTableAttribs.containsKey("tabposition"))
                    {
                        String max = currentTableAttribs.get("tabposition");
                        if ("center".equals(max))
                        {
                            max = "none";
                        }
                        
                        // Guards against a key that maps to null; in that case the replacement's
                        // attribute is left as it is.
                        if (max != null)
                        {
                            replacement.setAttribute("tabposition", max);
                        }
                    }
                    else
                    {
                        replacement.removeAttribute("tabposition");
                    }
                    
                    return replacement;
                }
                
                public boolean isDirty()
                {
                    return dirtyState.isDirty();
                }

                public void markDirty()
                {
                    dirtyState.markDirty();
                }

                public void markClean()
                {
                    dirtyState.markClean();
                }

                public String getStateMessage()
                {
                    return dirtyState.getStateMessage();
                }
                
            });
            
            // True tells the caller that this provider added controls and a fixer.
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean canEdit(IOGLMLEditor editor,
        ISelectionAcceptor target,
        ISelectionDropEvent event)
    {
        // Only the existing element's tag decides; target and event play no part.
        if ((editor != null) && (editor.getExistingElement() != null) &&
            ("tab".equals(editor.getExistingElement().getTagName())))
        {
            return true;
        }
        return false;
    }


}
