/*
 * Adds a "Label Configuration" panel for label elements, holding a Header checkbox and, for new
 * labels only, a text-alignment editor seeded to "west". A replacement fixer reads the checkbox
 * directly and the alignment from a local value map. It writes "header", and writes a "style" of
 * the form "txt-align:<value>" only when the element has no style yet. General tag attributes are
 * added first when missing, and the fixer id prevents adding the panel twice. Dirtiness is a field
 * of the fixer that only checkbox clicks set.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeEditorFactory;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.w3c.dom.Element;

public class LabelTagEditor implements ITagEditorProvider {
	
	public static final String FIXER_ID = LabelTagEditor.class.getName();
	/**
	 * @see com.tallarix.common.graphnav.ui.editor.IEditorExtender#addAttributesToEditor(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, final ISelectionDropEvent event) {
		
		// Returns false when this provider's fixer is already on the editor, so nothing is added
		// twice.
		if (editor.isFixerRegistered(FIXER_ID)) return false;
		
		if (!editor.isFixerRegistered(GeneralTagEditor.FIXER_ID)) {
			GeneralTagEditor general = new GeneralTagEditor();
			general.addAttributesToEditor(editor, target, event);
		}
		
		JPanel ownerPanel = editor.getComponentForCategory("Tag Attributes", "Label Configuration");
		
		final Map<String, String> values = new HashMap<String, String>();
		final JCheckBox header = new JCheckBox("Header");
		
		Element element = editor.getExistingElement();
		
		if (element != null) {
			// The checkbox is ticked only for exactly "true"; any other value leaves it clear.
			// Existing labels get no alignment editor, so values stays empty.
			header.setSelected("true".equals(element.getAttribute("header"))); //NON-NLS
		}
		else {
			// Seeded so that a new label gets "txt-align:west" unless the user picks another
			// direction.
			values.put("txt-align", "west");
			
			IAttributeEditor attribEdit = null;
			
			attribEdit = AttributeEditorFactory.getDefault().getEditorFor(ownerPanel, new SimpleAttributeDescriptor("txt-align", "Text Alignment", null, "com.tallarix.misc.direction:nesw", null), values, target.getContext()); //NON-NLS
			AbstractOGLMLEditor.addParameter(ownerPanel, attribEdit);
		}
		
		// Passed an empty label because the checkbox text already says "Header".
		AbstractOGLMLEditor.addParameter(ownerPanel, "", header, false, false);
		
		IValidatingReplacementFixer subEditor = new IValidatingReplacementFixer() {
			
			// Starts false and is set only by the checkbox listener below; changes in the
			// alignment editor are not tracked.
			private boolean dirty = false;
			@Override
			public Element fixReplacement(IOGLMLEditor editor, Element myElement)
					throws OGLMLException {
				// An existing style is never overwritten. For existing labels the map has no
				// alignment, so nothing is written here.
				if (!myElement.hasAttribute("style")) { //NON-NLS
					String alignTxt = values.get("txt-align"); //NON-NLS
					
					if (alignTxt != null) {
						// For example, "west" becomes "txt-align:west".
						alignTxt = "txt-align:"+alignTxt; //NON-NLS
						myElement.setAttribute("style", alignTxt);  //NON-NLS
					}
				}
				
				// The header is written only as "true"; unticking removes it rather than writing
				// "false".
				if (header.isSelected()) {
					myElement.setAttribute("header", "true"); //NON-NLS
				}
				else if (myElement.hasAttribute("header")) { //NON-NLS
					myElement.removeAttribute("header"); //NON-NLS
				}
				
				return myElement;
			}
			
			@Override
			public String getFixerID() {
				return FIXER_ID;
			}
			
			@Override
			public boolean isDirty() {
				return dirty;
			}

			@Override
			public void markClean() {
				dirty = false;
			}

			@Override
			public void markDirty() {
				dirty = true;
			}

			@Override
			public String getStateMessage() {
				return null;
			}
		};
		
		header.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click marks the fixer dirty, whether it ticks or clears the box.
				subEditor.markDirty();
			}
		});
		
		editor.addReplacementFixer(subEditor);
		
		return true;
	}

	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#canEdit(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		Element existing = editor.getExistingElement();
		if (existing != null) {
			// New elements, whose existing element is null, are never handled by this provider.
			return "label".equals(existing.getTagName()); //NON-NLS
		}
		
		return false;
	}

}
