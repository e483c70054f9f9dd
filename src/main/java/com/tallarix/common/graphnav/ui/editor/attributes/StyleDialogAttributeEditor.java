package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.graphnav.ui.editor.tags.StyleDialogPanel;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * IAttributeEditor implementation for editing combined style attributes using
 * the StyleDialogPanel component.
 * 
 */
public class StyleDialogAttributeEditor extends AbstractAttributeEditor
{

	public static final String CLASS_NAME = "style";
	private StyleDialogPanel stylePanel;

	/**
	 * Creates a new StyleDialogAttributeEditor
	 * 
	 * @param parent
	 * @param desc
	 * @param currentValues
	 * @param context
	 */
	public StyleDialogAttributeEditor( JComponent parent, IAttributeDescriptor desc, Map<String, String> currentValues,
		IStyledElementContext context )
	{
		super(parent, desc, currentValues, context);
	}

	/**
	 * Creates the JComponent for the style dialog attribute editor
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.AbstractAttributeEditor#createComponent(javax.swing.JComponent)
	 */
	@Override
	public JComponent createComponent( JComponent parent )
	{

		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged( ChangeEvent e )
			{
				// Ignores events not raised by a StyleDialogPanel.
				if (e == null || e.getSource() == null || !(e.getSource() instanceof StyleDialogPanel))
				{
					return;
				}

				String value = ( (StyleDialogPanel) e.getSource() ).getTextValue();
				// Empty text becomes null, so clearing the panel removes the attribute value.
				if (value.length() == 0)
				{
					value = null;
				}
				setValue(value);
			}
		};

		// Registered before the panel exists; setTextValue does nothing until stylePanel is
		// assigned.
		addPropertyChangeListener("value", new PropertyChangeListener() {
			public void propertyChange( PropertyChangeEvent evt )
			{
				Object newValue = evt.getNewValue();
				if (newValue == null)
				{
					newValue = "";
				}
				// Skips values the panel already shows, so a change that came from the panel is
				// not written back into it.
				if (getTextValue().equals(newValue.toString()))
				{
					return;
				}
				setTextValue(newValue.toString());
			}
		});

		// The panel starts from the attribute's current value and reports edits through
		// changeListener.
		stylePanel = new StyleDialogPanel(getContext(), getValue(), false, null, changeListener);
		return stylePanel;
	}

	private void setTextValue( String value )
	{
		if (stylePanel == null)
		{
			return;
		}

		stylePanel.setTextValue(value);
	}

	private String getTextValue()
	{
		if (stylePanel != null && stylePanel.getTextField() != null)
		{
			return stylePanel.getTextField().getText();
		}

		return null;
	}

	/**
	 * Gets whether or not the style dialog editor wants to fill the available
	 * space horizontally
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.AbstractAttributeEditor#fillHorizontal()
	 */
	@Override
	public boolean fillHorizontal()
	{
		return true;
	}
}
