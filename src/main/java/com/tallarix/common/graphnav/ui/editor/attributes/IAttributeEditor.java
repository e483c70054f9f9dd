package com.tallarix.common.graphnav.ui.editor.attributes;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Fields and methods common to all attribute editors.
 */
public interface IAttributeEditor
{
	/**
	 * IAttributeEditor property to indicate that its value has changed.
	 */
	public static final String PROP_VALUE = "value";
	
	/**
	 * String value that the editor returns
	 * @return the string value of the editor
	 */
	public String getValue();
	
	/**
	 * String value that the editor should set
	 * @param value the value to set
	 */
	public void setValue( String value );
	
	/**
	 * Clear the value of the editor.
	 */
	public void clear();
	
	/**
	 * Description of the attribute if available. Some editors may not have a description.
	 * @return the description, or null
	 */
	public String getDescription();
	
	/**
	 * Name of the attribute
	 * @return the name of the attribute
	 */
	public String getName();
	
	/**
	 * Return a JComponent that can be displayed in a UI
	 * @return a JComponent to be displayed in a UI
	 */
	public JComponent getComponent();
	
	/**
	 * Add a property change listener
	 * @param propName the property name to attach the listener
	 * @param pcl the property change listener
	 */
	public void addPropertyChangeListener( String propName, PropertyChangeListener pcl );
	
	/**
	 * Remove a property change listener
	 * @param propName the property name to detach the listener
	 * @param pcl the property change listener
	 */
	public void removePropertyChangeListener( String propName, PropertyChangeListener pcl );
	
	/**
	 * True if this editor should fill horizontal space.
	 */
	public boolean fillHorizontal();
	
	/**
	 * True if this editor should fill vertical space.
	 */
	public boolean fillVertical();
	
	/**
	 * True if the editor's value can be cleared.
	 */
	public boolean isClearEnabled();
}
