/*
 * Chooses an editor for an attribute by the prefix of its style class. It delegates to a
 * sub-factory registered under that prefix, or else builds a DefaultAttributeEditor. getDefault
 * lazily creates one shared instance and, on that first call only, lets StandardEditorFactory
 * register its factories into it.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class AttributeEditorFactory implements IAttributeEditorFactory {
    private Map<String, IAttributeEditorFactory> typeMap = new HashMap<String, IAttributeEditorFactory>();
    private static AttributeEditorFactory single;
    
    static {
        single = null;
    }
    
    public static AttributeEditorFactory getDefault() {
        if (single == null) {
            single = new AttributeEditorFactory();
            StandardEditorFactory factory = new StandardEditorFactory();
            factory.selfRegister(single);
        }
        return single;
    }
    
    /**
     * A second registration under the same type replaces the first.
     */
    public void registerFactory(String classType, IAttributeEditorFactory factory) {
        typeMap.put(classType, factory);
    }
    public void unregisterFactory(String classType, IAttributeEditorFactory factory) {
        // Compares by identity, so unregistering a factory that has since been replaced leaves the
        // newer registration in place.
        if (typeMap.get(classType) == factory)
            typeMap.remove(classType);
    }
    
    public IAttributeEditor getEditorFor(JComponent parent, IAttributeDescriptor desc, Map<String,String> values, IStyledElementContext context) {
        if (desc == null)
            return null;
        String type = desc.getStyleClass();
        String typePrefix = type;
        int sepIndex = typePrefix.indexOf(":");
        // Looks up by the part before the first colon, so "com.tallarix.misc.direction:corner"
        // uses "com.tallarix.misc.direction". A leading or absent colon keeps the whole class.
        if (sepIndex > 0)
            typePrefix = typePrefix.substring(0, sepIndex);

        IAttributeEditorFactory factory = typeMap.get(typePrefix);
        if (factory != null)
            return factory.getEditorFor(parent, desc, values, context);
        
        return new DefaultAttributeEditor(parent,desc,values,context);
    }
}
