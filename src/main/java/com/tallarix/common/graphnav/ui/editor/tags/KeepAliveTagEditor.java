/*
 * Offers a boolean "keepalive" editor for the document's root abs element and registers a fixer
 * that always writes the attribute back. A value map is seeded from the existing attribute or
 * "true". It is shown through a StandardEditorFactory editor whose "value" changes mark a shared
 * dirty-state bean, and the fixer reads it when the replacement is built. canEdit admits only an
 * element that is its owner document's root and is tagged "abs".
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class handles the keepalive attribute of the root abs tag
 */
public class KeepAliveTagEditor implements ITagEditorProvider {
	
	/**
	 * ID of the replacement fixer this provider registers on the editor
	 */
	public static final String FIXER_ID = KeepAliveTagEditor.class.getName();
	
	/**
	 * Create a set of attributes that are relevent to the keepalive attribute
	 * @see com.tallarix.common.graphnav.ui.editor.IEditorExtender#addAttributesToEditor(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {
		// Returns false when this provider's fixer is already registered, so a second call adds
		// nothing.
		if (editor.isFixerRegistered(FIXER_ID)) return false;
		
		Component component = editor.getComponentBeingEdited();
		// Stops only when both the edited component and the drop event are missing; either one is
		// enough to continue.
		if (component == null && event == null) return false;
		
		final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
		
		//Create a delegate for setting the dirty state based on the property change listener
		//that this implements
		PropertyChangeListener valueChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				dirtyState.markDirty();
			}
		};
		final Map<String, String> valueMap = new HashMap<String, String>();
		
		String tagName = "Tag"; //NON-NLS
		
		if (editor.getExistingElement() != null) {
			String elemName = editor.getExistingElement().getTagName();
			// Capitalises the first letter for the panel title, so "abs" gives the category "Abs
			// Attributes".
			tagName = ""+Character.toUpperCase(elemName.charAt(0))+elemName.substring(1); //NON-NLS
		}
		
		JPanel ownerPanel = editor.getComponentForCategory("Tag Attributes", tagName+" Attributes"); //NON-NLS
		
		Collection<String> attributeNameList =
			new LinkedList<String>();
		
		StandardEditorFactory editorFactory = new StandardEditorFactory();
		
		IAttributeEditor attribEdit;
		IAttributeDescriptor desc = new SimpleAttributeDescriptor("keepalive", "Keep Alive (Prevents CustomPanel from being unloaded when memory is low)", null, IAttributeDescriptor.CLASS_BOOLEAN, null);
		
		attributeNameList.add("keepalive");
		// "true" is the default for a new element or a missing attribute; an existing value is
		// copied as-is, with no fixID pass.
		String defaultKeepAlive = Boolean.TRUE.toString(); // NON-NLS
		
		if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute("keepalive")) {
			defaultKeepAlive = editor.getExistingElement().getAttribute("keepalive");
		}
		
		valueMap.put("keepalive", defaultKeepAlive);
		
		// The editor is built over valueMap, the same map the fixer reads below.
		attribEdit = editorFactory.getEditorFor(ownerPanel, desc, valueMap, target.getContext());
		attribEdit.addPropertyChangeListener("value", valueChangeListener);
		ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);
		
		editor.addReplacementFixer( new IValidatingReplacementFixer() {
			
			@Override
			public String getFixerID() {
				return FIXER_ID;
			}
			
			@Override
			public Element fixReplacement(IOGLMLEditor editor, Element replacement)
					throws OGLMLException {
				String value = valueMap.get("keepalive");
				// If the key is missing the fixer writes "false", not the "true" used when
				// seeding, so the replacement always carries the attribute.
				value = value != null ? value : Boolean.FALSE.toString(); //NON-NLS
				replacement.setAttribute("keepalive", value);
				return replacement;
			}

			@Override
			public boolean isDirty() {
				return dirtyState.isDirty();
			}

			@Override
			public void markClean() {
				dirtyState.markClean();
			}

			@Override
			public void markDirty() {
				dirtyState.markDirty();
			}

			@Override
			public String getStateMessage() {
				return dirtyState.getStateMessage();
			}
		});
		return false;
	}

	/**
	 * Only the root abs element can be edited.
	 * @see com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#canEdit(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		Element existing = editor.getExistingElement();
		if (existing != null) {
			String tagName = existing.getTagName();
			
			Document document = existing.getOwnerDocument();
			// isSameNode requires the very root element, so an abs element nested deeper is
			// rejected.
			if (document != null && document.getDocumentElement().isSameNode(existing)) {
				if ("abs".equals(tagName)) {
					return true;
				}
			}
		}
		
		return false;
	}

}
