/*
 * Adds a single "Color" attribute editor under the "Tag Attributes" category for existing color
 * tags. The stored value loses its first character before it is shown, and a replacement fixer
 * puts a "#" back in front when the value is written. A property listener on the attribute editor
 * marks that fixer dirty whenever the value changes.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.ColorAttributeEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * 
 * Editor for ColorTag
 *
 */
public class ColorTagEditor implements ITagEditorProvider {
	public ColorTagEditor() {}
	
	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {
		// Shared with both the attribute editor and the fixer below, so the fixer writes whatever
		// "value" entry this map holds when fixReplacement runs.
		final Map<String, String> existing = new HashMap<String, String>();
		if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute("value")) {
			String myStr = editor.getExistingElement().getAttribute("value");
			// An empty value is left out of the map, so the fixer then removes the attribute;
			// otherwise the first character is dropped, so "#ff0000" is seeded as "ff0000".
			if (!myStr.isEmpty())
				existing.put("value", myStr.substring(1));
		}
		JPanel parent = editor.getComponentForCategory("Tag Attributes", "Color Value");
		ColorAttributeEditor attrEdit = new ColorAttributeEditor(parent,
				new IAttributeDescriptor() {
					@Override
					public String getSharedProperty() {
						return null;
					}
					
					@Override
					public String getAttributeID() {
						return "value";
					}
					
					@Override
					public String getName() {
						return "Color";
					}
					
					@Override
					public String getDescription() {
						return null;
					}
					
					@Override
					public String getStyleClass() {
						return IAttributeDescriptor.CLASS_COLOR;
					}
		}, existing, target.getContext());
		AbstractOGLMLEditor.addParameter(parent, attrEdit);
		// The dirty flag starts false and only the property listener below sets it; state message
		// and fixer ID are both null.
		final IValidatingReplacementFixer fixer = new IValidatingReplacementFixer() {
			boolean dirty = false;
			@Override
			public boolean isDirty() {
				return dirty;
			}

			@Override
			public void markDirty() {
				this.dirty = true;
			}

			@Override
			public void markClean() {
				this.dirty = false;
			}

			@Override
			public String getStateMessage() {
				return null;
			}

			@Override
			public String getFixerID() {
				return null;
			}

			@Override
			public Element fixReplacement(IOGLMLEditor editor, Element replacement)
					throws OGLMLException {
				// Rebuilds the stored form, so the entry "ff0000" becomes the attribute "#ff0000";
				// a missing entry removes the attribute instead.
				if (existing.get("value") != null) {
					replacement.setAttribute("value", new StringBuilder("#").append(existing.get("value")).toString());
				}
				else
					replacement.removeAttribute("value");
				return replacement;
			}
			
		};
		editor.addReplacementFixer(fixer);
		attrEdit.addPropertyChangeListener("value", new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fixer.markDirty();
			}
		});
		// Always reports false, even though it has added a component and registered a fixer.
		return false;
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		// Accepts only an existing element whose tag name is exactly "color"; the selection target
		// and the drop event are not consulted.
		if (editor.getExistingElement() != null 
				&& editor.getExistingElement().getTagName().equals("color"))
			return true;
		return false;
	}
}
