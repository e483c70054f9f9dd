package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.Map;

import javax.swing.JComponent;

/**
 * Factory used to create an IAttributeEditor
 */
public interface IAttributeEditorFactory
{
	/**
	 * Create the IAttributeEditor suitable for the editing an attribute described by descr.
	 * 
	 * @param parent the parent JComponent for this IAttributeEditor.
	 * @param descr the Attribute Descriptor for this editor.
	 * @param existingValues the existing values for filling in the IAttributeEditor.
	 * @param context the style and control context for the IAttributeEditor.
	 * @return the IAttributeEditor for the specified Attribute Descriptor.
	 */
	public IAttributeEditor getEditorFor( JComponent parent, IAttributeDescriptor descr,
		Map<String, String> existingValues, IStyledElementContext context );
}
