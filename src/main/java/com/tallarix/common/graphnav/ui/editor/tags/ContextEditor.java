/*
 * Builds a "Data Source/Device Control" section that has one check box for each context type in
 * ContextFactoryRegistry, plus a replacement fixer that copies the chosen context attributes onto
 * the replacement element. The check boxes act as exclusive choices. Selecting one clears the
 * others and records its type in attributeMap, which the fixer reads when the edit is applied.
 * Types already active in the parent context get a partial icon and an " (inherited)" label.
 * Editable factories also get a Configure button, which edits a deep clone of the target element.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.IEditableContextFactory;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IContextFactory;
import com.tallarix.common.oglml.utils.NodeDataTracker;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * 
 * Editor for the context child attribute
 *
 */
public class ContextEditor implements ITagEditorProvider {
	public ContextEditor() {
	}

	/**
	 * Loaded on first need from the class's resources and then shared by every instance.
	 */
	private static Icon settingsIcon = null;
	
	public static final String FIXER_ID = ContextEditor.class.getName();
	
	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor,
			final ISelectionAcceptor target, ISelectionDropEvent event) {
		// The fixer registered at the end uses FIXER_ID, so this stops a second call from building
		// the section again.
		if (editor.isFixerRegistered(FIXER_ID)) return false;
		boolean isContextTag = (editor.getExistingElement() != null
				&& "context".equals(editor.getExistingElement().getTagName())); 
		// A plain element with no component being edited and no drop event gets no context
		// section; context tags are always handled.
		if (editor.getComponentBeingEdited() == null && event == null
				&& !isContextTag) return false;
		Element targetElement = editor.getExistingElement();
		if (targetElement == null) return false;
		// The acceptor stored as "dropHelper" user data supplies the parent context; it may be
		// null only for a context tag, and it is dereferenced below only when the element is not a
		// context tag.
		ISelectionAcceptor acceptor = (ISelectionAcceptor)NodeDataTracker.getNodeDataTracker(targetElement).getUserData(targetElement, "dropHelper");
		if (acceptor == null && !isContextTag) return false;
		
		String tagName = "Tag";
		if (editor.getExistingElement() != null) {
			String elemName = editor.getExistingElement().getTagName();
			// Capitalises the first letter of the tag name, so "context" gives the category
			// "Context Attributes".
			tagName = new StringBuilder(String.valueOf(Character.toUpperCase(elemName.charAt(0)))).append(elemName.substring(1)).toString();
		}
		final JPanel panel;
		panel = editor.getComponentForCategory("Tag Attributes", new StringBuilder(tagName).append(" Attributes").toString());

		ExistingElementOGLMLEditor.addText(panel, "Data Source/Device Control", true);

		final Map<String, String> attributeMap = new HashMap<String, String>();
		// Look-and-feel icons can be null; the custom icons are applied further down only when the
		// off, on and partial icons all exist.
		Icon offIcon = UIManager.getDefaults().getIcon("CheckBox.icons.off");
		Icon onIcon = UIManager.getDefaults().getIcon("CheckBox.icons.on");
		Icon partialIcon = UIManager.getDefaults().getIcon("CheckBox.icons.partial");
		Icon disOffIcon = UIManager.getDefaults().getIcon("CheckBox.icons.off.dis");
		Icon disOnIcon = UIManager.getDefaults().getIcon("CheckBox.icons.on.dis");
		Icon disPartialIcon = UIManager.getDefaults().getIcon("CheckBox.icons.partial.dis");
		
		final Collection<JCheckBox> checkBoxes = new LinkedList<JCheckBox>();
		for (String type : ContextFactoryRegistry.getDefault().getContextTypes()) {
			// True when the parent of the acceptor's context already has this type active; this is
			// never true for context tags.
			final boolean inheritActive = !isContextTag && acceptor.getContext().getParentContext() != null
					&& acceptor.getContext().getParentContext().isProductTypeActive(type);
			// getAttribute gives an empty string when the attribute is absent, so then no type is
			// current.
			final boolean currentlyActive = type.equals(targetElement.getAttribute("contexttype"));
			final IContextFactory fact = ContextFactoryRegistry.getDefault().getFactory(type);
			final JCheckBox setContext;
			setContext = new JCheckBox();
			JComponent addComponent = setContext;
			if (inheritActive) {
				// Restores the " (inherited)" suffix whenever the box is unselected, so an
				// inherited type stays marked after the user clears it.
				setContext.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						if (inheritActive && !setContext.isSelected() && !setContext.getText().endsWith(" (inherited)"))
							setContext.setText(new StringBuilder(setContext.getText()).append(" (inherited)").toString());
					}
				});
				if (!currentlyActive)
					setContext.setText(new StringBuilder(setContext.getText()).append(" (inherited)").toString());
			}
			checkBoxes.add(setContext);
			if (partialIcon != null && offIcon != null && onIcon != null) {
				setContext.setSelectedIcon(onIcon);
				setContext.setDisabledSelectedIcon(disOnIcon);
				setContext.setRolloverSelectedIcon(onIcon);
				if (inheritActive) {
					setContext.setRolloverIcon(partialIcon);
					setContext.setIcon(partialIcon);
					setContext.setDisabledIcon(disPartialIcon);
				}
				else {
					setContext.setRolloverIcon(offIcon);
					setContext.setIcon(offIcon);
					setContext.setDisabledIcon(disOffIcon);
				}
			}
			
			// Seeds the map with the current values so that the fixer keeps them even if the user
			// never clicks.
			if (currentlyActive) {
				setContext.setSelected(true);
				attributeMap.put("contexttype", type);
				if (targetElement.hasAttribute("objecttype")) {
					attributeMap.put("objecttype", targetElement.getAttribute("objecttype"));
				}
				
			}
			if (fact instanceof IEditableContextFactory) {
				final IEditableContextFactory factory = (IEditableContextFactory)ContextFactoryRegistry.getDefault().getFactory(type);
				// The target element is cloned deeply on first use, so factory edits never touch
				// the original; the check box and the Configure button for this type share the
				// same clone.
				final AtomicReference<Element> clonedNode = new AtomicReference<Element>();
				setContext.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (setContext.isSelected()) {
							if (clonedNode.get() == null)
								clonedNode.set((Element)targetElement.cloneNode(true));
							// The selection stands only if editContextType returns true, so a
							// cancelled dialog leaves the box cleared.
							setContext.setSelected(factory.editContextType(target.getContext(), panel, clonedNode.get(), attributeMap));
						}
						if (setContext.isSelected()) {
							attributeMap.put("contexttype", type);
							// setSelected does not fire action events, so clearing the other boxes
							// does not run their listeners, which would otherwise blank the map.
							for (JCheckBox box : checkBoxes) {
								if (box != setContext)
									box.setSelected(false);
							}
						}
						else {
							// Empty strings make the fixer remove these attributes rather than
							// write them.
							attributeMap.put("contexttype", "");
							attributeMap.put("objectid", "");
							attributeMap.put("objecttype", "");
						}
					}
				});
				if (settingsIcon == null)
					settingsIcon = new ImageIcon(ContextEditor.class.getResource("settings-16.png"));
				JButton button = new JButton("Configure", settingsIcon);
				button.setName("Button.Arrow.Configure");
				button.setMargin(new Insets(0, 0, 0, 0));
				button.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						if (clonedNode.get() == null)
							clonedNode.set((Element)targetElement.cloneNode(true));
						factory.editContextType(target.getContext(), panel, clonedNode.get(), attributeMap);
					}
				});
				// The Configure button is usable only while its type is selected.
				setContext.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent e) {
						button.setEnabled(setContext.isSelected());
					}
				});
				button.setEnabled(setContext.isSelected());
				
				JPanel panelWithConfig = new JPanel(new GridBagLayout());
				panelWithConfig.add(setContext, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
				panelWithConfig.add(button, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0, 5, 0, 0), 0, 0));
				addComponent = panelWithConfig;
			}
			else {
				// Non-editable types carry no object data, so selecting one blanks objecttype and
				// objectid.
				setContext.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (setContext.isSelected()) {
							attributeMap.put("contexttype", type);
							attributeMap.put("objecttype", "");
							attributeMap.put("objectid", "");
							for (JCheckBox box : checkBoxes) {
								if (box != setContext)
									box.setSelected(false);
							}
						}
						else {
							attributeMap.put("contexttype", "");
							attributeMap.put("objectid", "");
							attributeMap.put("objecttype", "");
						}
					}
				});
			}
			ExistingElementOGLMLEditor.addParameter(panel, fact.getName(type), addComponent, true, false);
			// An editable factory can contribute its own attributes to the same editor.
			if (fact instanceof IEditableContextFactory && ((IEditableContextFactory)fact).canEdit(editor, target, event))
				((IEditableContextFactory)fact).addAttributesToEditor(editor, target, event);
		}
		// add a replacement fixer that writes the selected context attributes
		// onto the replacement element.
		editor.addReplacementFixer(new IReplacementFixer() {
			@Override
			public Element fixReplacement(final IOGLMLEditor editor,
					Element replacement) throws OGLMLException {
				if (replacement == null)
					return null;

				// Non-blank values are written and blank ones are removed; for example,
				// contexttype "" together with an existing contexttype attribute deletes that
				// attribute.
				for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
					if (entry.getValue() != null && entry.getValue().trim().length() != 0)
						replacement.setAttribute(entry.getKey(), entry.getValue());
					else if (replacement.hasAttribute(entry.getKey())) {
						replacement.removeAttribute(entry.getKey());
					}
				}

				// A null entry means no box was ever current or clicked; in that case all three
				// context attributes are stripped if contexttype is present.
				String type = attributeMap.get("contexttype");
				if (type == null) {
					if (replacement.hasAttribute("contexttype")) {
						replacement.removeAttribute("contexttype");
						replacement.removeAttribute("objectid");
						replacement.removeAttribute("objecttype");
					}
				}
				return replacement;
			}

			@Override
			public String getFixerID() {
				return ContextEditor.FIXER_ID;
			}

		});
		// Reports true once the section and its fixer have been added.
		return true;
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		Element targetElement = editor.getExistingElement();
		// Dropspot elements are never offered a context section.
		if (targetElement != null && !targetElement.getTagName().equals("dropspot")) {
			if ("context".equals(targetElement.getTagName())) return true;
			ISelectionAcceptor acceptor = (ISelectionAcceptor)NodeDataTracker.getNodeDataTracker(targetElement).getUserData(targetElement, "dropHelper");
			if (acceptor != null) {
				// The target qualifies when its component is reloadable itself or holds a
				// reloadable container in its "rebuilder" client property.
				Component comp = target.getComponent();
				if (comp instanceof IReloadableContainer)
					return true;
				else if (comp instanceof JComponent) {
					JComponent jcomp = (JComponent)comp;
					return (jcomp.getClientProperty("rebuilder") instanceof IReloadableContainer);
				}
			}
		}
		return false;
	}
}
