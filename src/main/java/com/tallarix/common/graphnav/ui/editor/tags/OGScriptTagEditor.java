/*
 * Builds the editor panel for tags that carry script and registers replacement fixers that write
 * the edits back into the element. canEdit accepts ogscript, task, api and timertask elements,
 * entry elements whose parent has code="true", and any element at all when the instance was built
 * in textContentOnly mode. For ogscript tags outside text-only mode, addAttributesToEditor adds an
 * event-type checkbox balloon and a target combo, whose fixer writes handles and targetid. For api
 * tags it hands src and immediate to a GeneralTagEditor. Every accepted tag then gets a script
 * text area, whose fixer replaces the element's text content and is reached through an
 * AtomicReference filled after both exist.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.OGScriptTextAreaContainer;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.oglml.widgets.ComboBalloonTipControl;
import com.tallarix.common.util.XMLUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Edit ogScript tags
 */
public class OGScriptTagEditor implements ITagEditorProvider {
    /**
     * When true, canEdit accepts every element and addAttributesToEditor skips the ogscript event
     * and target controls, though the api branch and the text area still run.
     */
    private boolean textContentOnly = false;

    /**
     * Default instance with text-only mode off, so canEdit filters by tag name.
     */
    public OGScriptTagEditor() {
    	this(false);
    }
    
    public OGScriptTagEditor(boolean textContentOnly) {
    	this.textContentOnly = textContentOnly;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#addAttributesToEditor(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
     */
    @SuppressWarnings("unchecked")
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        
        // Adds nothing unless canEdit accepts the same arguments; otherwise the controls below go
        // into the Tag Attributes / ogScript Value panel, and the method returns false in every
        // case.
        if (canEdit(editor, target, event)) {
            JPanel panel = editor.getComponentForCategory(
                    "Tag Attributes",
                    "ogScript Value");
            panel.putClientProperty("SelfScroll", true);

            // Stays TASK unless the api branch switches it to API; the text area below is set up
            // with this type.
            ScriptType scriptType = ScriptType.TASK;
            
            // Outside text-only mode, canEdit has already required an existing element, so
            // getTagName is only reached on a non-null element here.
            if (!textContentOnly && editor.getExistingElement().getTagName().equals("ogscript")) {
                //only do this for editing ogscript tags
                
                //collect the IDs of components that can be chosen as target
                final String []allIDs = target.getContext().getAllIds();
                
                // Gets each ID once, in sorted order, if at least one element registered under it
                // is an AWT Component; the break stops at the first match so an ID with several
                // components is not added twice.
                final Collection<String> componentsWithID = new LinkedList<String>();

                if (allIDs!=null) {
                    // Sorts the returned array in place, so the combo lists IDs alphabetically.
                    Arrays.sort(allIDs);
                    
                    for (final String id : allIDs) {
                        final Collection<Object> col = target.getContext().getElementsById(id);
                        
                        if (col!=null) {
                            for (Object obj : col) {
                                if (obj instanceof Component) {
                                    componentsWithID.add(id);
                                    break;
                                }
                            }
                        }
                    }
                }
                JComboBox targetIDs1 = new JComboBox(componentsWithID.toArray());
                // Starts with no selection, so a new tag has no target unless one is chosen.
                targetIDs1.setSelectedIndex(-1);
                if (editor.getExistingElement().hasAttribute("targetid")) {
                    targetIDs1.setSelectedItem(editor.getExistingElement().getAttribute("targetid"));
                    // A non-editable JComboBox ignores setSelectedItem for a value not in its
                    // model, leaving the selection null; the ID is then appended and selected, so
                    // an existing targetid that names no current component is kept rather than
                    // lost.
                    if (targetIDs1.getSelectedItem()==null) {
                        //add new entry for non-existent target
                        ((DefaultComboBoxModel)targetIDs1.getModel()).addElement(editor.getExistingElement().getAttribute("targetid"));
                        targetIDs1.setSelectedItem(editor.getExistingElement().getAttribute("targetid"));
                    }
                }

                String usedTypes = editor.getExistingElement().getAttribute("handles");
                
                final JComboBox targetIDs = targetIDs1;
                //add checkboxes for selecting which handler types
                Object handlerMap = target.getContext().getAttribute("ogscriptHandlerInstaller");
                
                //construct list of possible event types
                Set<String> handlerTypeSet = new HashSet<String>();
                // These built-in event names are offered even when the context has no handler map;
                // the set collapses the repeated onclose.
                String defaultT[] = new String[] {"onload", "onclose",
                        "onchange", "onmousedown", "onmouseup", "onmousemove", "ondrag",
                        "onaction", "onclose" };
                
                for (String type : defaultT) {
                    handlerTypeSet.add(type);
                }
                // Handler names come from the context's ogscriptHandlerInstaller attribute: a
                // HierarchyHashMap gives its combined key set, a plain HashMap its keys, and any
                // other value adds nothing; onload and onclose are present in every case.
                if (handlerMap instanceof HierarchyHashMap) {
                    Set<String> keys = ((HierarchyHashMap)handlerMap).getCombinedKeySet();
                    handlerTypeSet.addAll(keys);
                    handlerTypeSet.add("onload");
                    handlerTypeSet.add("onclose");
                } else if (handlerMap instanceof HashMap) {
                    Set<String> keys = ((HashMap)handlerMap).keySet();
                    handlerTypeSet.addAll(keys);
                    handlerTypeSet.add("onload");
                    handlerTypeSet.add("onclose");
                }
                final Set<String> usedTypeSet = new HashSet<String>();
                if (usedTypes!=null && !usedTypes.isEmpty()) {
                    // Splits on commas and semicolons and trims, so "onload; onchange," yields
                    // onload and onchange and skips the blank last piece; each type also joins the
                    // offered set, so a type unknown to the context still gets a checkbox,
                    // preselected.
                    for (String type : usedTypes.split("[;,]")) {
                        if (!type.trim().isEmpty()) {
                            handlerTypeSet.add(type.trim());
                            usedTypeSet.add(type.trim());
                        }
                    }
                }

                final String []handlerTypes = handlerTypeSet.toArray(new String[handlerTypeSet.size()]);
                // Sorting gives an alphabetical checkbox order that does not depend on HashSet
                // iteration order.
                Arrays.sort(handlerTypes);

                final JPanel cbPanel = new JPanel(new GridLayout(0, 1));
                cbPanel.setOpaque(true);
                cbPanel.setBackground(UIManager.getColor("List.background"));
                cbPanel.setForeground(UIManager.getColor("List.foreground"));
                cbPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                
                // Initial label text, built while the checkboxes are created; it uses the names as
                // listed, while later click updates lowercase them.
                final StringBuffer usedStr = new StringBuffer();
                
                // Has one slot per handler type and is filled by the loop below; both the label
                // listener and the fixer iterate it.
                final AbstractButton[] buttons = new AbstractButton[handlerTypes.length];
                int count = 0;
                final JLabel usedLabel = new JLabel();
                
                // Rebuilds the summary label from the checked boxes on each click, joining their
                // lowercased texts with ", "; checking onaction and onload shows "onaction,
                // onload".
                ActionListener selectionListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        StringBuffer selection = new StringBuffer();
                        for (AbstractButton button : buttons) {
                            if (button.isSelected()) {
                                if (selection.length() > 0) {
                                    selection.append(", ");
                                }
                                selection.append(button.getText().toLowerCase());
                            }
                        }

                        usedLabel.setText(selection.toString());
                        usedLabel.setToolTipText(selection.toString());                         
                    }
                };
                
                for (String name : handlerTypes) {
                    AbstractButton cb = new JCheckBox(name);
                    cb.addActionListener(selectionListener);
                    cb.setForeground(UIManager.getColor("List.foreground"));
                    cbPanel.add(cb);
                    // Preselection is by exact match against the trimmed types in the handles string.
                    cb.setSelected(usedTypeSet.contains(name));
                    if (cb.isSelected()) {
                        if (usedStr.length() > 0) {
                            usedStr.append(", ");
                        }
                        usedStr.append(name);
                    }
                    buttons[count++] = cb;
                }

                usedLabel.setText(usedStr.toString());
                usedLabel.setToolTipText(usedStr.toString());
                
                // The width follows the checkbox panel's preferred width less 20 pixels; the
                // height follows the target combo's preferred height.
                usedLabel.setPreferredSize(new Dimension(cbPanel.getPreferredSize().width-20, targetIDs.getPreferredSize().height));
                // The balloon control shows usedLabel as its face and pops up cbPanel, the
                // checkbox list, as its contents.
                ComboBalloonTipControl combo = new ComboBalloonTipControl(usedLabel) {
                    protected Component createBalloonContents() {
                        return cbPanel;
                    }
                };
                
                AbstractOGLMLEditor.addParameter(panel, "Event Type(s)", combo.getComboControl(), true, false);

                // This Target editor hands out the targetIDs combo itself, and its property-change
                // listener methods are empty, so changes to it are tracked only by the item
                // listener added further down.
                AbstractOGLMLEditor.addParameter(panel, new IAttributeEditor() {
                    public String getValue() {
                        final Object item = targetIDs.getSelectedItem();
                        if (item!=null) {
                            return item.toString();
                        }
                        return null;
                    }

                    public void setValue(String value) {
                        targetIDs.setSelectedItem(value);
                    }
                    
                    public void clear() {
                        targetIDs.setSelectedIndex(-1);
                    }

                    public String getDescription() {
                        return "Certain event types must be attached to a control (with an ID). Choose the target control from the list.";
                    }
    
                    public boolean isClearEnabled() {
                        return true;
                    }
                    
                    public String getName() {
                        return "Target";
                    }
    
                    public void addPropertyChangeListener(String propertyName,
                            PropertyChangeListener pcl) {
                    }

                    public void removePropertyChangeListener(String propertyName,
                            PropertyChangeListener pcl) {
                    }

                    public boolean fillVertical() {
                        return false;
                    }

                    public boolean fillHorizontal() {
                        return false;
                    }

                    public JComponent getComponent() {
                        return targetIDs;
                    }
                });
                
                // Writes the ogscript attributes; its dirty flag is set by the combo and checkbox
                // listeners below and is separate from the text area's fixer.
                IValidatingReplacementFixer fixer = new IValidatingReplacementFixer() {
                    private boolean dirty = false;
                    public String getFixerID() {
                        return null;
                    }

                    public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {

                        // Joins lowercased checked texts with a bare comma, unlike the label's ",
                        // ", so a handles value of "onChange;onload" is written back as
                        // handles="onchange,onload"; with no box checked, handles is removed.
                        StringBuffer selection = new StringBuffer();
                        for (AbstractButton button : buttons) {
                            if (button.isSelected()) {
                                if (selection.length() > 0) {
                                    selection.append(",");
                                }
                                selection.append(button.getText().toLowerCase());
                            }
                        }
                        if (selection.length()==0) {
                            replacement.removeAttribute("handles");
                        } else {
                            replacement.setAttribute("handles", selection.toString());
                        }

                        // With no target selected, targetid is removed, so clearing the Target
                        // editor drops the attribute.
                        if (targetIDs.getSelectedItem()==null) {
                            replacement.removeAttribute("targetid");
                        } else {
                            replacement.setAttribute("targetid", targetIDs.getSelectedItem().toString());
                        }
                        
                        return replacement;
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
                // Selecting a target or toggling any checkbox marks this fixer dirty; each
                // checkbox carries both this listener and the label listener.
                targetIDs.addItemListener(new ItemListener() {

                    public void itemStateChanged(ItemEvent e) {
                        fixer.markDirty();
                    }});
                
                ActionListener dirtyListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                       fixer.markDirty();
                    }};
                
                for (AbstractButton btn : buttons) {
                    btn.addActionListener(dirtyListener);
                }
                editor.addReplacementFixer(fixer);
            } else if (editor.getExistingElement()!=null && editor.getExistingElement().getTagName().equals("api")) {
            	// The api branch passes src and immediate to a GeneralTagEditor with
            	// TextContentType.None, leaving the content to the script text area below; src is
            	// edited as a URI filtered to *.ogscript and *.js, immediate as a boolean.
            	scriptType = ScriptType.API;
            	String []display = new String[] {"Script File Location", "Execute Immediately (Before loading rest of panel)"};
            	String []att = new String[] {"src", "immediate"};
            	String []editorClass = new String[] {IAttributeDescriptor.CLASS_URI + ":"+"*.ogscript,*.js", IAttributeDescriptor.CLASS_BOOLEAN};
            	GeneralTagEditor gte = new GeneralTagEditor(
            			null,
            			display, 
            			att, 
            			editorClass, GeneralTagEditor.TextContentType.None);
            	gte.addAttributesToEditor(editor, target, event);
            }
            
            // The text area is created before its fixer, and that fixer captures the text area, so
            // it is reached through this reference; markDirty calls made before it is set are
            // ignored.
            final AtomicReference<IValidatingReplacementFixer>fixRef = new AtomicReference<IValidatingReplacementFixer>();
            final OGScriptTextAreaContainer textEntry = new OGScriptTextAreaContainer(target.getContext()) {

				private static final long serialVersionUID = 1326888904829131792L;

				@Override
				public void markDirty() {
					IValidatingReplacementFixer fixer =  fixRef.get();
	            	if (fixer!=null) {
	            		fixRef.get().markDirty();
	            	}
				}
            	
            };
            
            //add text area for ogscript text
            Element existing = editor.getExistingElement();
            // Fills the area with the element's simple text content, or an empty script when there
            // is no element, typed API for api tags and TASK otherwise.
            textEntry.setScript(scriptType, (existing!=null)?XMLUtils.getSimpleTextContent(existing):"", editor);
            
            textEntry.setPreferredSize(new Dimension(800, 400));
            AbstractOGLMLEditor.addText(panel,
                "ogScript Content", true);
            AbstractOGLMLEditor.addParameter(panel, null, textEntry, true, true); 
            
            // Writes the script back as the replacement's text content and then chains the text
            // area's own extra fixers; a null replacement passes through untouched.
            IValidatingReplacementFixer textFix = new IValidatingReplacementFixer() {
                private boolean dirty = false;

                public String getFixerID() {
                    return null;
                }
                
                public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                    if (replacement!=null) {
                    	// When the text area reports that a device was added, the target is told
                    	// to make its next rebuild complete.
                    	if (textEntry.isDeviceAdded()) {
                    		target.makeNextRebuildComplete();
                    	}
                        // setTextContent replaces all child nodes of the replacement with one text
                        // node holding the script.
                        replacement.setTextContent(textEntry.getScript());
                        
                        Collection<IReplacementFixer>additionalReplacementFixers = textEntry.getAdditionalReplacementFixers();
                        if (additionalReplacementFixers!=null) {
                            // Each extra fixer receives the element returned by the one before it,
                            // and the last result is returned.
                            for (IReplacementFixer replacementFixer : additionalReplacementFixers) {
                                replacement = replacementFixer.fixReplacement(editor, replacement);
                            }
                        }
                    }
                    
                    return replacement;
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
            // Links the text area's markDirty to this fixer; before this point those calls do
            // nothing.
            fixRef.set(textFix);
            editor.addReplacementFixer(textFix);
        }

        // Reports false even after controls and fixers were added.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#canEdit(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
     */
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
    	// In text-only mode every element is accepted, even when there is no existing element.
    	if (textContentOnly) {
    		return true;
    	}
    	
        // Outside text-only mode, nothing is editable without an existing element.
        if (editor.getExistingElement() != null) {
            if (editor.getExistingElement().getTagName().equals("ogscript")) {
                return true;
            }
            if (editor.getExistingElement().getTagName().equals("task")) {
            	return true;
        	}
            if (editor.getExistingElement().getTagName().equals("api")) {
            	return true;
        	}
            if (editor.getExistingElement().getTagName().equals("timertask")) {
            	return true;
            }
            // An entry qualifies only when its parent is an element whose code attribute equals
            // "true" exactly; the comparison is case-sensitive, so "TRUE" is rejected.
            if (editor.getExistingElement().getTagName().equals("entry")) {
            	Node parent = editor.getExistingElement().getParentNode();
            	if (parent instanceof Element) {
            		if ("true".equals(((Element)parent).getAttribute("code"))) {
            			return true;
            		}
            	}
            }
        }
        
        return false;
    }

}
