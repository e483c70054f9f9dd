/*
 * Adds a button-type combo box and a flat-look checkbox for a button element, and registers a
 * fixer that writes them to buttontype and flat. For an existing element, the controls start from
 * its attributes. For a new one, the general tag editor's attributes are added first if its fixer
 * is not yet registered. Listeners on both controls set the fixer's own dirty flag.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.oglml.OGLMLException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Custom editor for the button tag.
 */
public class ButtonTagEditor implements ITagEditorProvider {

	public static final String FIXER_ID = ButtonTagEditor.class.getName();
	
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		if(editor.isFixerRegistered(FIXER_ID)) {
			return false;
		}
		
		JPanel ownerPanel = editor.getComponentForCategory("Tag Attributes", "Button Configuration");
		
		final JComboBox toggle = new JComboBox(new String[] { "Push", "Toggle", "Checkbox", "Radio" });
		final JCheckBox flat = new JCheckBox("Flat Look");
		
		Element element = editor.getExistingElement();
		if(element != null) {
			flat.setSelected("true".equals(element.getAttribute("flat")));
			
			// select the correct button type
			if(element.hasAttribute("buttontype")) {
				for(int i = 0; i < toggle.getItemCount(); ++i) {
					// Compares the lower-cased item text exactly against buttontype; for example,
					// buttontype="radio" selects index 3, while "Radio" matches nothing and Push
					// stays selected.
					if(toggle.getItemAt(i).toString().toLowerCase().equals(element.getAttribute("buttontype"))) {
						toggle.setSelectedIndex(i);
						break;
					}
				}
			}
		}
		else if(!editor.isFixerRegistered(GeneralTagEditor.FIXER_ID)) {
			GeneralTagEditor general = new GeneralTagEditor();
			general.addAttributesToEditor(editor, target, event);
		}
		
		AbstractOGLMLEditor.addParameter(ownerPanel, "Type", toggle, true, false);
		AbstractOGLMLEditor.addParameter(ownerPanel, "", flat, false, false);
		
		final IValidatingReplacementFixer subEditor = new IValidatingReplacementFixer() { 
			private boolean dirty;
			
			public Element fixReplacement(IOGLMLEditor editor, Element myElement) throws OGLMLException {
				// buttontype is always written; for example, selecting Checkbox writes "checkbox".
				// flat is written only when checked and removed otherwise.
				myElement.setAttribute("buttontype", toggle.getSelectedItem().toString().toLowerCase());
				
				if(flat.isSelected()) {
					myElement.setAttribute("flat", "true");
				}
				else if(myElement.hasAttribute("flat")) {
					myElement.removeAttribute("flat");
				}
				
				return myElement;
			}
			
			public String getFixerID() {
				return FIXER_ID;
			}

			public boolean isDirty() {
				return dirty;
			}

			public void markDirty() {
				dirty = true;
			}

			public void markClean() {
				dirty = false;
			}

			public String getStateMessage() {
				return null;
			}
		};
		
		toggle.addItemListener(new ItemListener() {
			int item;
			
			{
				// The starting index is taken after the existing buttontype was applied; only a
				// selection with a different index marks dirty.
				item = toggle.getSelectedIndex();
			}

			public void itemStateChanged(ItemEvent e) {
				if(item != toggle.getSelectedIndex()) {
					subEditor.markDirty();
				}
			}
		});
		
		flat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				subEditor.markDirty();
			}
		});
		
		editor.addReplacementFixer(subEditor);
		
		return true;
	}

	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		Element existing = editor.getExistingElement();
		if(existing != null) {
			// Only an existing button element qualifies; with no existing element this returns
			// false.
			return "button".equals(existing.getTagName());
		}
		
		return false;
	}
}
