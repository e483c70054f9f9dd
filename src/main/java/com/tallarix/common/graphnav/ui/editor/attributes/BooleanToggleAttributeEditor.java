/*
 * Variant of the boolean check box whose default is on: a missing value or "true" shows it
 * checked, and unchecking writes "false" instead of removing the attribute. It inherits
 * createComponent, so only the check-box rules differ. A second constructor builds a standalone
 * editor with its own empty map.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class BooleanToggleAttributeEditor extends BooleanAttributeEditor
{
    /**
     * For standalone use: there is no parent or context, and values live in a private map that
     * getValue reads.
     */
    public BooleanToggleAttributeEditor(String attibuteID, String name) {
        // createDescriptor must be static because it runs in the argument list, before the
        // superclass constructor.
        super(null, createDescriptor(attibuteID, name), new HashMap<String,String>(), null);        
    }
    
    public BooleanToggleAttributeEditor(JComponent parent, IAttributeDescriptor desc, Map<String, String> currentValues, IStyledElementContext context)
    {
        super(parent, desc, currentValues, context);
    }
    
    protected JComponent createCheckBox(IAttributeDescriptor desc) {
        final JCheckBox field = new JCheckBox(desc.getName());
        
        String value = getValue();
        if (value == null || "true".equals(value)) {
            field.setSelected(true);
            this.value = value;
        }
        else {
            field.setSelected(false);
        }
        
        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (field.isSelected())
                    setValue(BooleanToggleAttributeEditor.this.value);
                else
                    setValue("false");
            }
        });
        
        addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Same rule as the initial state: null or "true" checks the box, and anything else
                // unchecks it.
                if (evt.getNewValue() == null || evt.getNewValue().equals("true"))
                    field.setSelected(true);
                else 
                    field.setSelected(false);
            }
        });
        
        return field;
    }
    
    private static IAttributeDescriptor createDescriptor(String attibuteID, String name) {
        // The style class is CLASS_BOOLEAN plus ":toggle", so its prefix before the colon is
        // CLASS_BOOLEAN.
        IAttributeDescriptor desc = new SimpleAttributeDescriptor(attibuteID,name,null, IAttributeDescriptor.CLASS_BOOLEAN + ":toggle" ,null);
        return desc;
    }

}
