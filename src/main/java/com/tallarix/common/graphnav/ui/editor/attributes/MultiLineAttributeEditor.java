/*
 * Edits an attribute value in a scrollable text area that is 25 columns by 15 rows.
 * createComponent fills the area from getValue. A document listener sends each edit to setValue. A
 * "value" property listener writes outside changes back into the area. The superclass supplies
 * value storage and change events.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MultiLineAttributeEditor extends AbstractAttributeEditor
{
	/**
	 * Class identifier
	 */
	public static final String CLASS_NAME = "com.tallarix.misc.multiline";
	private static final int DEFAULT_HEIGHT = 300;
	
	
	public MultiLineAttributeEditor( final JComponent parent, final IAttributeDescriptor desc,
		final Map<String, String> existingValues, final IStyledElementContext context )
	{
		super( parent, desc, existingValues, context );
	}
	
	@Override
	public JComponent createComponent( final JComponent parent )
	{
		final JTextArea field = new JTextArea();
		JScrollPane parentPanel = new JScrollPane(field);		
		
		field.setColumns( 25 );
		field.setRows(15);
		
		final String value = getValue();
		if( value != null )
		{
			field.setText( value );
		}

		field.getDocument().addDocumentListener( new DocumentListener()
		{
			@Override
			public void insertUpdate( final DocumentEvent e )
			{
				updateValue( e );
			}

			@Override
			public void removeUpdate( final DocumentEvent e )
			{
				updateValue( e );
			}

			@Override
			public void changedUpdate( final DocumentEvent e )
			{
				updateValue( e );
			}
			
			protected void updateValue( final DocumentEvent e )
			{
				// If there is no value yet and the field is empty, nothing is stored, so no empty
				// string is written.
				if( getValue() == null && field.getText().length() == 0 )
				{
					return;
				}
				
				setValue( field.getText() );
			}
		});
		
		addPropertyChangeListener( "value", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( final PropertyChangeEvent evt )
			{
				// The text is only replaced when it differs from the new value, so a change that
				// came from typing does not reset the field. A null value clears the area.
				if( evt.getNewValue() == null || !evt.getNewValue().equals( field.getText() ) )
				{
					field.setText( evt.getNewValue() == null ? "" : evt.getNewValue().toString() );
				}
			}
		});
		
		// Sets the preferred height to 300 and the width to 0. fillHorizontal returning true lets
		// the layout widen it.
		parentPanel.setPreferredSize( new Dimension( 0, DEFAULT_HEIGHT ) );
			
		return parentPanel;
	}
	
	@Override
	public boolean fillHorizontal()
	{
		return true;
	}
}
