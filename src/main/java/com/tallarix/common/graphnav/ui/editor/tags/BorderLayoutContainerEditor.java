/*
 * Adds a single "grow" control to the editor of a borderlayout element and registers a replacement
 * fixer that writes it back. A map seeded from the existing element's grow attribute is shared
 * with the attribute editor and read by the fixer. "value" change events mark a dirty-state bean
 * that the fixer exposes. It returns early in the same cases as the child editor: no editor,
 * neither a component nor an event, or a fixer ID that is already registered.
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

/**
 * Editor for the border layout tag.
 */
public class BorderLayoutContainerEditor implements ITagEditorProvider {

	public static final String FIXER_ID = BorderLayoutContainerEditor.class.getName();

	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, final ISelectionDropEvent event) {
		// Without an editor, or with neither a live component nor a drop event, no controls are
		// added and false is returned.
		if(editor == null || (editor.getComponentBeingEdited() == null && event == null)) {
			return false;
		}

		// Prevents a second grow control and a second fixer on the same editor.
		if(editor.isFixerRegistered(FIXER_ID)) {
			return false;
		}

		final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
		final PropertyChangeListener valueChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				dirtyState.markDirty();
			}
		};
		final Map<String,String> currentTableAttribs = new HashMap<String,String>();

		// Only an existing element with a grow attribute seeds the map; otherwise the map starts
		// empty, and unless it gains a grow entry the fixer removes grow from the replacement.
		if(editor.getExistingElement() != null && editor.getExistingElement().hasAttribute("grow")) {
			currentTableAttribs.put("grow", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("grow"), target.getContext()));
		}

		JPanel panel = editor.getComponentForCategory("Tag Attributes", "Border Layout Container Attributes");

		AbstractOGLMLEditor.addText(panel, "Border Layout Container", true);

		// Uses the same direction type name as a border layout child's anchor descriptor.
		IAttributeDescriptor alignDesc = new SimpleAttributeDescriptor("grow", "Growth Quadrant", "As this container is resized, fill extra space with the component in this quadrant while attempting to maintain its aspect ratio.", "com.tallarix.misc.direction:nesw", null);
		IAttributeEditor mprEditor = AttributeEditorFactory.getDefault().getEditorFor(panel, alignDesc, currentTableAttribs, target.getContext());
		if(mprEditor != null) {
			AbstractOGLMLEditor.addParameter(panel, mprEditor);
			mprEditor.addPropertyChangeListener("value", valueChangeListener);
		}

		// register a fixer that will update the document if we make changes
		editor.addReplacementFixer(new IValidatingReplacementFixer() {
			public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
				if(replacement == null) {
					return null;
				}

				// A present key with a value sets grow, a present key mapped to null leaves the
				// replacement untouched, and an absent key removes grow.
				if(currentTableAttribs.containsKey("grow")) {
					String rowsStr = currentTableAttribs.get("grow");
					if(rowsStr != null) {
						replacement.setAttribute("grow", rowsStr);
					}
				}
				else {
					replacement.removeAttribute("grow");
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
		// Unlike the child editor, this checks the tag of the element being edited rather than the
		// target's element.
		if(editor == null || editor.getExistingElement() == null || !"borderlayout".equals(editor.getExistingElement().getTagName())) {
			return false;
		}

		return true;
	}
}
