/*
 * Adds anchor, width and height controls to an OGLML tag editor for an element placed inside a
 * border layout, and registers a replacement fixer that writes those values back onto the
 * replacement element. One map is seeded either from the existing element or from a free anchor
 * slot among the target's children. That map is handed to each attribute editor and read again by
 * the fixer. "value" change events from the attribute editors mark a shared dirty-state bean,
 * which the fixer reports as its own dirty state. The fixer ID keeps the same editor from getting
 * the controls twice.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeEditorFactory;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Editor for individual children of a border layout panel.
 */
public class BorderLayoutChildEditor implements ITagEditorProvider {

	/**
	 * Uses the class name, so it differs from the IDs of the other tag editors shown, which are
	 * built the same way; it is used both to register the fixer and to detect an earlier
	 * registration.
	 */
	public static final String FIXER_ID = BorderLayoutChildEditor.class.getName();

	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, final ISelectionDropEvent event) {
		// Nothing is built without an editor, or when there is neither a live component nor a drop
		// event for the new child.
		if(editor == null || (editor.getComponentBeingEdited() == null && event == null)) {
			return false;
		}

		// Returning false when the ID is already present keeps the panel from getting a second set
		// of controls and the document from getting a second fixer.
		if(editor.isFixerRegistered(FIXER_ID)) {
			return false;
		}

		final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
		// Any "value" change from the attribute editors below marks the shared bean dirty, and the
		// fixer's isDirty reports that state.
		final PropertyChangeListener valueChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				dirtyState.markDirty();
			}
		};
		// Holds attribute values by name; it is passed to each attribute editor and read again by
		// the fixer when the replacement is built, so keys present here are written and missing
		// keys are removed.
		final Map<String,String> currentTableAttribs = new HashMap<String,String>();

		// A new child has no element yet, so it takes the first anchor that no sibling already
		// uses.
		if(editor.getExistingElement() == null) {
			// find me an anchor
			String anchor = null;

			if(target != null && target.getElement() != null) {
				NodeList nl = target.getElement().getChildNodes();
				// Preference order for a new child's anchor. Example: if the target's children
				// already carry anchor="center" and anchor="north", the outer loop finds "south"
				// free and stops; if all five are used, anchor stays null and no anchor entry is
				// added.
				String[] order = { "center", "north", "south", "east", "west" };
				for(int i = 0; i < order.length; ++i) {
					boolean found = false;
					for(int c = 0; c < nl.getLength(); ++c) {
						Node n = nl.item(c);
						if(n instanceof Element && ((Element)n).hasAttribute("anchor")) {
							// Each sibling's anchor goes through fixID with the target's context
							// before the exact, case-sensitive comparison with the order entry.
							String existingAnchor = StringFixerRegistry.getSingleton().fixID(((Element)n).getAttribute("anchor"), target.getContext());
							if(order[i].equals(existingAnchor)) {
								found = true;
								break;
							}
						}
					}

					if(!found) {
						anchor = order[i];
						break;
					}
				}
			}

			if(anchor != null) {
				currentTableAttribs.put("anchor", anchor);
			}
		}
		else {
			// pre-fill dialog with this item's attributes
			if(editor.getExistingElement().hasAttribute("anchor")) {
				// Existing values go through the same fixID step as sibling anchors, so the dialog
				// opens showing them.
				currentTableAttribs.put("anchor", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("anchor"), target.getContext()));
			}

			if(editor.getExistingElement().hasAttribute("width")) {
				currentTableAttribs.put("width", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("width"), target.getContext()));
			}

			if(editor.getExistingElement().hasAttribute("height")) {
				currentTableAttribs.put("height", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("height"), target.getContext()));
			}
		}

		JPanel panel = editor.getComponentForCategory("Tag Attributes", "Border Layout Attributes");
		AbstractOGLMLEditor.addText(panel, "Layout Properties", true);

		// The anchor editor is chosen by a direction type name, while width and height use the
		// integer class.
		IAttributeDescriptor anchorDesc = new SimpleAttributeDescriptor("anchor", "Anchor Position", null, "com.tallarix.misc.direction:nesw", null);
		IAttributeDescriptor widthDesc = new SimpleAttributeDescriptor("width", "Width", null, IAttributeDescriptor.CLASS_INT, null);
		IAttributeDescriptor heightDesc = new SimpleAttributeDescriptor("height", "Height", null, IAttributeDescriptor.CLASS_INT, null);

		IAttributeEditor mprEditor = AttributeEditorFactory.getDefault().getEditorFor(panel, anchorDesc, currentTableAttribs, target.getContext());
		if(mprEditor != null) {
			AbstractOGLMLEditor.addParameter(panel, mprEditor);
			mprEditor.addPropertyChangeListener("value", valueChangeListener);
		}

		// Width and height are offered only when editing an existing element.
		if(editor.getExistingElement() != null) {
			// these attributes should only appear if this is a real tag
			mprEditor = AttributeEditorFactory.getDefault().getEditorFor(panel, widthDesc, currentTableAttribs, target.getContext());
			if(mprEditor != null) {
				// With no width attribute, the editor starts at the live component's current
				// width; for example, a component 240 pixels wide shows "240".
				if(!currentTableAttribs.containsKey("width") && editor.getComponentBeingEdited() != null) {
					mprEditor.setValue(Integer.toString(editor.getComponentBeingEdited().getWidth()));
				}

				AbstractOGLMLEditor.addParameter(panel, mprEditor);
				mprEditor.addPropertyChangeListener("value", valueChangeListener);
			}

			mprEditor = AttributeEditorFactory.getDefault().getEditorFor(panel, heightDesc, currentTableAttribs, target.getContext());
			if(mprEditor != null) {
				if(!currentTableAttribs.containsKey("height") && editor.getComponentBeingEdited() != null) {
					mprEditor.setValue(Integer.toString(editor.getComponentBeingEdited().getHeight()));
				}

				AbstractOGLMLEditor.addParameter(panel, mprEditor);
				mprEditor.addPropertyChangeListener("value", valueChangeListener);
			}
		}

		// register a fixer that will update the document if we make changes
		editor.addReplacementFixer(new IValidatingReplacementFixer() {
			// Copies the anchor from the map onto the replacement: a key mapped to null leaves the
			// element's current value, and an absent key removes the attribute.
			public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
				if(replacement == null) {
					return null;
				}

				if(currentTableAttribs.containsKey("anchor")) {
					String rowsStr = currentTableAttribs.get("anchor");
					if(rowsStr != null) {
						replacement.setAttribute("anchor", rowsStr);
					}
				}
				else {
					replacement.removeAttribute("anchor");
				}

				// Width and height are touched only for an existing element, matching the controls
				// shown above; for a new child, any width or height on the replacement is left as
				// it is.
				if(editor.getExistingElement() != null) {
					// these attributes should only ever be set if this is a real tag
					if(currentTableAttribs.containsKey("width")) {
						String rowsStr = currentTableAttribs.get("width");
						if(rowsStr != null) {
							replacement.setAttribute("width", rowsStr);
						}
					}
					else {
						replacement.removeAttribute("width");
					}

					if(currentTableAttribs.containsKey("height")) {
						String rowsStr = currentTableAttribs.get("height");
						if(rowsStr != null) {
							replacement.setAttribute("height", rowsStr);
						}
					}
					else {
						replacement.removeAttribute("height");
					}
				}

				return replacement;
			}

			public String getFixerID() {
				return FIXER_ID;
			}

			public boolean isDirty() {
				return dirtyState.isDirty();
			}

			public void markDirty() {
				dirtyState.markDirty();
			}

			public void markClean() {
				dirtyState.markClean();
			}

			public String getStateMessage() {
				return dirtyState.getStateMessage();
			}
		});

		return true;
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		// Applies when the target element, the container receiving or holding the child, is a
		// borderlayout tag; the edited element's own tag is not checked.
		if(editor == null || target == null || target.getElement() == null || !"borderlayout".equals(target.getElement().getTagName())) {
			return false;
		}

		return true;
	}
}
