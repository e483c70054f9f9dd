package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Simple NumberElement editor widget with or without a check box.
 */
public class SimpleSliderEditor implements IAttributeEditor
{
	/**
	 * Class identifier
	 */
	public static final String CLASS_NAME = IAttributeDescriptor.CLASS_INT;
	
	/**
	 * The value is null whenever the slider is disabled, which includes an unticked override box.
	 */
	private PropertyChangeSupport support = new PropertyChangeSupport( this );
	private JSlider widget;
	private JPanel panel;
	private JCheckBox use;
	private String name;
	private String attrID;
	private Integer minimumValue;
	private Integer maximumValue;
	private String description;
	private String currentValue = null;
	
	/**
	 * Create a new simple NumberElement attribute editor widget with a numerical range of 0
	 * to 100. The attribute ID and name will be the same as the name passed in.
	 * 
	 * @param name the name of the NumberElement attribute to be shown by the editor.
	 * @param useCheck true if an override checkbox is required, false otherwise.
	 */
	public SimpleSliderEditor( final String name, final boolean useCheck )
	{
		this( name, name, null, useCheck, 0, 100, null );
	}
	
	/**
	 * Create a new simple NumberElement attribute editor widget with the ability to pass-in the
	 * description for the attribute.
	 * 
	 * @param attribID the internal attribute ID.
	 * @param name the name of the NumberElement attribute to be shown on the editor.
	 * @param description optional description of the NumberElement attribute.
	 * @param useCheck true if an override checkbox is required, false otherwise.
	 * @param min minimum value the widget will be able to produce.
	 * @param max maximum value the widget will be able to produce.
	 * @param existingValues map of attribute IDs and their values; passed in to
	 * configure this editor with existing values. Null if none to be specified.
	 */
	public  SimpleSliderEditor( final String attribID, final String name, final String description, final boolean useCheck,
		final int min, final int max, final Map<String, String> existingValues )
	{
		super();
		
		this.minimumValue = min;
		this.maximumValue = max;
		this.description = description;
		this.currentValue = null;
		this.attrID = attribID;
		this.name = name;
		// min must be at most 0 and max at least 0, because JSlider rejects an initial value of 0
		// outside its range.
		this.widget = new JSlider( JSlider.HORIZONTAL, minimumValue, maximumValue, 0 );
		setLabels( minimumValue, maximumValue );
		widget.setPaintLabels( true );
		// Tick spacing is fixed at 50 and 5 whatever the range is.
		widget.setMajorTickSpacing( 50 );
		widget.setMinorTickSpacing( 5 );
		widget.setPaintTicks( true );
		widget.setOpaque( false );
		
		if ( useCheck )
		{
			use = new JCheckBox( "Override default" );
			use.setSelected( true );
			panel = new JPanel( new GridBagLayout() );
			panel.add( widget,
				new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets( 0, 0, 0, 10 ), 0, 0 ) );
			panel.add( use,
				new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	
			// Enabling or disabling the panel ticks or unticks the override box to match, and the
			// slider follows the box.
			panel.addPropertyChangeListener( "enabled", new PropertyChangeListener()
			{
				@Override
				public void propertyChange( final PropertyChangeEvent evt )
				{
					use.setSelected( panel.isEnabled() );
					use.setEnabled( panel.isEnabled() );
					widget.setEnabled( use.isSelected() );
					updateValue();
				}
			});
			
			use.addChangeListener( new ChangeListener()
			{
				@Override
				public void stateChanged( final ChangeEvent e )
				{
					widget.setEnabled( use.isSelected() );
					updateValue();
				}
			});
		}
	
		widget.addChangeListener( new ChangeListener()
		{
			@Override
			public void stateChanged( final ChangeEvent e )
			{
				updateValue();
			}
		});
		
		if ( existingValues != null )
		{
			// The value is set before the map listener is added, so the initial load does not
			// write back into the map.
			setValue( existingValues.get( attrID ) );
			addPropertyChangeListener( "value", new PropertyChangeListener()
			{
				@Override
				public void propertyChange( final PropertyChangeEvent evt )
				{
					if ( evt.getNewValue() == null )
					{
						existingValues.remove( attrID );
					}
					else
					{
						existingValues.put( attrID, evt.getNewValue().toString() );
					}
				}
			});
		}
	}
	
	@Override
	public String getValue()
	{
		if ( !widget.isEnabled() )
		{
			return null;
		}
		
		return String.valueOf( widget.getValue() );
	}

	@Override
	public void setValue( final String value )
	{
		if ( value == null )
		{
			// Unticking goes through the checkbox listener, which disables the slider and fires.
			// Without a checkbox a null value is ignored and the slider keeps its value.
			if ( use != null )
			{
				use.setSelected( false );
			}
			return;
		}
		
		// A non-null value does not re-tick an unticked override box, so getValue stays null in
		// that case.
		widget.setEnabled( use == null || use.isSelected() );
		widget.setValue( StringParseUtils.parseInt( value ) );
		
		// Called explicitly because setting the slider to its current value raises no change
		// event.
		updateValue();
	}
	
	protected void updateValue()
	{
		/**
		 * Fire whenever a value is present, even if it is unchanged.
		 */
		final String oldValue = currentValue;
		final String newValue = getValue();
		currentValue = newValue;
		// Reduces to: fire unless both values are null. PropertyChangeSupport itself still drops
		// events whose old and new values are equal and non-null.
		if ( ( oldValue == null && newValue != null ) ||
			( oldValue != null && newValue != null ) ||
			( oldValue != null && !oldValue.equals( newValue ) ) ||
			( newValue != null && !newValue.equals( oldValue ) ) )
		{
			support.firePropertyChange( "value", oldValue, getValue() );
		}
	}

	@Override
	public void clear()
	{
		// Does nothing without a checkbox, since the value cannot be cleared.
		if ( use == null )
		{
			return;
		}
		
		use.setSelected( false );
		updateValue();
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public JComponent getComponent()
	{
		if ( panel != null )
		{
			return panel;
		}
		
		return widget;
	}

	@Override
	public void addPropertyChangeListener( final String propName, final PropertyChangeListener pcl )
	{
		support.addPropertyChangeListener( pcl );
	}

	@Override
	public void removePropertyChangeListener( final String propName, final PropertyChangeListener pcl )
	{
		support.removePropertyChangeListener( pcl );
	}

	@Override
	public boolean fillHorizontal()
	{
		return false;
	}

	@Override
	public boolean fillVertical()
	{
		return false;
	}

	@Override
	public boolean isClearEnabled()
	{
		if ( use != null )
		{
			return true;
		}
		
		return false;
	}
	
	public void setLabels( int min, int max ) { 
		if ( !UIUtils.isClassicUI() ) {
	    	Hashtable <Integer, JLabel> labels = new Hashtable <Integer, JLabel>();
	    	// Labels go at min, the midpoint and max. The midpoint uses integer division, e.g. 0
	    	// and 5 give 2. In the classic UI the default labels are kept.
	    	for ( Integer labelValue : new Integer[] {min, (min+max)/2, max} ) { 
	        	labels.put( labelValue, new JLabel(String.valueOf(labelValue))); 
	    	}
	    	widget.setLabelTable(labels);
		}
    }
}
