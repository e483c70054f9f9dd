/*
 * Builds the attribute panels for tables and table cells and registers replacement fixers that
 * copy the edited values onto the replacement element. addAttributesToEditor first copies the
 * element's known cell attributes into a map. For a table element it then adds a max-per-row
 * editor with its own fixer and its own map. When cell controls are wanted, it adds editors bound
 * to the first map for alignment, fill, weights, spans, size, insets, orientation and
 * placeholders. One dirty-state bean backs both fixers and is marked by every editor's "value"
 * change. canEdit accepts an existing table element or a target whose element is a table.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeEditorFactory;
import com.tallarix.common.graphnav.ui.editor.attributes.DefaultAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.StandardEditorFactory;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Provides attribute editors for tables and table cells.
 * 
 */
public class TableContainerEditor implements ITagEditorProvider
{
    /**
     * Names the fixer for the table-level max-per-row setting; it is kept separate from the cell
     * fixer so each can be detected on its own.
     */
    public final static String FIXER_ID_TAG = 
        TableContainerEditor.class.getName() + ".tag";
    /**
     * Names the fixer for cell attributes, which is checked before the cell controls are built.
     */
    public final static String FIXER_ID_CONTAINER = 
        TableContainerEditor.class.getName() + ".container";
    
    /**
     * The cell attributes copied from the existing element and managed by the container fixer,
     * which writes or removes each one. maxperrow is not in this list because the table fixer
     * handles it.
     */
    public final String[] attributes = {"anchor", "weightx","weighty","rowspan","colspan","fill","width","height","insets", "placeholders", "orientation"};
    
    public TableContainerEditor()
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
        // With no component being edited and no drop event there is nothing to size or edit, so no
        // controls or fixers are added.
        if ((editor.getComponentBeingEdited() == null) && (event == null))
        {
            return false;
        }
        
        // Shared by every editor listener below and by both fixers, so a change in any field marks
        // both fixers dirty.
        final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
        PropertyChangeListener valueChangeListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                dirtyState.markDirty();
            }
        };
        
        // Because && binds tighter than ||, this is true for any ExistingElementOGLMLEditor, and
        // otherwise only when an existing element is present and is not a "dropspot". For example,
        // a plain editor on a dropspot starts with false and falls through to the SHIFT check.
        boolean addComponents = (editor instanceof ExistingElementOGLMLEditor) || 
            (editor.getExistingElement() != null) &&
            !("dropspot".equals(editor.getExistingElement().getTagName()));
        
        //Holding down SHIFT while dropping adds the cell addition UI.
        if (!addComponents && (event != null))
        {
            // The property is type-checked, so if it is absent or is not a MouseEvent,
            // addComponents stays false.
            Object mouseEvent = event.getEventProp("MouseEvent");
            if (mouseEvent instanceof MouseEvent)
            {
                addComponents = (((MouseEvent)mouseEvent).getModifiersEx() & InputEvent.SHIFT_DOWN_MASK)
                    != 0;
            }
        }
        
        //this is our original stack of name/value pairs.
        //potentially if we were just dropping things into a previously empty table
        //there may be existing attributes that we'd use to pre-populate some of the editors.
        final Map<String,String> currentValues = new HashMap<String,String>();

        // Only the listed attributes that are present are copied. Missing ones stay absent, so
        // their editors start empty and the container fixer removes them unless a value is set.
        Element existingElement = editor.getExistingElement();
        if (existingElement != null)
        {
            for (String attr : attributes)
            {
                if (existingElement.hasAttribute(attr))
                {
                    currentValues.put(attr, existingElement.getAttribute(attr));
                }
            }
        }
        
        // The table-specific panel is built only when the existing element is a table.
        if ((editor != null) &&
            (editor.getExistingElement() != null) && 
            ("table".equals(editor.getExistingElement().getTagName()))
           )
        {
            // Returning here also skips the cell controls and the container fixer on a repeated
            // call.
            if (editor.isFixerRegistered(FIXER_ID_TAG))
            {
                return false;
            }
            
            // A map separate from currentValues, so maxperrow reaches the table fixer and not the
            // cell fixer.
            final Map<String,String> currentTableAttribs = new HashMap<String,String>();
            if (editor.getExistingElement().hasAttribute("maxperrow"))
            {
                currentTableAttribs.put("maxperrow", editor.getExistingElement().getAttribute("maxperrow"));
            }
            
            JPanel panel = editor.getComponentForCategory("Container Attributes", "Container Attributes");
            
            AbstractOGLMLEditor.addText(panel, "Advanced Table Settings", true);

            // An integer spec with a range of 0 to 16000, where 0 means no limit is written (see
            // the fixer).
            IAttributeDescriptor desc = new SimpleAttributeDescriptor("maxperrow",
                "Max Elements Per Row",
                null,
                IAttributeDescriptor.CLASS_INT + ":" + 0 + ":" + 16000,
                null);
            // A null editor means no control and no listener, but the table fixer is still
            // registered.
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
                    return FIXER_ID_TAG;
                }
                
                // Returns null for a null replacement. A present entry is written unless it is
                // null or "0", and in those cases the replacement's existing attribute is left
                // untouched. For example, maxperrow "4" is set, while "0" writes nothing. Only an
                // absent entry removes the attribute.
                public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException
                {
                    if (replacement == null)
                    {
                        return null;
                    }
                            
                    if (currentTableAttribs.containsKey("maxperrow"))
                    {
                        String max = currentTableAttribs.get("maxperrow");
                        if ((max != null) && !"0".equals(max) )
                        {
                            replacement.setAttribute("maxperrow", max);
                        }
                    }
                    else
                    {
                        replacement.removeAttribute("maxperrow");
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
            // When there is no target or the target's element is not a table, the table panel is
            // the whole result. It returns true without cell controls or the container fixer. When
            // the target is a table, it continues so cell attributes can be offered too.
            if ((target == null) || 
                (!target.getElement().getTagName().equals("table")))
            {
                return true;
            }
        }
        // Cell controls are built only when the element qualifies or SHIFT was held during the
        // drop.
        if (addComponents)
        {
            // Prevents a second set of cell controls; note that the container fixer is not added
            // again either.
            if (editor.isFixerRegistered(FIXER_ID_CONTAINER))
            {
                return false;
            }

            JPanel panel = editor.getComponentForCategory("Container Attributes", "Table Cell Attributes");

            // -1 marks that no default size exists; only positive values are later placed into the
            // width or height editor.
            int defaultWidth = -1;
            int defaultHeight = -1;
            if ((editor.getComponentBeingEdited() != null) || (event != null))
            {
                // A default size is computed only when width or height is missing from the
                // element. The component's own size is preferred, and the drop selection is used
                // only when no component is being edited and both points exist.
                if (!currentValues.containsKey("width") || !currentValues.containsKey("height"))
                {
                    Component comp = editor.getComponentBeingEdited();
                    if (comp != null)
                    {
                        defaultWidth = comp.getWidth();
                        defaultHeight = comp.getHeight();
                    }
                    else if ((event!= null)
                        && (event.getSelectionDropPoint() != null)
                        && (event.getSelectionStartPoint() != null))
                    {
                        Rectangle rect = UIUtils.getRectangle(event.getSelectionDropPoint(),
                            event.getSelectionStartPoint());
                        defaultWidth = rect.width;
                        defaultHeight = rect.height;
                    }
                }
            }
            
            ExistingElementOGLMLEditor.addText(panel, "Table Cell Attributes", true);
            
            // A fresh factory instance produces the cell editors. Each one is bound to
            // currentValues, gets the dirty listener, and is added to the panel in display order.
            StandardEditorFactory editorFactory = new StandardEditorFactory();

            IAttributeDescriptor desc = new SimpleAttributeDescriptor("anchor",
                "Alignment",
                null,
                "com.tallarix.misc.direction:all",
                null);
            IAttributeEditor attributeEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
            attributeEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, attributeEditor);

            desc = new ListAttributeDescriptor("fill",
                "Fill",
                null,
                "com.tallarix.misc.options",
                new String[]{"None", "Horizontal", "Vertical", "Both"},
                true, 
                true,
                null);
            attributeEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
            attributeEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, attributeEditor);

            desc = new SimpleAttributeDescriptor("weightx",
                "Horizontal Weight (%)",
                null,
                "com.tallarix.misc.percent",
                null);
            IAttributeEditor weightEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
            // Only an element without weightx gets the "0.0" seed, followed by clear(); an element
            // that has weightx keeps the value from currentValues.
            if ((weightEditor != null) && !currentValues.containsKey("weightx"))
            {
                weightEditor.setValue("0.0");
                weightEditor.clear();
            }
            weightEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, weightEditor);

            desc = new SimpleAttributeDescriptor("weighty",
                "Vertical Weight (%)",
                null,
                "com.tallarix.misc.percent",
                null);
            weightEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
            if ((weightEditor != null) && !currentValues.containsKey("weighty"))
            {
                weightEditor.setValue("0.0");
                weightEditor.clear();
            }
            weightEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, weightEditor);
            

            // Spans have a minimum of 1, while width and height below allow 0; all have a maximum
            // of 16000.
            desc = new SimpleAttributeDescriptor("colspan",
                "Colspan",
                null,
                IAttributeDescriptor.CLASS_INT + ":" + 1 + ":" + 16000,
                null);
            attributeEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
            attributeEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, attributeEditor);

            desc = new SimpleAttributeDescriptor("rowspan",
                "Rowspan",
                null,
                IAttributeDescriptor.CLASS_INT + ":" + 1 + ":" + 16000,
                null);
            attributeEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
            attributeEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, attributeEditor);

            desc = new SimpleAttributeDescriptor("width",
                "Width",
                null,
                IAttributeDescriptor.CLASS_INT + ":" + 0 + ":" + 16000,
                null);
            IAttributeEditor widthEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
            // Seeding needs a positive default and no existing width. For example, a component 120
            // pixels wide with no width attribute seeds the editor with "120".
            if ((widthEditor != null) && (defaultWidth > 0) && !currentValues.containsKey("width"))
            {
                widthEditor.setValue(String.valueOf(defaultWidth));
                widthEditor.clear();
            }
            widthEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, widthEditor);

            desc = new SimpleAttributeDescriptor("height",
                "Height",
                null,
                IAttributeDescriptor.CLASS_INT + ":" + 0 + ":" + 16000,
                null);
            IAttributeEditor heightEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
            if ((heightEditor != null) && (defaultHeight > 0) && !currentValues.containsKey("height"))
            {
                heightEditor.setValue(String.valueOf(defaultHeight));
                heightEditor.clear();
            }
            heightEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, heightEditor);

            desc = new SimpleAttributeDescriptor("insets",
                "Insets",
                "The insets for the table cell.",
                IAttributeDescriptor.CLASS_STRING,
                null);
            // Insets are free text, so a DefaultAttributeEditor is built directly with a string
            // descriptor instead of going through the factory.
            attributeEditor = new DefaultAttributeEditor(panel, desc, currentValues, target.getContext());
            attributeEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, attributeEditor);
            

            ExistingElementOGLMLEditor.addText(panel, "Advanced Attributes", true);

            //orientation is not offered for split tags
            if ((editor.getExistingElement() != null) && 
                !"split".equals(editor.getExistingElement().getTagName()))
            {
                desc = new ListAttributeDescriptor("orientation",
                    "Orientation",
                    "If this tag returns multiple elements, this attribute determines whether they are placed in rows (vertical) or colums (horizontal).",
                    "com.tallarix.misc.options",
                    new String[]{"Horizontal", "Vertical"},
                    true, 
                    true,
                    null);
                attributeEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
                attributeEditor.addPropertyChangeListener("value", valueChangeListener);
                ExistingElementOGLMLEditor.addParameter(panel, attributeEditor);
            }
            

            // Placeholders allow a minimum of 1, so an empty field is the only way to leave the
            // attribute out.
            desc = new SimpleAttributeDescriptor("placeholders",
                "Expected # Elements",
                "The number of elements this tag is expected to return.  If fewer elements are returned, leave this many blank cells in the table.",
                IAttributeDescriptor.CLASS_INT + ":" + 1 + ":" + 16000,
                null);
            attributeEditor = editorFactory.getEditorFor(panel, desc, currentValues, target.getContext());
            attributeEditor.addPropertyChangeListener("value", valueChangeListener);
            ExistingElementOGLMLEditor.addParameter(panel, attributeEditor);
        }

        
        // This fixer is registered on every call that reaches this point, even when no cell
        // controls were built, for example a plain editor on a dropspot without SHIFT. In that
        // case it writes back exactly the values copied from the existing element.
        editor.addReplacementFixer(new IValidatingReplacementFixer()
        {
            public String getFixerID()
            {
                return FIXER_ID_CONTAINER;
            }
            
            public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException
            {
                // For each listed attribute, a null value removes the attribute if the replacement
                // has it, and any other value overwrites it. For example, an element with
                // rowspan="2" keeps rowspan="2" unless the map entry changes.
                for (String attr : attributes)
                {
                    String updatedValue = currentValues.get(attr);
                    if (updatedValue == null)
                    {
                        if (replacement.hasAttribute(attr))
                        {
                            replacement.removeAttribute(attr);
                        }
                    }
                    else
                    {
                        replacement.setAttribute(attr, updatedValue);
                    }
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
        // Reports whether the cell controls were added. When only the container fixer was
        // registered, the result is false.
        return addComponents;
    }

    public boolean canEdit(IOGLMLEditor editor,
        ISelectionAcceptor target,
        ISelectionDropEvent event)
    {
        // True for an existing table element. Otherwise the answer depends on whether the target's
        // element is a table, and with no target element the result is false.
        if ((editor != null)
            && (editor.getExistingElement() != null)
            && ("table".equals(editor.getExistingElement().getTagName())))
        {
            return true;
        }
        Element targetElement = target.getElement();
        if (targetElement != null)
        {
            return "table".equals(targetElement.getTagName());
        }
        return false;
    }


}
