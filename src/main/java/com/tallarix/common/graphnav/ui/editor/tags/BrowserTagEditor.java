/*
 * Builds a URL field, a browser-type combo box and a fallback checkbox for a browser element,
 * fills them from the existing element, and registers a fixer that writes all three back as
 * attributes. The Swing components and the fixer are instance fields shared by the private
 * helpers, so addAttributesToEditor calls them in a fixed order. Components come first, then their
 * initial values, the layout, the fixer, and finally the listeners, which call the fixer's
 * markDirty. The fixer keeps its own dirty flag and reports a URL that fails to resolve through
 * its state message.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.util.ContextUtils;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Element;

/**
 * Editor for the browser tag.
 */
public class BrowserTagEditor implements ITagEditorProvider {

	public static final String FIXER_ID = BrowserTagEditor.class.getName();
	/**
	 * The combo box entries are upper case and the fixer stores the lower-case form; for example,
	 * "CHROMIUM" becomes type="chromium".
	 */
	private static final String[] AVAILABLE_BROWSER_TYPES = {"DEFAULT", "CHROMIUM", "SYSTEM", "JAVAFX"};
	
	private static final String TAG_NAME = "browser";
	private static final String URL_ATTRIBUTE = "url";
	private static final String BROWSER_TYPE_ATTRIBUTE = "type";
	private static final String BROWSER_FALLBACK_ATTRIBUTE = "fallback";
	
	private JPanel editorPanel;
	private JTextField urlField;
	private JComboBox<String> browserTypeComboBox;
	private JCheckBox fallbackCheckBox;
	private IValidatingReplacementFixer subEditor;
	
	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor, final ISelectionAcceptor target, ISelectionDropEvent event) {
		// One fixer per editor; a second call adds no controls and returns false.
		if(editor.isFixerRegistered(FIXER_ID)) {
			return false;
		}
		
		initInputComponents(editor);
		setInputComponentSelections(editor.getExistingElement());
		addParameters();
		// The fixer must exist before addEditListeners runs, because its listeners call
		// subEditor.markDirty.
		initSubEditor(target);
		addEditListeners();
		
		editor.addReplacementFixer(subEditor);
		return true;
	}
	
	private void initInputComponents(IOGLMLEditor editor) {
		if(editor == null) {
			return;
		}
		
		// Each successful call creates the three components fresh, replacing the previous field
		// values.
		editorPanel = editor.getComponentForCategory("Tag Attributes", "Browser Properties");
		
		urlField = new JTextField();
		urlField.setPreferredSize(new Dimension(300, urlField.getPreferredSize().height));
		
		browserTypeComboBox = new JComboBox<String>(AVAILABLE_BROWSER_TYPES);
		browserTypeComboBox.setPreferredSize(new Dimension(300, browserTypeComboBox.getPreferredSize().height));
		
		fallbackCheckBox = new JCheckBox("Enable Browser Fallback");
		fallbackCheckBox.setPreferredSize(new Dimension(300, fallbackCheckBox.getPreferredSize().height));
		// Fallback starts checked, which is what a new element keeps.
		fallbackCheckBox.setSelected(true);
	}
	
	private void setInputComponentSelections(Element element) {
		if(element == null) {
			return;
		}
		
		urlField.setText(element.getAttribute(URL_ATTRIBUTE));
		// A missing or unknown type matches no entry, and a non-editable JComboBox ignores such an
		// item, so the first entry, DEFAULT, stays selected.
		browserTypeComboBox.setSelectedItem(element.getAttribute(BROWSER_TYPE_ATTRIBUTE).toUpperCase());
		// Only an explicit "false", in any letter case, clears the box; a missing or other value
		// leaves fallback enabled.
		fallbackCheckBox.setSelected(!"false".equalsIgnoreCase(element.getAttribute(BROWSER_FALLBACK_ATTRIBUTE)));
	}
	
	private void initSubEditor(final ISelectionAcceptor target) {
		if(target == null) {
			return;
		}
		
		subEditor = new IValidatingReplacementFixer() {
			
			private boolean dirty = false;
			
			@Override
			public Element fixReplacement(IOGLMLEditor editor, Element myElement) throws OGLMLException {
				setURLAttribute(urlField.getText(), myElement);
				setBrowserTypeAttribute(browserTypeComboBox.getSelectedItem(), myElement);
				setFallbackAttribute(fallbackCheckBox.isSelected(), myElement);
				return myElement;
			}
			
			private void setURLAttribute(String url, Element myElement) {
				myElement.setAttribute(URL_ATTRIBUTE, url);
			}
			
			private void setBrowserTypeAttribute(Object selectedBrowserItem, Element myElement) {
				// A null selection removes the type attribute instead of writing one.
				if(selectedBrowserItem != null) {
					String selectedBrowser = selectedBrowserItem.toString().toLowerCase();
					
					if(selectedBrowser != null) {
						myElement.setAttribute(BROWSER_TYPE_ATTRIBUTE, selectedBrowser);
					}
				} else {
					myElement.removeAttribute(BROWSER_TYPE_ATTRIBUTE);
				}
			}
			
			private void setFallbackAttribute(boolean fallbackEnabled, Element myElement) {
				if(!fallbackEnabled) {
					myElement.setAttribute(BROWSER_FALLBACK_ATTRIBUTE, "false");
				} else {
					myElement.setAttribute(BROWSER_FALLBACK_ATTRIBUTE, "true");
				}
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
				try {
					// Resolves the field's text against the target's context; the message of a
					// MalformedURLException becomes the state message, and null is returned when
					// resolution throws nothing.
					ContextUtils.getFromPath(target.getContext(), urlField.getText());
				} catch (MalformedURLException e) {
					return e.getMessage();
				}
				return null;
			}
			
		};
	}
	
	private void addEditListeners() {
		if(urlField != null) {
			urlField.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					subEditor.markDirty();
				}
				
				public void removeUpdate(DocumentEvent e) {
					subEditor.markDirty();
				}
				
				public void changedUpdate(DocumentEvent e) {
					subEditor.markDirty();
				}
			});
		}

		if(browserTypeComboBox != null) {
			browserTypeComboBox.addItemListener(new ItemListener() {
				
				// The index is captured when the listener is created, after
				// setInputComponentSelections. Selection events mark dirty only when the index
				// differs from that starting one, and returning to it later does not clear the
				// flag.
				int initialSelection;
				
				{
					initialSelection = browserTypeComboBox.getSelectedIndex();
				}
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					if(initialSelection != browserTypeComboBox.getSelectedIndex()) {
						subEditor.markDirty();
					}
				}
			});
			
			browserTypeComboBox.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					// Closes the drop-down when the combo box loses focus.
					browserTypeComboBox.hidePopup();
				}
				
				@Override
				public void focusGained(FocusEvent e) {
				}
				
			});
		}
		
		if(fallbackCheckBox != null) {
			// Every click toggles the box, so every action marks dirty, even one that restores the
			// original state.
			fallbackCheckBox.addActionListener((e) -> {
				subEditor.markDirty();
			});
		}
	}

	private void addParameters() {
		AbstractOGLMLEditor.addParameter(editorPanel, "URL", urlField, true, false);
		AbstractOGLMLEditor.addParameter(editorPanel, "Type", browserTypeComboBox, true, false);
		AbstractOGLMLEditor.addParameter(editorPanel, "", fallbackCheckBox, true, false);
	}
	
	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		Element existing = editor.getExistingElement();
		// Only an existing element with the exact tag "browser" is editable; a new element is not
		// offered this editor.
		if(existing != null && TAG_NAME.equals(existing.getTagName())) {
			return true;
		}
		return false;
	}
	
}
