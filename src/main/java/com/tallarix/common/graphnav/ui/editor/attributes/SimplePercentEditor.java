package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.connection.util.StringParseUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Simple slider attribute editor which converts a slider with a value of 0 to 100
 * to a decimal value returned as a 0.xx string (0.25, 0.5, 0.75, etc), and back.
 * Such an editor is useful for styling OGLML attributes like alpha, for example,
 * the alpha component of an RGBA attribute.
 */
public class SimplePercentEditor implements IAttributeEditor
{
	/**
	 * Class identifier
	 */
	public static final String CLASS_NAME = "com.tallarix.misc.percent";
	
	private IAttributeEditor internal = null;
	private PropertyChangeSupport support = new PropertyChangeSupport( this );
	private String currentValue;
	
	/**
	 * Create a new simple percent editor widget with the specified name, used both as
	 * the attribute ID and as the name of the editor.
	 * 
	 * @param name the name of the editor.
	 * @param useCheck true if an override checkbox is required, false otherwise.
	 */
	public SimplePercentEditor( final String name, final boolean useCheck )
	{
		this( name, name, null, useCheck, null );
	}
	
	/**
	 * Create a new simple percent attribute editor.
	 * 
	 * @param attribID the internal attribute ID.
	 * @param name the name of the percent attribute to be shown on the editor.
	 * @param description optional description of the percent attribute.
	 * @param useCheck true if an override checkbox is required, false otherwise.
	 * @param existingValues map of attribute IDs and their values; passed in to
	 * configure this editor with existing values. Null if none to be specified.
	 */
	public SimplePercentEditor( final String attribID, final String name,
		final String description, final boolean useCheck,
		final Map<String, String> existingValues )
	{
		// Wraps a 0 to 100 slider. The slider gets no existingValues map, because this class keeps
		// the map in decimal form itself.
		internal = new SimpleSliderEditor( attribID, name, description, useCheck,
			0, 100, null );
		internal.addPropertyChangeListener( "value", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( final PropertyChangeEvent evt )
			{
				final String oldValue = currentValue;
				if ( evt.getNewValue() == null )
				{
					currentValue = null;
				}
				else
				{
					currentValue = getValue();
				}
				
				// The new value is read back through getValue, so listeners receive the decimal
				// form, e.g. "0.25" rather than "25".
				support.firePropertyChange( "value", oldValue, currentValue );
			}
		});
		
		if ( existingValues != null )
		{
			// The value is set before the map listener is added, so loading the initial value does
			// not write back into the map.
			setValue( existingValues.get( attribID ) );
			addPropertyChangeListener( "value", new PropertyChangeListener()
			{
				@Override
				public void propertyChange( final PropertyChangeEvent evt )
				{
					if ( evt.getNewValue() == null )
					{
						existingValues.remove( attribID );
					}
					else
					{
						existingValues.put( attribID, evt.getNewValue().toString() );
					}
				}
			});
		}
	}

	@Override
	public String getValue()
	{
		final String internalValue = internal.getValue();
		if ( internalValue == null )
		{
			return null;
		}
		
		final int value = StringParseUtils.parseInt( internalValue );
		// Examples: "25" gives "0.25", "100" gives "1.0" and "0" gives "0.0".
		return String.valueOf( value / 100.0 );
	}

	@Override
	public void setValue( final String value )
	{
		// Null is passed through, which unticks the slider's override box when it has one.
		if ( value == null )
		{
			internal.setValue( null );
			return;
		}
		
		// The value is rounded to the nearest whole percent, so "0.29" gives 29. A non-numeric
		// string throws NumberFormatException.
		final int updatedValue = (int)Math.round( Double.parseDouble( value ) * 100 );
		internal.setValue( String.valueOf( updatedValue ) );
	}

	@Override
	public void clear()
	{
		internal.clear();
	}
	
	@Override
	public String getName()
	{
		return internal.getName();
	}

	@Override
	public JComponent getComponent()
	{
		return internal.getComponent();
	}

	@Override
	public void addPropertyChangeListener( final String propName, final PropertyChangeListener pcl )
	{
		support.addPropertyChangeListener( propName, pcl );
	}

	@Override
	public void removePropertyChangeListener( final String propName, final PropertyChangeListener pcl )
	{
		support.removePropertyChangeListener( propName, pcl );
	}

	@Override
	public boolean fillHorizontal()
	{
		return internal.fillHorizontal();
	}

	@Override
	public boolean fillVertical()
	{
		return internal.fillVertical();
	}

	@Override
	public boolean isClearEnabled()
	{
		return internal.isClearEnabled();
	}

	@Override
	public String getDescription()
	{
		return internal.getDescription();
	}
}
