package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.PanelEditorSyntaxTextArea;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.AbstractValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.StandardEditorFactory;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IListProvider;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.w3c.dom.Element;

/**
 * 'Template' editor that can be configured to more or less suit any requirements.
 *
 */
public class GeneralTagEditor implements ITagEditorProvider {
	public enum TextContentType {
		None,
		SingleLine,
		MultiLine,
		ogScript,
		XML,
		Number
	}

	public static final String FIXER_ID = GeneralTagEditor.class.getName();
	public static final String[] GENERIC_NAMES = { "Name", "ID"};
	public static final String[] GENERIC_ATTRIBUTES = { "name", "id"};


	private String tagName;
	private String fixerID;
	private String[] genericNames;
	private String[] genericAttributes;
	private String[] helpText;
	private String title;
	private TextContentType textContent;
	private String[] genericAttributeClasses;
	private Map<String,IListProvider> listProviders;
	private RTextScrollPane textScroll;
	private RSyntaxTextArea jtp;
	private OGScriptTagEditor ogScriptEdit = null;

	/**
	 * Uses the default name and id fields, any tag, and no text content editing.
	 */
	public GeneralTagEditor() {
		super();
		this.fixerID = FIXER_ID;
		this.genericNames = GENERIC_NAMES;
		this.genericAttributes = GENERIC_ATTRIBUTES;
	}

	public GeneralTagEditor(String[] genericNames, String[] genericAttributes) {
		this(null, genericNames, genericAttributes);
	}

	public GeneralTagEditor(String fixerID, String[] genericNames, String[] genericAttributes) {
		this(fixerID, genericNames, genericAttributes, TextContentType.None);
	}

	/**
	 * Constructs a new general editor for the attributes defined by the array.
	 *
	 * @param fixerID the unique ID for the fixer, or null if fixer is not required.
	 * @param genericNames an array of nice names that the user will see
	 * @param genericAttributes an array of the corresponding attribute names.
	 * @param text an optional way to edit text content for the tag
	 */
	public GeneralTagEditor(String fixerID, String[] genericNames, String[] genericAttributes, TextContentType text) {
		this(null, fixerID, genericNames, genericAttributes, null, text);
	}

	/**
	 * Constructs a new general editor for the atributes defined by the array. The attributes are marked as string or boolean.
	 *
	 * @param fixerID the unique ID for the fixer, or null if fixer is not required.
	 * @param genericNames an array of nice names that the user will see
	 * @param genericAttributes an array of the corresponding attribute names.
	 * @param genericAttributeClasses the attribute classes corresponding to the attributes, or null for string
	 * @param text an optional way to edit text content for the tag
	 */
	public GeneralTagEditor(String fixerID, String[] genericNames, String[] genericAttributes, String[] genericAttributeClasses, TextContentType text) {
		this(null, fixerID, genericNames, genericAttributes, genericAttributeClasses, text);
	}

	/**
	 * Constructs a new general editor for the attributes defined by the array.
	 *
	 * @param tagName the name of the tag that this editor works for, or null if a general tag editor is intended.
	 * @param fixerID the unique ID for the fixer, or null if fixer is not required.
	 * @param genericNames an array of nice names that the user will see
	 * @param genericAttributes an array of the corresponding attribute names.
	 * @param text an optional way to edit text content for the tag
	 */
	public GeneralTagEditor(String tagName, String fixerID, String[] genericNames, String[] genericAttributes, TextContentType text) {
		this(tagName, fixerID, genericNames, genericAttributes, null, text);
	}

	/**
	 * Constructs a new general editor for the atributes defined by the array. The attributes are marked as string or boolean.
	 *
	 * @param tagName the name of the tag that this editor works for, or null if any tag
	 * @param fixerID the unique ID for the fixer, or null if fixer is not required.
	 * @param genericNames an array of nice names that the user will see
	 * @param genericAttributes an array of the corresponding attribute names.
	 * @param genericAttributeClasses the attribute classes corresponding to the attributes, or null for string
	 * @param text an optional way to edit text content for the tag
	 */
	public GeneralTagEditor(String tagName, String fixerID, String[] genericNames, String[] genericAttributes, String[] genericAttributeClasses, TextContentType text) {
		this(null, tagName, fixerID, genericNames, genericAttributes, genericAttributeClasses, null, text);
	}

	/**
	 * Constructs a new general editor for the attributes defined by the array. The attributes are marked as string or boolean.
	 *
	 * @param title the title shown above the attributes, or null for none
	 * @param tagName the name of the tag that this editor works for, or null if any tag
	 * @param fixerID the unique ID for the fixer, or null if fixer is not required.
	 * @param genericNames an array of nice names that the user will see
	 * @param genericAttributes an array of the corresponding attribute names.
	 * @param genericAttributeClasses the attribute classes corresponding to the attributes, or null for string
	 * @param helpText if not null, additional help text to display for each attribute.
	 * @param text an optional way to edit text content for the tag
	 */
	public GeneralTagEditor(String title, String tagName, String fixerID, String[] genericNames, String[] genericAttributes, String[] genericAttributeClasses, String[] helpText, TextContentType text) {
		super();
		this.title = title;
		this.tagName = tagName;
		this.fixerID = fixerID;
		this.genericNames = genericNames;
		this.genericAttributes = genericAttributes;
		this.genericAttributeClasses = genericAttributeClasses;
		this.helpText = helpText;
		this.textContent = text;
	}

	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, final ISelectionDropEvent event) {
		// With a null fixerID the duplicate check is skipped, so the fields are added every time
		// this is called.
		if (fixerID != null && editor.isFixerRegistered(fixerID)) {
			return false;
		}

		// This local variable shadows the tagName field and is only used for the panel heading,
		// for example "label" becomes "Label Attributes".
		String tagName = "Tag";
		if (editor.getExistingElement() != null) {
			String elemName = editor.getExistingElement().getTagName();
			tagName = Character.toUpperCase(elemName.charAt(0)) + elemName.substring(1);
		}

		final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();

		PropertyChangeListener valueChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				dirtyState.markDirty();
			}
		};

		JPanel ownerPanel = editor.getComponentForCategory("Tag Attributes", tagName + " Attributes");

		// Identity comparison, not content comparison: the "General Attributes" heading appears
		// only when the shared default array itself is in use, so a copy with equal contents gets
		// no heading.
		if (genericAttributes == GENERIC_ATTRIBUTES) {
			AbstractOGLMLEditor.addText(ownerPanel, "General Attributes", true);
		}

		if (title != null) {
			AbstractOGLMLEditor.addText(ownerPanel, title, true);
		}

		final Map<String, String> valueMap = new HashMap<String, String>();
		final Collection<String> attributeNameList = new LinkedList<String>();
		StandardEditorFactory editorFactory = new StandardEditorFactory();

		if (genericAttributes != null) {
			for (int i = 0; i < genericAttributes.length; i++) {
				String possibleHelp = null;

				// helpText may be shorter than the attribute list; attributes without an entry get
				// no help.
				if (helpText != null && i < helpText.length) {
					possibleHelp = helpText[i];
				}

				IAttributeDescriptor desc = null;
				IAttributeEditor attribEdit;

				// When genericAttributeClasses is given, it and genericNames must be at least as
				// long as genericAttributes.
				String attributeClass = genericAttributeClasses == null ? IAttributeDescriptor.CLASS_STRING : genericAttributeClasses[i];
				// A list editor is used only when the class is the options class and a provider
				// was registered for this attribute; otherwise a plain descriptor is used.
				if (listProviders != null && "com.tallarix.misc.options".equals(attributeClass) && listProviders.containsKey(genericAttributes[i])) {
					desc = new ListAttributeDescriptor(genericAttributes[i], genericNames[i], possibleHelp, attributeClass, listProviders.get(genericAttributes[i]), false, false, null);
				} else {
					desc = new SimpleAttributeDescriptor(genericAttributes[i], genericNames[i], possibleHelp, attributeClass, null);
				}

				attributeNameList.add(desc.getAttributeID());
				if (editor.getExistingElement() != null && editor.getExistingElement().hasAttribute(desc.getAttributeID())) {
					valueMap.put(desc.getAttributeID(), editor.getExistingElement().getAttribute(desc.getAttributeID()));
				}
				attribEdit = editorFactory.getEditorFor(ownerPanel, desc, valueMap, target.getContext());
				attribEdit.addPropertyChangeListener("value", valueChangeListener);
				ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);
			}
		}

		if (textContent != null && textContent != TextContentType.None) {
			String currentContent = null;

			if (editor.getExistingElement() != null) {
				currentContent = XMLUtils.getSimpleTextContent(editor.getExistingElement());
				// Empty text content is treated the same as no content, so the field starts unset.
				if (currentContent != null && currentContent.isEmpty()) {
					currentContent = null;
				}
			}

			if (textContent == TextContentType.Number) {
				// The underscore prefix keeps this value out of the attribute loop in
				// fixReplacement.
				IAttributeDescriptor desc = new SimpleAttributeDescriptor("_text", "Value", null, IAttributeDescriptor.CLASS_INT, null);
				IAttributeEditor attribEdit;

				attributeNameList.add(desc.getAttributeID());
				if (currentContent != null) {
					valueMap.put(desc.getAttributeID(), currentContent);
				}
				attribEdit = editorFactory.getEditorFor(ownerPanel, desc, valueMap, target.getContext());
				attribEdit.addPropertyChangeListener("value", valueChangeListener);
				ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);
			} else if (textContent == TextContentType.SingleLine) {
				IAttributeDescriptor desc = new SimpleAttributeDescriptor("_text", "Value", null, IAttributeDescriptor.CLASS_STRING, null);
				IAttributeEditor attribEdit;

				attributeNameList.add(desc.getAttributeID());
				if (currentContent != null) {
					valueMap.put(desc.getAttributeID(), currentContent);
				}
				attribEdit = editorFactory.getEditorFor(ownerPanel, desc, valueMap, target.getContext());
				attribEdit.addPropertyChangeListener("value", valueChangeListener);
				ExistingElementOGLMLEditor.addParameter(ownerPanel, attribEdit);
			} else if (textContent == TextContentType.ogScript || textContent == TextContentType.MultiLine) {
				// Created once and reused on later calls; it adds its own fields to the editor.
				if (ogScriptEdit == null) {
					ogScriptEdit = new OGScriptTagEditor(true);
				}

				ogScriptEdit.addAttributesToEditor(editor, target, event);
			} else if (textContent == TextContentType.XML) {
				// The text area and its scroll pane are built once and reused; only the text is
				// reset on each call.
				if (jtp == null) {
					jtp = new PanelEditorSyntaxTextArea(target.getContext());
					jtp.setCodeFoldingEnabled(true);
					jtp.setAntiAliasingEnabled(true);
					jtp.setLineWrap(false);
					jtp.setCloseMarkupTags(true);

					textScroll = new RTextScrollPane(jtp);
					jtp.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
				}

				jtp.setText(currentContent);
				ownerPanel.putClientProperty("SelfScroll", true);
				ExistingElementOGLMLEditor.addParameter(ownerPanel, "Content", textScroll, true, true);
			}
		}

		editor.addReplacementFixer(new AbstractValidatingReplacementFixer(dirtyState) {
			@Override
			public Element fixReplacement(IOGLMLEditor editor, Element replacement)	throws OGLMLException {
				return GeneralTagEditor.this.fixReplacement(editor, replacement, attributeNameList, valueMap);
			}

			@Override
			public String getFixerID() {
				return fixerID;
			}
		});

		// Closes off the titled section opened above.
		if (title != null) {
			ExistingElementOGLMLEditor.addSeparator(ownerPanel);
		}

		return true;
	}

	protected Element fixReplacement(IOGLMLEditor editor, Element replacement,
			Collection<String> attributeNameList, Map<String, String> valueMap) throws OGLMLException {
		// Entries starting with "_" are pseudo-attributes such as "_text" that hold element text;
		// they are never written as XML attributes.
		for (String entry:attributeNameList) {
			if (entry.startsWith("_")) {
				continue;
			}

			String value = valueMap.get(entry);

			// processAttribute may return null, and a null value removes the attribute instead of
			// setting it.
			if (value != null) {
				value = processAttribute(entry, value);
			}

			if (value != null) {
				replacement.setAttribute(entry, value);
			} else {
				replacement.removeAttribute(entry);
			}
		}

		if (textContent != null && (textContent == TextContentType.SingleLine || textContent == TextContentType.Number)) {
			String value = valueMap.get("_text");
			// Under DOM rules, setting null text content removes all child nodes, so clearing the
			// field empties the element.
			replacement.setTextContent(value);
		} else if (textContent != null && textContent == TextContentType.XML) {
			// jtp is null if the XML editor was never built, and the text is then left alone.
			if (jtp != null) {
				replacement.setTextContent(jtp.getText());
			}
		}
		return replacement;
	}

	/**
	 * The map is created on first use, and a later call for the same attribute replaces its
	 * provider.
	 */
	public void addListProvider(String attributeID, IListProvider l) {
		if (listProviders == null) {
			listProviders = new HashMap<String,IListProvider>();
		}
		listProviders.put(attributeID, l);
	}

	/**
	 * Hook method to do some additional fixing on attributes
	 *
	 * @param key the attribute key
	 * @param value the value
	 * @return the (possibly fixed up) value.
	 */
	protected String processAttribute(String key, String value) {
		// Only the "name" attribute is converted to HTML.
		if (!"name".equals(key)) {
			return value;
		}

		return stringValueToHtml(value, null);
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		Element targetElement = editor.getExistingElement();

		if (tagName != null) {
			// A fixed tagName restricts editing to elements with exactly that name, compared
			// case-sensitively.
			if (targetElement != null && targetElement.getTagName().equals(tagName)) {
				return true;
			}
			return false;
		}

		// allow dropping onto a tab but don't allow dropping into a panel
		if (targetElement != null && event == null) {
			return true;
		}
		// A drop onto a tabbed pane is accepted even with no existing element.
		if (target.getComponent() instanceof JTabbedPane) {
			return true;
		}
		return false;
	}

	public static String stringValueToHtml(String value, String alignment) {
		// Values that already contain '<' are treated as markup and returned unchanged, as is
		// null.
		if (value != null && value.indexOf('<') < 0) {
			if (alignment == null) alignment="center";

			// The escaped two-character sequence backslash-n is checked before a real newline, and
			// only the first kind found is converted. Because the test is > 0, a break at index 0
			// alone does not trigger HTML wrapping. For example, "A\\nB" gives
			// "<html><center>A<br/>B</center></html>".
			if (value.indexOf("\\n") > 0) {
				return "<html><" + alignment + ">" + value.replace("\\n", "<br/>") + "</" + alignment + "></html>";
			} else if (value.indexOf("\n") > 0) {
				return "<html><" + alignment + ">" + value.replace("\n", "<br/>") + "</" + alignment + "></html>";
			}
		}
		return value;
	}
}
