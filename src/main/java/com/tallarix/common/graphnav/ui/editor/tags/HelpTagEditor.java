/*
 * Builds the help element's "Help Configuration" panel and registers a replacement fixer that
 * writes the edited title, message and popup size back onto the element. addAttributesToEditor
 * first adds the general tag attributes if they are missing. It then fills a shared value map from
 * the existing element and creates one attribute editor per descriptor through addEditorToUI, with
 * every editor's "value" change marking a shared dirty-state bean. The anonymous fixer reads only
 * that map when the replacement is built, so edits reach the element only through what the
 * attribute editors store in it. canEdit limits all of this to existing elements tagged "help".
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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Editor for the title, message and popup size of the help tag
 */
@SuppressWarnings("nls")
public class HelpTagEditor implements ITagEditorProvider {

	/**
	 * Keyed by class name; addAttributesToEditor checks for it so that a second call on the same
	 * editor adds nothing.
	 */
	public static final String FIXER_ID = HelpTagEditor.class.getName();
	
	private final static String ATTR_MESSAGE = "message";
	private final static String ATTR_TITLE = "title";
	private final static String ATTR_POPUPWIDTH = "popupwidth";
	private final static String ATTR_POPUPHEIGHT = "popupheight";
	
	/**
	 * Passed to GeneralTagEditor.stringValueToHtml for both the title and the message.
	 */
	private final static String DEFAULT_TEXT_ALIGNMENT = "left";
	/**
	 * @see com.tallarix.common.graphnav.ui.editor.IEditorExtender#addAttributesToEditor(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {
		// Returns false when this provider's fixer is already on the editor, so the panel and the
		// fixer are added at most once per editor.
		if (editor.isFixerRegistered(FIXER_ID)) return false;
		
		// The general tag attributes come first unless another provider already registered them;
		// the general editor's return value is ignored.
		if (!editor.isFixerRegistered(GeneralTagEditor.FIXER_ID)) {
			GeneralTagEditor general = new GeneralTagEditor();
			general.addAttributesToEditor(editor, target, event);
		}
		
		final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
		JPanel ownerPanel = editor.getComponentForCategory("Tag Attributes", "Help Configuration");
		// Shared by the attribute editors, which receive it through addEditorToUI, and by the
		// fixer, keyed by attribute name.
		final Map<String, String> valueMap = new HashMap<String, String>();
		
		final Collection<String> attributeNameList = new LinkedList<String>();
		attributeNameList.add(ATTR_TITLE);
		attributeNameList.add(ATTR_MESSAGE);
		attributeNameList.add(ATTR_POPUPHEIGHT);
		attributeNameList.add(ATTR_POPUPWIDTH);
		
		
		IAttributeDescriptor popupWidth = new SimpleAttributeDescriptor(ATTR_POPUPWIDTH, "Popup Width", null, IAttributeDescriptor.CLASS_INT+":1:16000", null);
		IAttributeDescriptor popupHeight = new SimpleAttributeDescriptor(ATTR_POPUPHEIGHT, "Popup Height", null, IAttributeDescriptor.CLASS_INT+":1:16000", null);
		
		//Wrap the title attribute as a string...
		IAttributeDescriptor title =
			new SimpleAttributeDescriptor(ATTR_TITLE, "Title", null, IAttributeDescriptor.CLASS_STRING, null);
		
		//Wrap the message attribute as a multi-line string
		final IAttributeDescriptor message =
			new SimpleAttributeDescriptor(ATTR_MESSAGE, "Message", null, "com.tallarix.misc.multiline", null);
		
		// With no existing element the map starts empty, and the fixer then removes all four
		// values unless the editors fill them in.
		if (editor.getExistingElement() != null) {
			if (editor.getExistingElement().hasAttribute(ATTR_TITLE)) {
				// The title and both popup sizes pass through the registry's fixID with the
				// target's context before they are shown; the message does not.
				valueMap.put(ATTR_TITLE, StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute(ATTR_TITLE), target.getContext()));
			}
			
			if (editor.getExistingElement().hasAttribute(ATTR_POPUPWIDTH)) {
				valueMap.put(ATTR_POPUPWIDTH, StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute(ATTR_POPUPWIDTH), target.getContext()));
			}
			
			if (editor.getExistingElement().hasAttribute(ATTR_POPUPHEIGHT)) {
				valueMap.put(ATTR_POPUPHEIGHT, StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute(ATTR_POPUPHEIGHT), target.getContext()));
			}
			
			String messageString = getMessageContent(editor);
			// Always stored, even when it is ""; the fixer treats a blank message as absent.
			valueMap.put(ATTR_MESSAGE, messageString);
		}
		
		PropertyChangeListener valueChangeListener =
			new PropertyChangeListener() {
			
				public void propertyChange(PropertyChangeEvent evt) {
					// A "value" change from any of the four sub-editors marks the whole tag dirty.
					dirtyState.markDirty();
				}
			};
		
		
		// Editors are added for width, height, title and message in turn; a field whose factory
		// editor comes back null gets no row.
		addEditorToUI(ownerPanel, popupWidth, valueMap, target, valueChangeListener);
		addEditorToUI(ownerPanel, popupHeight, valueMap, target, valueChangeListener);
		addEditorToUI(ownerPanel, title, valueMap, target, valueChangeListener);
		addEditorToUI(ownerPanel, message, valueMap, target, valueChangeListener);
		IValidatingReplacementFixer fixer = new IValidatingReplacementFixer() {

			@Override
			public Element fixReplacement(IOGLMLEditor editor, Element replacement)
					throws OGLMLException {
				//Set the title as an attribute of the replacement element
				if (valueMap.containsKey(ATTR_TITLE) && valueMap.get(ATTR_TITLE).length() != 0) {
					// An empty or missing title removes the attribute rather than writing an empty
					// value; a non-empty one is HTML-converted with left alignment.
					String value = GeneralTagEditor.stringValueToHtml(valueMap.get(ATTR_TITLE), DEFAULT_TEXT_ALIGNMENT);
					replacement.setAttribute(ATTR_TITLE, value);
				}
				else {
					replacement.removeAttribute(ATTR_TITLE);
				}
				
				// Popup sizes are written unchanged, with no HTML conversion.
				if (valueMap.containsKey(ATTR_POPUPWIDTH) && valueMap.get(ATTR_POPUPWIDTH).length() != 0) {
					replacement.setAttribute(ATTR_POPUPWIDTH, valueMap.get(ATTR_POPUPWIDTH));
				}
				else {
					replacement.removeAttribute(ATTR_POPUPWIDTH);
				}
				
				if (valueMap.containsKey(ATTR_POPUPHEIGHT) && valueMap.get(ATTR_POPUPHEIGHT).length() != 0) {
					replacement.setAttribute(ATTR_POPUPHEIGHT, valueMap.get(ATTR_POPUPHEIGHT));
				}
				else {
					replacement.removeAttribute(ATTR_POPUPHEIGHT);
				}
				
				//Only keep a message that is not blank; multi-line messages
				//go into the text content of the node, single-line ones
				//into the message attribute...
				if (valueMap.containsKey(ATTR_MESSAGE) && valueMap.get(ATTR_MESSAGE).trim().length() != 0) {
					// The test for a line break runs on the HTML-converted text, not on the raw
					// input.
					String msgValue = GeneralTagEditor.stringValueToHtml(valueMap.get(ATTR_MESSAGE), DEFAULT_TEXT_ALIGNMENT);
					if (msgValue.indexOf("\n") >= 0 ) {
						replacement.removeAttribute(ATTR_MESSAGE);
						// The attribute is removed so that the text content alone holds a
						// multi-line message.
						replacement.setTextContent(msgValue);
					}
					else {
						replacement.setAttribute(ATTR_MESSAGE, msgValue);
						// Clearing the children matters because getMessageContent prefers child
						// text over the attribute, so stale text would override this value on the
						// next load.
						replacement.setTextContent(null);
					}
				}
				else {
					// A whitespace-only message such as "  \n " counts as empty, so both the
					// attribute and the text content are cleared.
					replacement.removeAttribute(ATTR_MESSAGE);
					replacement.setTextContent(null);
				}
				return replacement;
			}

			public String getFixerID() {
				return FIXER_ID;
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
				return null;
			}
			
		};
		
		editor.addReplacementFixer(fixer);
		
		
		return true;
	}

	private void addEditorToUI(JPanel ownerPanel, 
			IAttributeDescriptor attributeName, 
			Map<String, String> values, 
			ISelectionAcceptor target,
			PropertyChangeListener valueChangeListener) {
		
		IAttributeEditor subEditor = null;
		
		// The editor is built over the shared values map and the target's context; when it is null
		// the attribute gets neither a row nor a listener.
		subEditor = AttributeEditorFactory.getDefault().getEditorFor(ownerPanel, attributeName, values, target.getContext());
		if (subEditor != null) { 
			AbstractOGLMLEditor.addParameter(ownerPanel, subEditor);
			subEditor.addPropertyChangeListener("value", valueChangeListener);
		}
	}
	
	
	/**
	 * Get the all of the contents of the current element including all legal types
	 */
	@SuppressWarnings("unchecked")
	private String getMessageContent(IOGLMLEditor editor) {
		// Starts from the message attribute. If there are text or CDATA children, their joined
		// values replace it. With no message attribute and no such children the result is "",
		// since DOM getAttribute returns "" for a missing attribute.
		Element element = editor.getExistingElement();
		String currentMessage = "";
		StringBuilder childText = null;
		
		if (element != null ) {
			NodeList children = element.getChildNodes();
			if (element.getAttribute(ATTR_MESSAGE) != null) {
				currentMessage = element.getAttribute(ATTR_MESSAGE);	
			}
			for (int i = 0 ; i < children.getLength() ; i++) {
				Node child = children.item(i);
				if (child.getNodeName() != null) {
					// Only text and CDATA children count. For children "Hello " (text), a <b>
					// element and "world" (CDATA), the result is "Hello world", because the
					// element's own text is not read.
					switch (child.getNodeName()) {
						case "#cdata-section" :
						case "#text" :
							// The builder is created lazily, so null means "no text children".
							// Whitespace-only text children still count and replace the attribute
							// value.
							if (childText == null) childText = new StringBuilder();
							childText.append(child.getNodeValue());
							break;
					}
				}
			}
			if (childText != null) currentMessage = childText.toString();
			return currentMessage;
		}
		else {
			return currentMessage;
		}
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
			return "help".equals(existing.getTagName());
		}
		
		return false;
	}

}
