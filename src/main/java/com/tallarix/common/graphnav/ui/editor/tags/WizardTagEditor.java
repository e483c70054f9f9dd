/*
 * Adds a "Wizard Configuration" panel for a wizard tag, with editors for tab and progress bar
 * visibility, dialog mode and dialog width and height. When an existing element is edited, a
 * config options component is added too, and a fixer is registered to write everything back.
 * addAttributesToEditor reads the existing element into a shared values map, builds editors bound
 * to that map, fills default dialog dimensions where none are stored, and then registers the
 * fixer. The fixer writes the booleans as "true" or "false", removes absent dimensions and then
 * passes the element to the config editor. Dirty state combines the local bean with the config
 * editor's state.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.ConfigEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeEditorFactory;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IOGLMLAttribute;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

public class WizardTagEditor implements ITagEditorProvider, IOGLMLAttribute {
	
	public static final String FIXER_ID = WizardTagEditor.class.getName();

	private static final String TAG_WIZARD = "wizard";	
	
	/**
	 * There is one config editor per provider instance. It is initialised and placed on the panel
	 * only for an existing element, and the fixer and dirty checks use it only then.
	 */
	private ConfigEditor config = new ConfigEditor();
	
	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {

		// Returning false for an editor that already has this fixer prevents a duplicate panel and
		// a second fixer.
		if (editor.isFixerRegistered(FIXER_ID)) {
			return false;
		}

		if (!editor.isFixerRegistered(GeneralTagEditor.FIXER_ID)) {
			GeneralTagEditor general = new GeneralTagEditor();
			general.addAttributesToEditor(editor, target, event);
		}

		final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();

		JPanel ownerPanel = editor.getComponentForCategory(
				"Tag Attributes",
				"Wizard Configuration");

		Map<String, String> values = new HashMap<String, String>();

		IAttributeDescriptor isTabsVisible = new SimpleAttributeDescriptor("tabsvisible", "Tabs Visible", null, IAttributeDescriptor.CLASS_BOOLEAN, 
				null);
		IAttributeDescriptor isProgressBarVisible = new SimpleAttributeDescriptor("progressbarvisible", "Progress Bar Visible", null, IAttributeDescriptor.CLASS_BOOLEAN, 
				null);
		IAttributeDescriptor dialog = new SimpleAttributeDescriptor("dialog", "Dialog", null, IAttributeDescriptor.CLASS_BOOLEAN, 
				null);
		IAttributeDescriptor dialogWidth = new SimpleAttributeDescriptor("dialogwidth", "Dialog Width", null, IAttributeDescriptor.CLASS_INT + ":" + "0" + ":" + "100000",  
				null);
		IAttributeDescriptor dialogHeight = new SimpleAttributeDescriptor("dialogheight", "Dialog Height", null, IAttributeDescriptor.CLASS_INT + ":" + "0" + ":" + "100000", 
				null);
		
		// Both visibility flags default to "true", so a new element shows tabs and the progress
		// bar unless changed. Dialog has no default and stays absent.
		values.put("tabsvisible", "true");
		values.put("progressbarvisible", "true");

		// For an existing element, a missing flag stays "true", "true" in any letter case gives
		// "true", and any other text gives "false". For example, "TRUE" gives "true" and "yes"
		// gives "false".
		if (editor.getExistingElement() != null) {
			if (!editor.getExistingElement().hasAttribute("tabsvisible")) {
				values.put("tabsvisible", "true");
			} else if (editor.getExistingElement().getAttribute("tabsvisible").equalsIgnoreCase("true")) {
				values.put("tabsvisible","true");
			} else {
				values.put("tabsvisible","false");
			}
			
			if (!editor.getExistingElement().hasAttribute("progressbarvisible")) {
				values.put("progressbarvisible", "true");
			} else if (editor.getExistingElement().getAttribute("progressbarvisible").equalsIgnoreCase("true")) {
				values.put("progressbarvisible","true");
			} else {
				values.put("progressbarvisible","false");
			}

			// Dialog is stored only when it reads true. Otherwise no key is added, and the fixer
			// later writes "false".
			if (editor.getExistingElement().hasAttribute("dialog") && 
					editor.getExistingElement().getAttribute("dialog").equalsIgnoreCase("true")) {
				values.put("dialog", "true");
			}
			
			// Dimensions are copied as written, without parsing.
			if (editor.getExistingElement().hasAttribute("dialogwidth")) {
				values.put("dialogwidth", editor.getExistingElement().getAttribute("dialogwidth"));
			}
			
			if (editor.getExistingElement().hasAttribute("dialogheight")) {
				values.put("dialogheight", editor.getExistingElement().getAttribute("dialogheight"));
			}
			
		}

		PropertyChangeListener valueChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {

				dirtyState.markDirty();
			}
		};
		addEditorToUI(ownerPanel, isTabsVisible, values, target, valueChangeListener);
		addEditorToUI(ownerPanel, isProgressBarVisible, values, target, valueChangeListener);
		addEditorToUI(ownerPanel, dialog, values, target, valueChangeListener);
		
		// The returned editor is kept so that a default size can be filled in when the element
		// stores none.
		IAttributeEditor attributeEditor = addEditorToUI(ownerPanel, dialogWidth, values, target, valueChangeListener);
		setDefaultDialogDimentions(attributeEditor, "dialogwidth",
										values, UIUtils.getDefaultDialogDim().width);
		
		attributeEditor = addEditorToUI(ownerPanel, dialogHeight, values, target, valueChangeListener);
		setDefaultDialogDimentions(attributeEditor, "dialogheight", 
										values, UIUtils.getDefaultDialogDim().height);

		// This is captured once here, so the fixer uses or skips the config editor according to
		// whether an element existed when the panel was built.
		final boolean checkConfig = editor.getExistingElement() != null;
		if(checkConfig)
		{
			AbstractOGLMLEditor.addParameter(ownerPanel, "Config Options", 
											 config.getComponent(), true, false);
			config.init(editor.getExistingElement());
		}
		
		IValidatingReplacementFixer fixer = new IValidatingReplacementFixer() {

			public Element fixReplacement(IOGLMLEditor editor,
					Element myElement) throws OGLMLException {

				// Each boolean is written as "true" only when the map holds exactly "true". A
				// missing key or any other value writes "false", so the attribute is always
				// present after replacement.
				if(values.containsKey("tabsvisible") && values.get("tabsvisible").equals("true")){
					myElement.setAttribute("tabsvisible", values.get("tabsvisible"));
				} else {
					myElement.setAttribute("tabsvisible", "false");
				}
				
				if(values.containsKey("progressbarvisible") && values.get("progressbarvisible").equals("true")){
					myElement.setAttribute("progressbarvisible", values.get("progressbarvisible"));
				} else {
					myElement.setAttribute("progressbarvisible", "false");
				}
				 
				if(values.containsKey("dialog") && values.get("dialog").equals("true")){
					myElement.setAttribute("dialog", values.get("dialog"));
				} else {
					myElement.setAttribute("dialog", "false");
				}
				
				// A dimension with no map entry is removed from the element rather than written
				// empty.
				if(values.containsKey("dialogwidth")){
					myElement.setAttribute("dialogwidth", values.get("dialogwidth"));
				} else {
					myElement.removeAttribute("dialogwidth");
				}
				
				if(values.containsKey("dialogheight")){
					myElement.setAttribute("dialogheight", values.get("dialogheight"));
				} else {
					myElement.removeAttribute("dialogheight");
				}
				
				// The config editor runs last, on the element that already carries the wizard
				// attributes, and the element it returns is the one handed back.
				if(checkConfig)
					myElement = config.fixReplacement(editor, myElement);
				return myElement;
			}

			public String getFixerID() {

				return FIXER_ID;
			}

			// The fixer is dirty when the local fields changed or, for an existing element, when
			// the config editor reports changes.
			public boolean isDirty() {

				if(dirtyState.isDirty())
					return true;
				if(checkConfig && config != null && 
						(config.isDirty()) )
					return true;
				return false;
			}

		
			// Both states are cleaned here, while markDirty below marks only the local bean.
			public void markClean() {
				 dirtyState.markClean();
				if(config != null && checkConfig)
					config.markClean();
			}

			public String getStateMessage() {

				return null;
			}


			public void markDirty() {

				dirtyState.markDirty();
			}
		};

		editor.addReplacementFixer(fixer);

		return true;
	
	}
	
	/**
	 * Builds an editor from the default factory, bound to the shared map and the target's context,
	 * and adds it to the panel with a "value" listener. It returns the editor, or null when the
	 * factory supplies none.
	 */
	private IAttributeEditor addEditorToUI(JPanel ownerPanel,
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

		return subEditor;
	}
	
	/**
	 * Acts only when an editor exists and the map has no entry for the attribute, so a stored
	 * width or height is never overwritten. The value set is the UI default dialog size, and then
	 * the editor's clear is called.
	 */
	private void setDefaultDialogDimentions(IAttributeEditor editor,
			String attr, Map<String, String> values, int defaultSize)
	{
		if(editor == null || values.containsKey(attr))
			return;
		editor.setValue(Integer.toString(defaultSize));	
		editor.clear();
	}
	
	/**
	 * This is used to enable/disable the tag editor when this object is selected
	 */
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {

		// Applies only to an element being edited whose tag is wizard. With no existing element,
		// it returns false.
		Element existing = editor.getExistingElement();
		if (existing != null) {
			return TAG_WIZARD.equals(existing.getTagName());
		}
		return false;
	}
	
}
