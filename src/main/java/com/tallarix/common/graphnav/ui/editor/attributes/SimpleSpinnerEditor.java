package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.connection.util.HexNumberFormatter;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.ParseException;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;

/**
 * IAttributeEditor implementation that uses a simple JSpinner component
 * (possibly within the containing JPanel along with a JCheckBox) to represent
 * the editor state.
 * 
 */
public class SimpleSpinnerEditor implements IAttributeEditor
{

	/**
	 * Style-class prefix under which StandardEditorFactory registers and picks this editor.
	 */
	public static final String CLASS_NAME = IAttributeDescriptor.CLASS_INT;

	/**
	 * NumberEditor subclass offering hex-number formatting.
	 * 
	 */
	protected class HexNumberEditor extends JSpinner.NumberEditor
	{
		private static final long serialVersionUID = -7320155879986572824L;

		/**
		 * The pattern holds only hex digit placeholders, so its length sets the formatter's
		 * maximum digit count; for example, "00" allows two digits.
		 */
		public HexNumberEditor( JSpinner spinner, String pattern )
		{
			super(spinner,pattern);

			JFormattedTextField ftf = getTextField();
			ftf.setEditable(true);
			ftf.setFormatterFactory(new HexNumberFormatterFactory(pattern.length()));
		}
	}

	public class HexNumberFormatterFactory extends DefaultFormatterFactory
	{
		private static final long serialVersionUID = -8241951210498434093L;

		public HexNumberFormatterFactory( int maxLength )
		{
			super(new HexNumberFormatter(maxLength));
		}
	}

	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	private JSpinner widget;
	private JPanel panel;
	private JCheckBox use;
	private String name;
	private String attrID;
	private String description;
	/**
	 * Last value reported by updateValue. It is null while the spinner is disabled, which means
	 * the attribute is not overridden.
	 */
	private String currentValue = null;

	/**
	 * Creates a spinner ranging from 0 to 16000, with a check box if requested
	 * 
	 * @param name
	 * @param useCheck
	 */
	public SimpleSpinnerEditor( String name, boolean useCheck )
	{
		// Decimal spinner with no description and no backing map, so changes reach only registered
		// listeners.
		this(name, name, null, useCheck, 0, 16000, false, null);
	}

	/**
	 * Creates a spinner using the default check box label
	 * @param attribID
	 * @param name
	 * @param description
	 * @param useCheck
	 * @param min
	 * @param max
	 * @param hex
	 * @param existingValues
	 */
	public SimpleSpinnerEditor( String attribID, String name, String description, boolean useCheck,
			int min, int max,
			boolean hex,
			Map<String,String> existingValues )
	{
		this(attribID, name, description, "Override Default", useCheck, min, max, hex, existingValues, true);
	}

	/**
	 * Creates a decimal spinner
	 * @param attribID
	 * @param name
	 * @param description
	 * @param notInUseDescription
	 * @param useCheck
	 * @param min
	 * @param max
	 * @param existingValues
	 * @param IsCommaSeparated
	 */
	public SimpleSpinnerEditor( String attribID, String name, String description, String notInUseDescription,
			boolean useCheck, int min, int max,
			Map<String,String> existingValues,
			boolean IsCommaSeparated)
	
	{
		this(attribID, name, description, notInUseDescription, useCheck, min, max, false, existingValues,
				IsCommaSeparated);
	}
	
	/**
	 * Creates a spinner, with a check box if requested
	 * @param attribID
	 * @param name
	 * @param description
	 * @param notInUseDescription
	 * @param useCheck
	 * @param min
	 * @param max
	 * @param hex
	 * @param existingValues
	 * @param IsCommaSeparated
	 */
	public SimpleSpinnerEditor( String attribID, String name, String description, String notInUseDescription,
			boolean useCheck,
			int min, int max,
			boolean hex,
			Map<String,String> existingValues,
			boolean IsCommaSeparated)
	{
		this.description = description;
		this.attrID = attribID;
		currentValue = null;
		this.name = name;

		if (hex)
		{
			// The double step makes SpinnerNumberModel use its double constructor, so the model
			// holds Double values. setValue checks for this before setting.
			widget = new JSpinner(new SpinnerNumberModel(min, min, max, 1.0d));
			int numDigits = 0;
			String numberEditorPat = "0";
			StringBuffer buff = new StringBuffer();
			if (hex)
			{
				buff.append("0x");
				StringBuffer pattern = new StringBuffer();
				// Digit count is the larger of the hex digit counts of |max| and |min|. For
				// example, max 255 and min 0 give "ff" and "0", so 2 digits.
				numDigits = Math.max(Integer.toHexString(Math.abs(max)).length(),
						Integer.toHexString(Math.abs(min)).length());
				for (int i = 0; i < numDigits; i++)
				{
					buff.append("0");
					pattern.append("0");
				}
				numberEditorPat = pattern.toString();
			}
			widget.setEditor(new HexNumberEditor(widget, numberEditorPat));
		}
		else
		{
			// Use a plain pattern without grouping separators unless comma
			// separated values are wanted.
			widget = new JSpinner(new SpinnerNumberModel(min, min, max, 1));
			// With grouping, a value of 16000 would show as "16,000".
			if (!IsCommaSeparated)
				widget.setEditor(new JSpinner.NumberEditor(widget, "0"));
		}

		if (useCheck)
		{
			use = new JCheckBox(notInUseDescription);
			// Starts selected so a new editor reports the spinner's value until the box is
			// cleared.
			use.setSelected(true);
			panel = new JPanel(new GridBagLayout());
			panel.add(widget, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,10), 0, 0));
			panel.add(use, new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// Disabling the panel also clears and disables the box. The spinner follows the box,
			// so a disabled panel reports null.
			panel.addPropertyChangeListener("enabled", new PropertyChangeListener() {
				public void propertyChange( PropertyChangeEvent evt )
				{
					use.setSelected(panel.isEnabled());
					use.setEnabled(panel.isEnabled());
					widget.setEnabled(use.isSelected());
					updateValue();
				}
			});
			use.addChangeListener(new ChangeListener() {
				public void stateChanged( ChangeEvent e )
				{
					// Clearing the box disables the spinner, and getValue then returns null.
					widget.setEnabled(use.isSelected());
					updateValue();
				}
			});
		}

		widget.addChangeListener(new ChangeListener() {
			public void stateChanged( ChangeEvent e )
			{
				updateValue();
			}
		});

		// The value is loaded before the map listener is added, so the initial load never writes
		// back into the map.
		if (existingValues != null)
		{
			//
			// If there are existingValues, then set myself to the
			// existing value, and watch for changes and update the
			// values accordingly.
			//
			setValue(existingValues.get(attrID));

			// A null value removes the key so the attribute falls back to its default. Otherwise
			// the string form is stored, such as hex text like "0x00FF" in hex mode.
			addPropertyChangeListener("value", new PropertyChangeListener() {
				public void propertyChange( PropertyChangeEvent evt )
				{
					if (evt.getNewValue() == null)
					{
						existingValues.remove(attrID);
					}
					else
					{
						existingValues.put(attrID, evt.getNewValue().toString());
					}
				}
			});
		}
	}

	/**
	 * Gets a string representation of the current value
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#getValue()
	 */
	public String getValue()
	{
		// A disabled spinner, from a cleared box or a disabled panel, means "no value".
		if (widget.isEnabled() == false)
		{
			return null;
		}

		JComponent editor = widget.getEditor();
		if (editor instanceof HexNumberEditor)
		{
			HexNumberEditor hexEdit = (HexNumberEditor) editor;
			try
			{
				// Hex editors report the formatted hex text. A ParseException falls through to the
				// plain decimal integer.
				String text = hexEdit.getTextField().getFormatter().valueToString(widget.getValue());
				return text;
			}
			catch (ParseException e)
			{
				// fall through to default...
			}
		}
		return String.valueOf( ((Number) widget.getValue()).intValue());
	}

	/**
	 * Sets the value of the spinner
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#setValue(java.lang.String)
	 */
	public void setValue( String value )
	{
		// Null only clears the box, and the box's change listener then disables the spinner.
		// Without a box, null leaves the spinner unchanged.
		if (value == null)
		{
			if (use != null)
			{
				use.setSelected(false);
			}
			return;
		}

		// A non-null value does not reselect a cleared box, so the spinner stays disabled and
		// getValue still returns null.
		widget.setEnabled(use == null || use.isSelected());

		// Hex models hold Double values, and setting an Integer on them would mix types.
		if (widget.getValue() instanceof Double)
		{
			widget.setValue((double)StringParseUtils.parseIntSafe(value));
		}
		else
		{
			widget.setValue(StringParseUtils.parseIntSafe(value));
		}

		updateValue();
	}

	protected void updateValue()
	{
		String oldValue = currentValue;
		String newValue = getValue();
		// Stored before firing, so listeners that call back into this editor see the new value.
		currentValue = newValue;

		if (oldValue == null && newValue != null ||
			oldValue != null && newValue != null ||
			oldValue != null && !oldValue.equals(newValue) ||
			newValue != null && !newValue.equals(oldValue))
		{
			support.firePropertyChange("value", oldValue, getValue());
		}
	}

	/**
	 * Clears the editor by deselecting its check box
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#clear()
	 */
	public void clear()
	{
		if (use == null)
		{
			return;
		}

		use.setSelected(false);
		updateValue();
	}

	/**
	 * Gets the name of the spinner editor
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#getName()
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the JComponent for the spinner editor
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#getComponent()
	 */
	public JComponent getComponent()
	{
		if (panel != null)
		{
			return panel;
		}
		else
		{
			return widget;
		}
	}

	/**
	 * Add a property change listener
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener( String propName, PropertyChangeListener pcl )
	{
		// propName is ignored; every listener receives all events fired by this editor.
		support.addPropertyChangeListener(pcl);
	}

	/**
	 * Remove a property change listener
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#removePropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener( String propName, PropertyChangeListener pcl )
	{
		// listeners are registered without a property name
		support.removePropertyChangeListener(pcl);
	}

	/**
	 * Gets whether or not the component wants to fill the size horizontally
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#fillHorizontal()
	 */
	public boolean fillHorizontal()
	{
		return false;
	}

	public boolean fillVertical()
	{
		return false;
	}

	/**
	 * Gets whether or not the clear button should be enabled
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#isClearEnabled()
	 */
	public boolean isClearEnabled()
	{
		if (use != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets the attribute editor description
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor#getDescription()
	 */
	public String getDescription()
	{
		return description;
	}
}
