/*
 * Adds a "Wizard Child Configuration" panel with editors for message, help title and help, for an
 * element placed directly under a wizard tag. It also registers a replacement fixer that copies
 * those three values back onto the element. canEdit decides whether the provider applies, and
 * addAttributesToEditor then builds the panel once per editor, after making sure the general tag
 * panel is present. One values map is shared by the sub-editors and the fixer, and one dirty-state
 * bean records edits from any sub-editor.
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

public class WizardChildTagEditor implements ITagEditorProvider {
	
	public static final String FIXER_ID = WizardChildTagEditor.class.getName();

	private static final String ATTR_MESSAGE = "message";
	private static final String ATTR_HELP = "help";
	private static final String ATTR_HELPTITLE = "helptitle";

	private static final String TAG_WIZARD = "wizard";		

	public WizardChildTagEditor() {
	}

	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {

		// Returning false when this fixer is already registered stops a second call on the same
		// editor from adding a duplicate panel and a second fixer.
		if (editor.isFixerRegistered(FIXER_ID)) {
			return false;
		}

		// The general tag attributes are added first unless an earlier provider has already
		// registered them.
		if (!editor.isFixerRegistered(GeneralTagEditor.FIXER_ID)) {
			GeneralTagEditor general = new GeneralTagEditor();
			general.addAttributesToEditor(editor, target, event);
		}

		final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
		JPanel ownerPanel;
		// An element being edited puts the panel under the "Container Attributes" category, while
		// a new element gets it under "Tag Attributes".
		boolean addComponents = (editor.getExistingElement() != null);
		if(addComponents)
			ownerPanel = editor.getComponentForCategory(
					"Container Attributes",
					"Wizard Child Configuration");
		else
			ownerPanel = editor.getComponentForCategory(
					"Tag Attributes",
					"Wizard Child Configuration");

		// The same map is handed to every sub-editor and read by the fixer at replacement time.
		// Its keys are the attribute names.
		Map<String, String> values = new HashMap<String, String>();

		IAttributeDescriptor message = new SimpleAttributeDescriptor(ATTR_MESSAGE, "Message", null, IAttributeDescriptor.CLASS_STRING, 
				null);
		
		IAttributeDescriptor help = new SimpleAttributeDescriptor(ATTR_HELP, "Help", null, "com.tallarix.misc.multiline", 
				null);
		
		IAttributeDescriptor helpTitle = new SimpleAttributeDescriptor(ATTR_HELPTITLE, "Help Title", null, IAttributeDescriptor.CLASS_STRING, 
				null);

		
		// Each attribute present on the existing element goes through the string fixer registry
		// with the target's context before it is stored. A missing attribute adds no key.
		if (editor.getExistingElement() != null) {
			if (editor.getExistingElement().hasAttribute(ATTR_MESSAGE)) {
				values.put(
						ATTR_MESSAGE,
						StringFixerRegistry.getSingleton().fixID(
								editor.getExistingElement().getAttribute(
										ATTR_MESSAGE), target.getContext()));
			}
			if (editor.getExistingElement().hasAttribute(ATTR_HELP)) {
				values.put(
						ATTR_HELP,
						StringFixerRegistry.getSingleton().fixID(
								editor.getExistingElement().getAttribute(
										ATTR_HELP), target.getContext()));
			}
			if (editor.getExistingElement().hasAttribute(ATTR_HELPTITLE)) {
				values.put(
						ATTR_HELPTITLE,
						StringFixerRegistry.getSingleton().fixID(
								editor.getExistingElement().getAttribute(
										ATTR_HELPTITLE), target.getContext()));
			}
		}

		// Any "value" change in a sub-editor marks the shared state dirty, and the fixer reports
		// that state through isDirty.
		PropertyChangeListener valueChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {

				dirtyState.markDirty();
			}
		};
		addEditorToUI(ownerPanel, message, values, target, valueChangeListener);
		addEditorToUI(ownerPanel, helpTitle, values, target, valueChangeListener);
		addEditorToUI(ownerPanel, help, values, target, valueChangeListener);
		
		IValidatingReplacementFixer fixer = new IValidatingReplacementFixer() {

			public Element fixReplacement(IOGLMLEditor editor,
					Element myElement) throws OGLMLException {

				// All three attributes are written from whatever the map holds when the
				// replacement runs, not from the values read at setup.
				myElement.setAttribute(ATTR_MESSAGE, values.get(ATTR_MESSAGE));
				myElement.setAttribute(ATTR_HELP, values.get(ATTR_HELP));
				myElement.setAttribute(ATTR_HELPTITLE, values.get(ATTR_HELPTITLE));
				
				return myElement;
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

				return null;
			}

		};

		editor.addReplacementFixer(fixer);

		return true;
	}
	/**
	 * Gets an editor from the default factory, bound to the descriptor, the shared map and the
	 * target's context. If one is returned, it is placed on the panel and watched for "value"
	 * changes. If none is returned, the attribute is left off.
	 */
	private void addEditorToUI(JPanel ownerPanel,
			IAttributeDescriptor attributeName, Map<String, String> values,
			ISelectionAcceptor target, PropertyChangeListener valueChangeListener)
	{
		IAttributeEditor subEditor = null;
		
		
				subEditor = AttributeEditorFactory
						.getDefault()
						.getEditorFor(ownerPanel,attributeName,
								values, target.getContext());
			
			
		
		if (subEditor != null) {
			AbstractOGLMLEditor.addParameter(ownerPanel, subEditor);
			subEditor.addPropertyChangeListener(
					"value", valueChangeListener);
		}
	
	}
	/**
	 * This is used to enable/disable the tag editor when this object is selected
	 */
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {

		// An element being edited must sit directly under the target. For example, a child whose
		// parent node is the selected wizard passes, and one nested deeper fails. After that, the
		// target itself must be a wizard tag.
		Element current = editor.getExistingElement();
		if (current != null ) {
			if (current.getParentNode() != target.getElement())
				return false;
		}
			Element targetElement = target.getElement();
			if (targetElement != null) {
				return TAG_WIZARD.equals(targetElement.getTagName());
			}
			return false;
	}
}
