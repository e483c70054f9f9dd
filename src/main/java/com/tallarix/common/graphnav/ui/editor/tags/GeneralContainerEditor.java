/*
 * Adds a reduced set of attribute editors for container-like tags to an OGLML editor's "Tag
 * Attributes" panel, and registers a replacement fixer that writes the edited values back onto the
 * replacement element. addAttributesToEditor builds one value map and one attribute name list per
 * call. It hands the map to each factory-built editor and hooks each editor's "value" changes to a
 * shared dirty-state bean. The anonymous fixer later reads the same map and list, so
 * fixReplacement only has useful data after addAttributesToEditor has populated them.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.StandardEditorFactory;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Specialised editor suitable for container type tags, such as abs, table, border etc.
 * Also works for include and context.
 *
 */
public class GeneralContainerEditor implements ITagEditorProvider {
	/**
	 * addAttributesToEditor checks for this ID first, so a second call on an editor that already
	 * holds this fixer adds no duplicate panel or fixer and returns false.
	 */
	public static final String FIXER_ID = GeneralContainerEditor.class.getName();

	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, final ISelectionDropEvent event) {
		if (editor.isFixerRegistered(FIXER_ID)) {
			return false;
		}

		Component editing = editor.getComponentBeingEdited();

		// With neither a component being edited nor a drop event, nothing is added and false is
		// returned.
		if (editing == null && event == null) {
			// must be replacing a component; don't do anything.
			return false;
		}

		final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();

		PropertyChangeListener valueChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				dirtyState.markDirty();
			}
		};

		String tagName = "Tag";
		if (editor.getExistingElement() != null) {
			String elemName = editor.getExistingElement().getTagName();
			// Only the first letter is upper-cased, so an element named "borderlayout" gives the
			// panel heading "Borderlayout Attributes".
			tagName = Character.toUpperCase(elemName.charAt(0)) + elemName.substring(1);
		}

		JPanel ownerPanel = editor.getComponentForCategory("Tag Attributes", tagName + " Attributes");

		final Map<String, String> valueMap = new HashMap<String, String>();
		final Collection<String> attributeNameList = new LinkedList<String>();
		StandardEditorFactory editorFactory = new StandardEditorFactory();

		IAttributeDescriptor desc;
		IAttributeEditor attribEdit;

		// only a reduced set of attributes here.

		desc = new SimpleAttributeDescriptor("widgetroot", "Lock Contents (widget root)", null, IAttributeDescriptor.CLASS_BOOLEAN, null);
		// The attribute ID is listed even when the element lacks it. If the map still holds no
		// value when the fixer runs, the attribute is removed from the replacement rather than
		// left untouched.
		attributeNameList.add(desc.getAttributeID());
		if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute(desc.getAttributeID())) {
			// Existing values seed the shared map before the editor is built from it, so the
			// editor can start from the element's current value.
			valueMap.put(desc.getAttributeID(), editor.getExistingElement().getAttribute(desc.getAttributeID()));
		}
		attribEdit = editorFactory.getEditorFor(ownerPanel, desc, valueMap, target.getContext());
		attribEdit.addPropertyChangeListener("value", valueChangeListener);
		ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);

		desc = new ListAttributeDescriptor("scroll", "Scrolling", null, "com.tallarix.misc.options", new String[] { "True", "False", "Vertical", "Horizontal", "Always" }, true, true, null);
		attributeNameList.add(desc.getAttributeID());
		if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute(desc.getAttributeID())) {
			valueMap.put(desc.getAttributeID(), editor.getExistingElement().getAttribute(desc.getAttributeID()));
		}
		attribEdit = editorFactory.getEditorFor(ownerPanel, desc, valueMap, target.getContext());
		attribEdit.addPropertyChangeListener("value", valueChangeListener);
		ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);


		// The fixer closes over this call's map, name list and dirty bean, so its state belongs to
		// this editor session. Its dirty and clean methods delegate to the same bean that the
		// value listener marks.
		editor.addReplacementFixer(new IValidatingReplacementFixer() {
			@Override
			public Element fixReplacement(IOGLMLEditor editor, Element replacement)
					throws OGLMLException {
				for (String entry:attributeNameList) {
					String value = valueMap.get(entry);
					// A missing map entry means removal: for example, if "scroll" was never set,
					// any scroll attribute on the replacement is deleted.
					if (value != null) {
						replacement.setAttribute(entry, value);
					} else {
						replacement.removeAttribute(entry);
					}
				}
				return replacement;
			}

			@Override
			public String getFixerID() {
				return FIXER_ID;
			}

			@Override
			public boolean isDirty() {
				return dirtyState.isDirty();
			}

			@Override
			public void markDirty() {
				dirtyState.markDirty();
			}

			@Override
			public void markClean() {
				dirtyState.markClean();
			}

			@Override
			public String getStateMessage() {
				return dirtyState.getStateMessage();
			}
		});


		return true;
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		Element targetElement = editor.getExistingElement();
		// Without an existing element, as when a new component is being dropped, this always
		// returns false.
		if (targetElement != null) {
			// Returns true for ten tag names in all: the five layout tags here, plus split, tab,
			// context, editor and include below.
			if ("abs".equals(targetElement.getTagName()) || "table".equals(targetElement.getTagName()) || "simplegrid".equals(targetElement.getTagName()) ||
				"borderlayout".equals(targetElement.getTagName()) || "flow".equals(targetElement.getTagName())) {
				return true;
			}
			if ("split".equals(targetElement.getTagName()) || "tab".equals(targetElement.getTagName())) {
				return true;
			}
			if ("context".equals(targetElement.getTagName()) || "editor".equals(targetElement.getTagName()) || "include".equals(targetElement.getTagName())) {
				return true;
			}
		}
		return false;
	}
}
