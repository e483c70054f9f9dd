/*
 * Edits a boolean attribute as a check box: checking stores an "on" string, and unchecking removes
 * the attribute from the map. The on string is the value of a BooleanAttributeDescriptor, else
 * "true". Any stored value other than "false" replaces it.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.BooleanAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class BooleanAttributeEditor extends AbstractAttributeEditor {

    public static final String  CLASS_NAME = IAttributeDescriptor.CLASS_BOOLEAN;
    /**
     * Declared without an initializer, so the value that createComponent sets during the
     * superclass constructor is kept; an initializer here would run afterwards and reset it.
     */
    protected String value;
    
    public BooleanAttributeEditor(JComponent parent, IAttributeDescriptor desc, Map<String, String> currentValues, IStyledElementContext context)
    {
        super(parent, desc, currentValues, context);
    }
    
    public JComponent createComponent(JComponent parent) {
        IAttributeDescriptor desc = getDescriptor();
        if (desc == null)
            return null;
        if (desc instanceof BooleanAttributeDescriptor && ((BooleanAttributeDescriptor)desc).getValue() != null)
            value = ((BooleanAttributeDescriptor)desc).getValue();
        else
            value = "true";
        
        return createCheckBox(desc);
    }
    /**
     * Returns null; the check box carries the descriptor name as its own text.
     */
    public String getName() {
        return null;
    }

    public boolean isClearEnabled() {
        return false;
    }

    protected JComponent createCheckBox(IAttributeDescriptor desc) {
        final JCheckBox field = new JCheckBox(desc.getName());
        
        String value = getValue();
        // Example: a stored "yes" checks the box and makes "yes" the on string, so unchecking and
        // then rechecking writes "yes" back.
        if (value == null || "false".equals(value)) {
            field.setSelected(false);
        }
        else {
            field.setSelected(true);
            this.value = value;
        }
        
        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (field.isSelected())
                    setValue(BooleanAttributeEditor.this.value);
                else
                    clear();
            }
        });
        
        // Keeps the box in step with changes from outside, such as clear(): null unchecks it, and
        // any other value checks it.
        addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue() == null)
                    field.setSelected(false);
                else 
                    field.setSelected(true);
            }
        });
        
        return field;
    }
}
