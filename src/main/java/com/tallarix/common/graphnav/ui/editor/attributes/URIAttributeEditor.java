/*
 * Edits a file or URI attribute as a text field with a Browse button beside it. Text typed or
 * picked goes through the field's document listener into setValue. Changes to the "value" property
 * are written back into the field, and an equality check keeps the two directions from looping.
 * Browse opens a chooser seeded from the current text, resolved against the element context, and
 * writes the choice back as a context-relative path. The last approved directory is kept in a JVM
 * system property, so it is shared by every instance.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.swingbean.chooser.FileChooserFactory;
import com.tallarix.swingbean.chooser.IFileChooser;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The URIAttributeEditor is a specialized file/URI editor using a text field
 * with a "Browse..." button that shows a file chooser dialog.
 * <p>
 * If the style class has a suffix after ':' that contains '*', the file
 * chooser is not limited to images.
 */
public class URIAttributeEditor extends AbstractAttributeEditor
{

	public URIAttributeEditor( JComponent parent, IAttributeDescriptor desc, Map<String, String> currentValues,
		IStyledElementContext context )
	{
		super(parent, desc, currentValues, context);
	}

	public static final String CLASS_NAME = IAttributeDescriptor.CLASS_URI;

	/**
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.AbstractAttributeEditor#createComponent(javax.swing.JComponent)
	 */
	@Override
	public JComponent createComponent( JComponent parent )
	{

		// A suffix after the first ':' that contains '*' lifts the image-only limit: "prefix:*"
		// makes imagesOnly false. With no ':' the chooser stays image-only.
		boolean images = true;
		String clazzInfo = getDescriptor().getStyleClass();
		if (clazzInfo.indexOf(":") >= 0)
		{
			clazzInfo = clazzInfo.substring(clazzInfo.indexOf(":") + 1);
			if (clazzInfo.contains("*"))
			{
				images = false;
			}
		}

		final boolean imagesOnly = images;

		// Overriding setEnabled passes the state on to the field and the button, so disabling the
		// panel disables both.
		final JPanel panel = new JPanel(new GridBagLayout()) {
			@Override
			public void setEnabled( boolean enabled )
			{
				for (Component c : getComponents())
				{
					c.setEnabled(enabled);
				}
				super.setEnabled(enabled);
			}
		};
		final JTextField field = new JTextField();
		field.setColumns(25);

		String value = getValue();
		if (value != null)
		{
			field.setText(value);
		}

		JButton button = new JButton("Browse\u2026");
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(new ActionListener() {
			public void actionPerformed( ActionEvent e )
			{
				// The file type comes from a client property on the panel and is null when none
				// has been set.
				String fileType = (String) panel.getClientProperty("externalObjectProviderFileType");
				IFileChooser chooser = getFileChooser(fileType, imagesOnly);
				String fieldText = field.getText();
				if (fieldText == null)
				{

					fieldText = "";
				}

				// If the text names an existing file, the chooser opens in its parent folder with
				// that file preselected. An existing directory is opened directly. Otherwise
				// ContextUtils.getDirectory supplies a starting folder, if it finds one.
				File file = ContextUtils.getAsFile(getContext(), fieldText);
				if (file != null && file.exists())
				{
					if (file.isDirectory())
					{
						chooser.setCurrentDirectory(file);
					}
					else
					{
						chooser.setCurrentDirectory(file.getParentFile());
						chooser.setSelectedFile(file);
					}
				}
				else
				{
					File directory = ContextUtils.getDirectory(getContext(), fieldText);
					if (directory != null)
					{
						chooser.setCurrentDirectory(directory);
					}
				}

				if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
				{
					// Remembers the folder the user approved from, in the shared system property.
					setSelectedDirectory(chooser.getCurrentDirectory());
					URI uri = chooser.getSelectedFile().toURI();
					// The stored text is relative to the context, not an absolute URI.
					String relativePath = ContextUtils.getRelativePath(getContext(), uri);
					field.setText(relativePath);
				}
			}
		});

		panel.add(field, new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(button, new GridBagConstraints(1, 0, 1, 1, 0d, 1d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Every document edit calls setValue, including the setText calls made after Browse and by
		// the property listener.
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate( DocumentEvent e )
			{
				updateValue(e);
			}

			public void insertUpdate( DocumentEvent e )
			{
				updateValue(e);
			}

			public void removeUpdate( DocumentEvent e )
			{
				updateValue(e);
			}

			protected void updateValue( DocumentEvent e )
			{
				setValue(field.getText());
			}
		});

		addPropertyChangeListener("value", new PropertyChangeListener() {
			public void propertyChange( PropertyChangeEvent evt )
			{
				// When the new value already equals the field text, the change came from the field
				// itself, so nothing is written back while the field is still notifying.
				if (evt.getNewValue() != null)
				{
					if (evt.getNewValue().equals(field.getText()))
					{
						return;
					}
				}
				field.setText(evt.getNewValue() == null ? null : evt.getNewValue().toString());
			}
		});

		return panel;
	}

	protected File getSelectedDirectory()
	{
		// This reads the same JVM-wide property that setSelectedDirectory writes, and returns null
		// if the property is unset.
		String fileStr = System.getProperty("com.tallarix.graphnav.editor.selectedDir");
		if (fileStr != null)
		{
			return new File(fileStr);
		}
		return null;
	}

	protected void setSelectedDirectory( File selectedDirectory )
	{
		// A null directory clears the property instead of storing it.
		if (selectedDirectory == null)
		{
			System.clearProperty("com.tallarix.graphnav.editor.selectedDir");
			return;
		}
		System.setProperty("com.tallarix.graphnav.editor.selectedDir", selectedDirectory.getAbsolutePath());
	}

	@Override
	public boolean fillHorizontal()
	{
		return true;
	}

	/**
	 * Retrieves the file chooser for the given file type.
	 * 
	 * @param fileType
	 * @param fImages
	 * @return the file chooser to show
	 */
	private IFileChooser getFileChooser( String fileType, boolean fImages )
	{
		IFileChooser chooser = FileChooserFactory.createFileChooser(null, null, fImages);
		// With no type, an empty type or "image-data", the chooser built with the caller's image
		// flag is used unchanged.
		if (fileType == null || fileType.isEmpty() || fileType.equals("image-data"))
		{
			return chooser;
		}

		//
		// Reset the chooser since we have specific file types to
		// filter by.
		//
		chooser = FileChooserFactory.createFileChooser(null, null, false);
		// Any other type replaces it with a chooser that is not image-only. "xml" adds a filter
		// for the xml and grid extensions, and other types add the accept-all filter.
		if (fileType.equals("xml"))
		{
			chooser.addChoosableFileFilter(new FileNameExtensionFilter("Xml Files (xml, grid)", "xml", "grid"));
		}
		else
		{
			chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
		}
		return chooser;
	}
}
