/*
 * An editor that holds no value. getValue, getName and getDescription return null. setValue, clear
 * and the listener methods do nothing. getComponent returns the same empty JPanel each time.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FillerAttributeEditor implements IAttributeEditor
{
	private JComponent comp = new JPanel();
	
	@Override
	public String getValue()
	{
		return null;
	}

	@Override
	public void setValue( final String value )
	{
	}

	@Override
	public void clear()
	{
	}

	@Override
	public String getName()
	{
		return null;
	}
	
	@Override
	public String getDescription()
	{
		return null;
	}

	@Override
	public JComponent getComponent()
	{
		return comp;
	}

	@Override
	public void addPropertyChangeListener( final String propName, final PropertyChangeListener pcl )
	{
	}

	@Override
	public void removePropertyChangeListener( final String propName, final PropertyChangeListener pcl )
	{
	}

	/**
	 * It asks to fill vertical space but not horizontal space, and reports that it cannot be
	 * cleared.
	 */
	@Override
	public boolean fillHorizontal()
	{
		return false;
	}

	@Override
	public boolean fillVertical()
	{
		return true;
	}

	@Override
	public boolean isClearEnabled()
	{
		return false;
	}
}
