/*
 * Turns an attribute descriptor's style class into a matching editor. selfRegister tells the
 * shared AttributeEditorFactory which class names should be routed here. getEditorFor cuts the
 * style class at its first ':' to get a prefix and tests that prefix against a fixed chain of
 * names, first match winning. Whatever follows the ':' carries options for some editors, such as a
 * boolean editor variant or a spinner's bounds. Most editors get the same values map, so their
 * edits are written back into it. A null descriptor, a null style class or an unknown prefix
 * yields null.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.Map;

import javax.swing.JComponent;

/**
 * The StandardEditorFactory is an IAttributeEditorFactory that creates the
 * default IAttributeEditor implementations according to the attribute
 * descriptor's style class.
 * 
 */
public class StandardEditorFactory implements IAttributeEditorFactory
{

	/**
	 * Registers itself to the given factory.
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditorFactory#selfRegister(com.tallarix.common.graphnav.ui.editor.attributes.AttributeEditorFactory)
	 */
	public void selfRegister( AttributeEditorFactory factory )
	{
		// Each name here points its class name at this factory.
		factory.registerFactory(URIAttributeEditor.CLASS_NAME, this);
		factory.registerFactory("com.tallarix.misc.direction", this);
		factory.registerFactory(ColorAttributeEditor.CLASS_NAME, this);
		factory.registerFactory("com.tallarix.misc.options", this);
		factory.registerFactory(SimpleSpinnerEditor.CLASS_NAME, this);
		factory.registerFactory("com.tallarix.misc.percent", this);
		factory.registerFactory(BooleanAttributeEditor.CLASS_NAME, this);
		factory.registerFactory("com.tallarix.misc.multiline", this);
	}

	/**
	 * Return a created IAttributeEditor instance of the class defined by the
	 * attribute descriptor's style class. If the class is not recognized,
	 * then null is returned.
	 * 
	 * @see com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditorFactory#getEditorFor(javax.swing.JComponent,
	 *      com.tallarix.common.oglml.IAttributeDescriptor, java.util.Map,
	 *      com.tallarix.common.oglml.context.IStyledElementContext)
	 */
	@Override
	public IAttributeEditor getEditorFor( JComponent parent, IAttributeDescriptor desc, Map<String, String> values,
		IStyledElementContext context )
	{
		if (desc == null)
		{
			return null;
		}

		String type = desc.getStyleClass();
		if (type == null)
		{
			return null;
		}
		String typePrefix = type;
		// Only a ':' after the first character splits the string. "a:b:c" gives prefix "a", while
		// ":b" is kept whole as the prefix.
		int sepIndex = typePrefix.indexOf(":");
		if (sepIndex > 0)
		{
			typePrefix = typePrefix.substring(0, sepIndex);
		}

		if (URIAttributeEditor.CLASS_NAME.equals(typePrefix))
		{
			return new URIAttributeEditor(parent, desc, values, context);
		}

		if ("com.tallarix.misc.direction".equals(typePrefix))
		{
			return new AnchorPopupAttributeEditor(parent, desc, values, context);
		}

		if (ColorAttributeEditor.CLASS_NAME.equals(typePrefix))
		{
			return new ColorAttributeEditor(parent, desc, values, context);
		}

		if ("com.tallarix.misc.options".equals(typePrefix))
		{
			return new ComboBoxAttributeEditor(parent, desc, values, context);
		}

		if (BooleanAttributeEditor.CLASS_NAME.equals(typePrefix))
		{
			// A suffix of exactly "toggle" selects the toggle variant. Any other suffix, or none,
			// gives the plain boolean editor.
			if (type.indexOf(":") > 0)
			{
				String editorType = type.substring(type.indexOf(":") + 1);
				if (editorType.equals("toggle"))
				{
					return new BooleanToggleAttributeEditor(parent, desc, values, context);
				}
			}
			return new BooleanAttributeEditor(parent, desc, values, context);
		}

		if (IAttributeDescriptor.CLASS_STRING.equals(typePrefix))
		{
			return new DefaultAttributeEditor(parent, desc, values, context);
		}

		if ("com.tallarix.misc.multiline".equals(typePrefix))
		{
			return new MultiLineAttributeEditor(parent, desc, values, context);
		}

		if (SimpleSpinnerEditor.CLASS_NAME.equals(typePrefix))
		{
			// With no suffix, the spinner spans the full int range.
			int min = Integer.MIN_VALUE;
			int max = Integer.MAX_VALUE;
			boolean hex = false;
			if (type.indexOf(":") > 0)
			{
				// The suffix is read as "min:max": "0:255" gives min 0 and max 255. A suffix
				// starting with "0x" also switches the spinner to hex display. Both bounds go
				// through StringParseUtils.parseInt.
				String minMax = type.substring(type.indexOf(":") + 1);
				if (minMax.startsWith("0x"))
				{
					hex = true;
				}
				min = StringParseUtils.parseInt(minMax.substring(0, minMax.indexOf(":")));
				max = StringParseUtils.parseInt(minMax.substring(minMax.indexOf(":") + 1));
			}
			// useCheck is fixed at true, so factory-made spinners always carry the override check
			// box.
			return new SimpleSpinnerEditor(desc.getAttributeID(), desc.getName(), desc.getDescription(), true, min, max, hex, values);
		}

		if ("com.tallarix.misc.percent".equals(typePrefix))
		{
			return new SimplePercentEditor(desc.getAttributeID(), desc.getName(), desc.getDescription(), true, values);
		}

		if ("style".equals(typePrefix))
		{
			return new StyleDialogAttributeEditor(parent, desc, values, context);
		}

		// Unmatched prefixes fall through to null, so the caller must handle a missing editor.
		return null;
	}
}
