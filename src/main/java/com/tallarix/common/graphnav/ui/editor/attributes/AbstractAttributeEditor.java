/*
 * Base for Swing attribute editors that read and write one attribute, keyed by the descriptor's
 * attribute ID, in a map shared with the caller. The constructor stores the descriptor, the map
 * and the context, then asks the subclass to build its widget through createComponent. Because of
 * that order, subclasses can already call getValue, getDescriptor and addPropertyChangeListener
 * there. setValue and clear edit the map and announce each change as a "value" property event,
 * which the widgets listen to so they stay in step.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

import javax.swing.JComponent;

public abstract class AbstractAttributeEditor implements IAttributeEditor
{
    private IAttributeDescriptor desc;
    private JComponent component;
    private Map<String,String> currentValues = null;
    private IStyledElementContext context;
    /**
     * Created by a field initializer, which runs before the constructor body, so it already exists
     * when createComponent registers listeners.
     */
    private PropertyChangeSupport support = new PropertyChangeSupport(this); 
    
    public AbstractAttributeEditor(JComponent parent, IAttributeDescriptor desc, Map<String,String> currentValues, IStyledElementContext context) {
        this.desc = desc;
        this.currentValues = currentValues;
        this.context = context;
        this.component = createComponent(parent);
    }
    
    public abstract JComponent createComponent(JComponent parent);
    
    protected IStyledElementContext getContext() {
        return context;
    }
    protected IAttributeDescriptor getDescriptor() {
        return this.desc;
    }
    public String getDescription() {
        return desc.getDescription();
    }
    public String getValue() {
        if (currentValues != null)
            return currentValues.get(desc.getAttributeID());
        return null;
    }
    public void setValue(String value) {
        // put returns the previous entry, which becomes the event's old value;
        // PropertyChangeSupport sends nothing when old and new are equal and non-null.
        Object old = currentValues.put(desc.getAttributeID(), value);
        firePropertyChange("value", old, value);        
    }
    
    public JComponent getComponent() {
        return this.component;
    }

    public void clear() {
        // Fires only if an entry was actually removed, so clearing an absent attribute is silent;
        // listeners see null as the new value.
        Object old = currentValues.remove(desc.getAttributeID());
        if (old != null)
            firePropertyChange("value", old, null);
    }
    
    public String getName() {
        String name = desc.getName();
        if (name == null)
            name = desc.getAttributeID();
        return name;
    }
    
    public void addPropertyChangeListener(String propName, PropertyChangeListener pcl) {
        support.addPropertyChangeListener(propName, pcl);
    }
    public void removePropertyChangeListener(String propName, PropertyChangeListener pcl) {
        support.removePropertyChangeListener(propName, pcl);
    }
    protected void firePropertyChange(String propName, Object oldValue, Object newValue) {
        support.firePropertyChange(propName, oldValue, newValue);
    }
    public boolean fillHorizontal() {
        return false;
    }
    public boolean fillVertical() {
        return false;
    }
    public boolean isClearEnabled() {
        return true;
    }
}
