/*
 * Adds a Simple Grid Attributes section with integer editors for rows, cols, hspace and vspace on
 * simplegrid elements, and registers one fixer that copies their values into the replacement
 * element. The four values share one map: it is filled from the existing element's attributes
 * after StringFixerRegistry.fixID, handed to each attribute editor, and read by the fixer when the
 * replacement is built. A change reported on any editor's value property marks a shared
 * SimpleDirtyStateBean, which the fixer exposes as its dirty state. The fixer is registered under
 * FIXER_ID, and a later call on the same editor adds nothing.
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
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Provides editor for simplegrid
 */
public class SimpleGridContainerEditor implements ITagEditorProvider {

    /**
     * Uses the class name as the fixer ID; addAttributesToEditor checks it so that this method
     * registers the grid fixer at most once per editor.
     */
    public static final String FIXER_ID = SimpleGridContainerEditor.class.getName();
    
    /*
     * (non-Javadoc)
     * 
     * @see com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#addAttributesToEditor(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
     */
    @SuppressWarnings("unchecked")
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target,
            ISelectionDropEvent event) {
        // && binds tighter than ||, so this rejects a null editor, or the case where there is
        // neither a component being edited nor a drop event; with a null component but a non-null
        // event the method goes on.
        if (editor == null || editor.getComponentBeingEdited() == null && event == null) {
            return false;
        }

        // An editor that already holds a fixer with FIXER_ID gets no second set of controls, and
        // the method returns false.
        if (editor.isFixerRegistered(FIXER_ID)) {
            return false;

        }

        //dirty listener
        final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
        // Any value change from the four editors marks the shared dirty bean, which the fixer
        // below reports.
        PropertyChangeListener valueChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                dirtyState.markDirty();
            }
        };

        // Only attributes present on the existing element get keys; absent ones stay unmapped,
        // which the fixer treats as a request to remove them.
        final Map<String, String>currentTableAttribs = new HashMap<String, String>();

        if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute("rows")) {
            // Values pass through fixID with the target context before they go into the map, so
            // the editors and the fixer see the fixed form rather than the raw attribute text.
            currentTableAttribs.put("rows", StringFixerRegistry.getSingleton()
                    .fixID(editor.getExistingElement().getAttribute("rows"), target.getContext()));
        }

        if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute("cols")) {
            currentTableAttribs.put("cols", StringFixerRegistry.getSingleton()
                    .fixID(editor.getExistingElement().getAttribute("cols"), target.getContext()));
        }

        if (editor.getExistingElement()!=null && editor.getExistingElement().hasAttribute("hspace")) {
            currentTableAttribs.put("hspace", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("hspace"), target.getContext()));
        }

        if (editor.getExistingElement()!=null && editor.getExistingElement().hasAttribute("vspace")) {
            currentTableAttribs.put("vspace", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("vspace"), target.getContext()));
        }

        
        final JPanel panel = editor.getComponentForCategory("Tag Attributes",
                "Simple Grid Attributes");
        AbstractOGLMLEditor.addText(panel, "Grid Layout", true);

        IAttributeDescriptor rowDesc = new SimpleAttributeDescriptor("rows", "Rows", null, IAttributeDescriptor.CLASS_INT + ":0:100", null);
        IAttributeDescriptor colDesc = new SimpleAttributeDescriptor("cols", "Columns", null, IAttributeDescriptor.CLASS_INT + ":0:100", null);
        IAttributeDescriptor hspaceDesc = new SimpleAttributeDescriptor("hspace", "Horizontal Space", null, IAttributeDescriptor.CLASS_INT + ":0:100", null);
        IAttributeDescriptor vspaceDesc = new SimpleAttributeDescriptor("vspace", "Vertical Space", null, IAttributeDescriptor.CLASS_INT + ":0:100", null);

        // The factory may return null for a descriptor; that attribute then gets no control and no
        // listener, but the fixer still writes its map entry, if there is one.
        IAttributeEditor aEdit = AttributeEditorFactory.getDefault().getEditorFor(panel, rowDesc, currentTableAttribs, target.getContext());
        if (aEdit!=null) {
            AbstractOGLMLEditor.addParameter(panel, aEdit); 
            aEdit.addPropertyChangeListener("value", valueChangeListener);
        }

        aEdit = AttributeEditorFactory.getDefault().getEditorFor(panel, colDesc, currentTableAttribs, target.getContext());
        if (aEdit!=null) {
            AbstractOGLMLEditor.addParameter(panel, aEdit); 
            aEdit.addPropertyChangeListener("value", valueChangeListener);
        }

        aEdit = AttributeEditorFactory.getDefault().getEditorFor(panel, hspaceDesc, currentTableAttribs, target.getContext());
        if (aEdit!=null) {
            AbstractOGLMLEditor.addParameter(panel, aEdit); 
            aEdit.addPropertyChangeListener("value", valueChangeListener);
        }

        aEdit = AttributeEditorFactory.getDefault().getEditorFor(panel, vspaceDesc, currentTableAttribs, target.getContext());
        if (aEdit!=null) {
            AbstractOGLMLEditor.addParameter(panel, aEdit); 
            aEdit.addPropertyChangeListener("value", valueChangeListener);
        }

        // Registering under FIXER_ID is what makes a repeat call return early.
        editor.addReplacementFixer(new IValidatingReplacementFixer() {
            // Every attribute follows the same rule: a key with a non-null value sets it, a key
            // with a null value leaves the replacement's attribute as it was, and a missing key
            // removes it. For example, a map of {rows=3} sets rows="3" and strips cols, hspace and
            // vspace. A null replacement yields null.
            public Element fixReplacement(IOGLMLEditor editor, Element replacement)
                    throws OGLMLException {
                if (replacement==null) {
                    return null;
                }
                if (currentTableAttribs.containsKey("rows")) {
                	String rowsStr = currentTableAttribs.get("rows");
                	if (rowsStr!=null) {
                        replacement.setAttribute("rows", rowsStr);
                	}
                } else {
                    replacement.removeAttribute("rows");
                }

                if (currentTableAttribs.containsKey("cols")) {
                	String colsStr = currentTableAttribs.get("cols");
                	if (colsStr!=null) {
                      	replacement.setAttribute("cols", colsStr);
                	}
                } else {
                    replacement.removeAttribute("cols");
                }
                                
                if (currentTableAttribs.containsKey("hspace")) {
                	String colsStr = currentTableAttribs.get("hspace");
                	if (colsStr!=null) {
                      	replacement.setAttribute("hspace", colsStr);
                	}
                } else {
                    replacement.removeAttribute("hspace");
                }
 
                if (currentTableAttribs.containsKey("vspace")) {
                	String colsStr = currentTableAttribs.get("vspace");
                	if (colsStr!=null) {
                      	replacement.setAttribute("vspace", colsStr);
                	}
                } else {
                    replacement.removeAttribute("vspace");
                }
                
                return replacement;
            }

            public String getFixerID() {
                return FIXER_ID;
            }

            // Dirty state and the state message come from the bean shared with the value listener.
            public boolean isDirty() {
                return dirtyState.isDirty();
            }

            public void markDirty() {
                dirtyState.markDirty();
            }

            public void markClean() {
                dirtyState.markClean();
            }
            public String getStateMessage() {
                return dirtyState.getStateMessage();
            }
        });

        // Returns true only on this path, after the controls and fixer were added; the early exits
        // return false.
        return true;
    }

    /**
     * Accepts only an existing element whose tag name is exactly simplegrid; a null editor or a
     * missing element is rejected.
     */
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        if (editor != null && editor.getExistingElement()!=null && "simplegrid".equals(editor.getExistingElement().getTagName())) {
            return true;
        }
        return false;
    }

}
