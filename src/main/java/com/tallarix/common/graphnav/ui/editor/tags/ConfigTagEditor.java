/*
 * Edits config tags through one of two GeneralTagEditor delegates, which share this class's fixer
 * ID and a single "Key" attribute. The delegate for a config whose key is "w.model" uses ogScript
 * text content, and any other config gets a single-line text body. Each delegate is created on
 * first use and kept for later calls on the same instance.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;

import org.w3c.dom.Element;

/**
 * 
 * Editor for config tags
 *
 */
public class ConfigTagEditor implements ITagEditorProvider {
	public ConfigTagEditor() {}
	
	public static final String FIXER_ID = ConfigTagEditor.class.getName();
	
	/**
	 * Parallel to names: index 0 pairs the attribute "key" with the label "Key".
	 */
	private static final String[] attributes = { "key" };
	private static final String[] names = { "Key" };
	
	private GeneralTagEditor regularEditor;
	private GeneralTagEditor scriptEditor;
	
	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {
		// Skips the work when a fixer with this ID is already on the editor, so repeated calls do
		// not add a second section.
		if (editor.isFixerRegistered(FIXER_ID)) return false;
		if (regularEditor == null)
			regularEditor = new GeneralTagEditor(FIXER_ID, names, attributes, GeneralTagEditor.TextContentType.SingleLine);
		if (scriptEditor == null)
			scriptEditor = new GeneralTagEditor(FIXER_ID, names, attributes, GeneralTagEditor.TextContentType.ogScript);
		
		if (editor.getExistingElement() != null && "w.model".equals(editor.getExistingElement().getAttribute("key")))
			return scriptEditor.addAttributesToEditor(editor, target, event);
		else
			return regularEditor.addAttributesToEditor(editor, target, event);
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		Element targetElement = editor.getExistingElement();
		// Only existing elements edited without a drop event qualify, and the tag name is
		// lower-cased first, so "Config" and "CONFIG" both match.
		if (targetElement != null && event == null) {
			return targetElement.getTagName().toLowerCase().equals("config");
		}
		return false;
	}
}
