package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.StandardEditorFactory;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * <p>
 * Editor plugin for abs container elements.
 * </p>
 */
public class AbsContainerTagEditorProvider implements ITagEditorProvider {
    static final public String FIXER_ID = AbsContainerTagEditorProvider.class.getName();


    /**
     * Adds additional attributes to the editor to support editing of virtualwidth, virtualheight and
     * preserveaspect. The fixer is only registered once, so it is safe to call this method repeatedly.
     * @param editor the OGLMLEditor instance for the tag type.
     * @param target the current selection acceptor.
     * @param event the drop event, may be null.
     * @return true if the attributes were added to the editor.
     */
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        // Registering the fixer twice would add duplicate fields. This check makes repeated calls
        // return early.
        if (editor.isFixerRegistered(FIXER_ID)) {
            return false;
        }

        Component editing = editor.getComponentBeingEdited();

        // Without a component being edited and without a drop event, nothing can seed the fields.
        if (editing == null && event == null) {
            return false;
        }

        final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();

        final PropertyChangeListener valueChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                dirtyState.markDirty();
            }
        };


        // This is the category label. An existing tag "abs" gives "Abs Attributes"; with no
        // element it reads "Tag Attributes".
        String tagName = "Tag";
        if (editor.getExistingElement() != null) {
            String elemName = editor.getExistingElement().getTagName();
            tagName = Character.toUpperCase(elemName.charAt(0)) + elemName.substring(1);
        }

        JPanel panel = editor.getComponentForCategory("Tag Attributes", tagName + " Attributes");

        // The fixer reads this map at fix time. Only the names in attributeNameList are ever
        // written or removed, so other attributes of the replacement are left untouched.
        final Map<String, String> valueMap = new HashMap<String, String>();
        final Collection<String> attributeNameList = new LinkedList<String>();

        StandardEditorFactory editorFactory = new StandardEditorFactory();

        // The range is encoded as "class:min:max", so values run from 0 to 100000.
        IAttributeDescriptor widthDesc =
                new SimpleAttributeDescriptor("virtualwidth", "Virtual Width",
                                              null,
                                              IAttributeDescriptor.CLASS_INT + ":" +
                                              "0" + ":" +
                                              "100000",
                                              null);

        attributeNameList.add("virtualwidth");
        if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute("virtualwidth")) {
            valueMap.put("virtualwidth", editor.getExistingElement().getAttribute("virtualwidth"));
        }

        IAttributeEditor widthEditor = editorFactory.getEditorFor(panel, widthDesc, valueMap, target.getContext());
        // Without a stored virtualwidth, the field starts from the edited component's current real
        // width, when there is one, before clear() is called.
        if (!valueMap.containsKey("virtualwidth") && editing != null) {
            widthEditor.setValue(String.valueOf(editing.getWidth()));
            widthEditor.clear();
        }

        // Any value change marks the fixer dirty, and the editor reads that dirty state through
        // isDirty().
        widthEditor.addPropertyChangeListener("value", valueChangeListener);
        ExistingElementOGLMLEditor.addParameter(panel, widthEditor);


        IAttributeDescriptor heightDesc =
                new SimpleAttributeDescriptor("virtualheight", "Virtual Height",
                                              null,
                                              IAttributeDescriptor.CLASS_INT + ":" +
                                              "0" + ":" +
                                              "100000",
                                              null);


        attributeNameList.add("virtualheight");
        if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute("virtualheight")) {
            valueMap.put("virtualheight", editor.getExistingElement().getAttribute("virtualheight"));
        }

        IAttributeEditor heightEditor = editorFactory.getEditorFor(panel, heightDesc, valueMap, target.getContext());
        // This works the same as width: without a stored value, the field starts from the
        // component's real height, when there is one.
        if (!valueMap.containsKey("virtualheight") && editing != null) {
            heightEditor.setValue(String.valueOf(editing.getHeight()));
            heightEditor.clear();
        }

        heightEditor.addPropertyChangeListener("value", valueChangeListener);
        ExistingElementOGLMLEditor.addParameter(panel, heightEditor);

        IAttributeDescriptor aspectDesc =
                new SimpleAttributeDescriptor("preserveaspect", "Preserve Aspect Ratio",
                                              null,
                                              IAttributeDescriptor.CLASS_BOOLEAN,
                                              null);

        attributeNameList.add("preserveaspect");
        if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute("preserveaspect")) {
            valueMap.put("preserveaspect", editor.getExistingElement().getAttribute("preserveaspect"));
        }

        // preserveaspect gets no fallback seed. It starts empty unless the element already holds
        // it.
        IAttributeEditor aspectEditor = editorFactory.getEditorFor(panel, aspectDesc, valueMap, target.getContext());
        aspectEditor.addPropertyChangeListener("value", valueChangeListener);

        ExistingElementOGLMLEditor.addParameter(panel, aspectEditor);

        editor.addReplacementFixer(new IValidatingReplacementFixer() {
            public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {

                // A name with no value in the map is removed from the replacement rather than
                // written as empty.
                for (String entry: attributeNameList) {
                    String value = valueMap.get(entry);
                    if (value != null) {
                        replacement.setAttribute(entry, value);
                    } else {
                        replacement.removeAttribute(entry);
                    }
                }

                return replacement;
            }

            public String getFixerID() {
                return FIXER_ID;
            }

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
        // This always returns true once the fixer is registered, unlike the child provider, which
        // returns true only when it shows its fields.
        return true;
    }

    /**
     * Is the specified tag editor provider capable of editing the current selection.
     * @param editor the OGLMLEditor instance for the tag type.
     * @param target the selection acceptor to edit.
     * @param event the drop event, may be null.
     * @return true if the target can be edited by the plugin.
     */
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        // Only an existing "abs" element qualifies. A new drop, which has no existing element, is
        // never handled here.
        Element targetElement = editor.getExistingElement();

        if (targetElement != null) {
            return "abs".equals(targetElement.getTagName());
        }

        return false;
    }
}
