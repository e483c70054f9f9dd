/*
 * Adds a "Data Source/Device Control" section to an element editor when a dropped component
 * carries a context that the drop target lacks. One row is built per missing root context, with a
 * label, an insert-position combo and an ancestor-element combo. The choices are recorded in
 * AddInfoCombo objects, and the same list is stored on the drop event. A replacement fixer
 * registered with the editor later reads those choices and writes contexttype, objectid and
 * objecttype onto the chosen element, onto its parent container, or onto a new simplegrid wrapper
 * built by createContextTable. When nothing is missing, the work is handed to the nearest
 * enclosing product root context if it can edit tags itself.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.XMLTreeNode;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.ProductRootManager;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.StyledEditorKit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Stateless provider; all per-drop state lives in locals captured by the listeners and the fixer
 * that addAttributesToEditor creates.
 */
public class ApplyContextToContainerEditor implements ITagEditorProvider {

    /**
     * Add writes the context attributes onto the chosen element, Before writes them onto its
     * parent container or a wrapper, and After acts only when the chosen target is the editor's
     * own acceptor, where it edits the replacement element.
     */
    public enum InsertPosition {
        Add, Before, After
    }

    /**
     * Used both as the guard that stops a second registration and as the value the fixer reports
     * from getFixerID.
     */
    public static final String FIXER_ID = ApplyContextToContainerEditor.class.getName();

    /**
     * One instance per missing root context: the root is fixed at construction, and the target and
     * position are filled in by the combo listeners or directly when no UI is shown. The fixer
     * returns null if any instance still has a null target.
     */
    public static class AddInfoCombo {
        private IProductRootContext      missingRoot;
        private ISelectionAcceptor       selectedTarget;
        private InsertPosition           insertPosition;

        public AddInfoCombo(IProductRootContext missingRoot) {
            this.missingRoot = missingRoot;
        }

        public ISelectionAcceptor getSelectedTarget() {
            return selectedTarget;
        }

        public void setSelectedTarget(ISelectionAcceptor selectedTarget) {
            this.selectedTarget = selectedTarget;
        }

        public InsertPosition getInsertPosition() {
            return insertPosition;
        }

        public void setInsertPosition(InsertPosition insertPosition) {
            this.insertPosition = insertPosition;
        }

        public IProductRootContext getMissingRoot() {
            return missingRoot;
        }
    }

    /**
     * Combo item pairing a visible label with a position; the label is shown because
     * Entry.toString returns the key.
     */
    public static class InsertEntry extends Entry<String, InsertPosition> {
        public InsertEntry(String key, InsertPosition value) {
            super(key, value);
        }
    }

    /**
     * Combo item pairing a label from XMLTreeNode.toString with the ancestor element it names.
     */
    public static class ElementEntry extends Entry<String, Element> {
        public ElementEntry(String key, Element value) {
            super(key, value);
        }
    }

    /**
     * Simple key/value holder used as a combo item; a null key would make toString throw
     * NullPointerException.
     */
    public static class Entry<K, V> {
        private K key;


        private V value;

        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key.toString();
        }
    }

    /**
     * Returns false on the early exits. Otherwise the result starts as doShow and is replaced by
     * the result of each missing context that is itself an ITagEditorProvider, so the last such
     * provider decides.
     */
    @Override
    public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, final ISelectionDropEvent event) {

        // Once this editor has the fixer, later calls add neither a second fixer nor a second set
        // of combos.
        if (editor.isFixerRegistered(FIXER_ID)) {
            return false;
        }

        if (!(event.getComponent() instanceof JComponent)) {
            return false;
        }

        JComponent comp = (JComponent)event.getComponent();
        // "ViewContext" takes precedence and "populatedContext" is only a fallback; the value is
        // later cast to ISimpleContext, so any other type fails with ClassCastException.
        Object ctx = comp.getClientProperty("ViewContext");
        if (ctx == null) {
            ctx = comp.getClientProperty("populatedContext");
        }
        if (ctx == null) {
            return false;
        }

        // if we match here, it means we have a zero-context piece of content and the missing context it is looking for
        IProductRootContext[] missingRequired = ProductRootManager.getMissingContexts(target.getContext(), (ISimpleContext)ctx);
        // With nothing missing, the code climbs parent contexts to the nearest
        // IProductRootContext. It delegates only if that root has the named product type active
        // and also implements ITagEditorProvider; otherwise it returns false.
        if (missingRequired == null || missingRequired.length == 0) {
            // fall through to the opengear product root, if there is one
            
            // let's make sure that our context implements ITagEditorProvider, and if so, call the method
            IStyledElementContext<Component> context = target.getContext();
            while (context != null && !(context instanceof IProductRootContext)) {
                context = context.getParentContext();
            }
            IProductRootContext<Component> prctx = null;
            // After the loop a non-null context is already a root context, so this branch reduces
            // to the product-type test.
            if (context != null && context instanceof IProductRootContext) {
                if (((IProductRootContext)context).isProductTypeActive("opengear")) {
                    prctx = (IProductRootContext<Component>)context;                    
                }
            }

            if (prctx != null && prctx instanceof ITagEditorProvider) {
                return ((ITagEditorProvider)prctx).addAttributesToEditor(editor, target, event);
            }
            
            
            return false;
        }

        // lets look and see if we have a 'contexttype' attribute, and if we match one of the missing contexts, then we are populating
        // so lets do nothing
        boolean doShow = true;
        // Shared by the combo listeners, the drop event property and the fixer closure; it is
        // final so the anonymous classes can capture it.
        final LinkedList<AddInfoCombo> comboChoices = new LinkedList<AddInfoCombo>();
        // If the target already declares one of the missing context types, no UI is shown. For
        // example, target contexttype "X" with missing types X and Y sets doShow false, and both X
        // and Y are then bound After the target itself.
        if (target.getElement().hasAttribute("contexttype")) {
            Element elem = target.getElement();
            for (IProductRootContext missing: missingRequired) {
                if (elem.getAttribute("contexttype").equals(missing.getContextType())) {
                    doShow = false;
                    break;
                }
            }
        }
        
        if (doShow) {
            // now we create our attribute editor, where we can choose the object that the product will bind to

            JPanel panel = editor.getComponentForCategory("Context", "Data Source/Device Control");
            ExistingElementOGLMLEditor.addText(panel, "Add Data Source/Device Control To CustomPanel", true);
            JTextPane label = new JTextPane();
            label.setEditable(false);
            label.setFocusable(false);
            label.setEditorKit(new StyledEditorKit());
            label.setForeground(label.getForeground());
            label.setText("If you are including multiple elements from the same product in this CustomPanel, you can associate the data source for the entire canvas with same product.  This will "
                    + "make it easier to add and interact with elements from the same product.");
            // A fixed 500 by 60 size keeps the wrapped explanation at a predictable height in the
            // panel.
            label.setPreferredSize(new Dimension(500, 60));
            ExistingElementOGLMLEditor.addParameter(panel, null, label, true, false);            
    
            // Collects the target and its ancestors that carry an ISelectionAcceptor as
            // "dropHelper" user data, nearest first. The climb stops after an ancestor whose
            // contexttype matches a missing type, because elem is set to null, or when the parent
            // is no longer an Element.
            Collection<ElementEntry> targetHierarchyCol = new LinkedList<ElementEntry>();
            for (Element elem = target.getElement(); elem != null; elem = (Element)elem.getParentNode()) {               
                if (NodeDataTracker.getNodeDataTracker(elem).getUserData(elem, "dropHelper") instanceof ISelectionAcceptor) {
                    targetHierarchyCol.add(new ElementEntry(XMLTreeNode.toString(elem), elem));

                    if (elem.hasAttribute("contexttype")) {
                        for (IProductRootContext missing: missingRequired) {
                            if (elem.getAttribute("contexttype").equals(missing.getContextType())) {
                                elem = null;                    
                                break;
                            }
                        }
                    }
                }
                // This test must run before the loop's update step, whose cast would fail on a
                // Document parent.
                if (elem == null || !(elem.getParentNode() instanceof Element)) {
                    break;
                }
            }
            
            // now we create a drop down of the contexts that the user can choose from and where they should be added
            // we add one of these for each of the required contexts
            int gridY = 0;
            JPanel subPanel = new JPanel(new GridBagLayout());
            // Five fixed option sets. Each row below builds its own models from them, so each row
            // keeps its own selection.
            final InsertEntry[] insertTypesWithAdd = new InsertEntry[] { new InsertEntry("Add To", InsertPosition.Add), new InsertEntry("Insert After", InsertPosition.After), new InsertEntry("Insert Before", InsertPosition.Before) };
            final InsertEntry[] insertTypesWithoutAdd = new InsertEntry[] { new InsertEntry("Insert After", InsertPosition.After), new InsertEntry("Insert Before", InsertPosition.Before) };
            final InsertEntry[] insertTypesWithoutAfter = new InsertEntry[] { new InsertEntry("Add To", InsertPosition.Add), new InsertEntry("Insert Before", InsertPosition.Before) };
            final InsertEntry[] insertTypesWithoutAddOrAfter = new InsertEntry[] { new InsertEntry("Insert Before", InsertPosition.Before) };
            final InsertEntry[] insertTypesAfter = new InsertEntry[] { new InsertEntry("Insert After", InsertPosition.After) };
            // Stores the list object itself, so the choices added in the loop below can be reached
            // through the event as well.
            event.putEventProp(ApplyContextToContainerEditor.class.getName() + ".combos", comboChoices);
            for (final IProductRootContext<Component> missing: missingRequired) {
                final AddInfoCombo addInfo = new AddInfoCombo(missing);
                comboChoices.add(addInfo);
                
                ComboBoxModel modelWithAdd = new DefaultComboBoxModel(insertTypesWithAdd);
                ComboBoxModel modelWithoutAdd = new DefaultComboBoxModel(insertTypesWithoutAdd);
                ComboBoxModel modelWithoutAfter = new DefaultComboBoxModel(insertTypesWithoutAfter);
                ComboBoxModel modelWithoutAddOrAfter = new DefaultComboBoxModel(insertTypesWithoutAddOrAfter);
                final ComboBoxModel modelAfter = new DefaultComboBoxModel(insertTypesAfter);
                final JComboBox addType = new JComboBox();
                // The current selection is read on every item event, so deselect and select events
                // give the same outcome; a cleared selection (index -1) falls back to After.
                addType.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        Object selected = addType.getSelectedItem();
                        if (selected instanceof InsertEntry) {
                            addInfo.setInsertPosition(((InsertEntry)selected).getValue());
                        } else {
                            addInfo.setInsertPosition(InsertPosition.After);
                        }
                    }
                    
                });
                // Items are the ancestors collected above, nearest first, so index 0 is the drop
                // target itself.
                final JComboBox targetHierarchy = new JComboBox(targetHierarchyCol.toArray());
                // Records the chosen ancestor's acceptor and picks which positions the addType
                // combo may offer for it.
                targetHierarchy.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        Object selected = targetHierarchy.getSelectedItem();
                        if (selected instanceof ElementEntry) {
                            Element selElement = ((ElementEntry)selected).getValue();
                            if (!(NodeDataTracker.getNodeDataTracker(selElement).getUserData(selElement, "dropHelper") instanceof ISelectionAcceptor)) {
                                addInfo.setSelectedTarget(null);
                                return;
                            }
                            addInfo.setSelectedTarget((ISelectionAcceptor)NodeDataTracker.getNodeDataTracker(selElement).getUserData(selElement, "dropHelper"));
                            ComboBoxModel destModel = null;
                            // Options by case: a matching contexttype allows After only; any other
                            // contexttype allows After and Before for the editor's acceptor and
                            // Before elsewhere; no contexttype allows Add, After and Before for
                            // the acceptor and Add and Before elsewhere. After is offered only on
                            // the acceptor, which matches the fixer.
                            if (selElement.hasAttribute("contexttype")) {
                                for (IProductRootContext missing: missingRequired) {
                                    if (selElement.getAttribute("contexttype").equals(missing.getContextType())) {
                                        destModel = modelAfter;
                                    }
                                }
                                if (destModel == null) {
                                    destModel = modelWithoutAdd;
                                    if (addInfo.getSelectedTarget() != editor.getAcceptor()) {
                                        destModel = modelWithoutAddOrAfter;
                                    }
                                }
                            } else {
                                if (destModel == null) {
                                    destModel = modelWithAdd;
                                    if (addInfo.getSelectedTarget() != editor.getAcceptor()) {
                                        destModel = modelWithoutAfter;
                                    }
                                }
                            }
                            
                            // The model is swapped only when it changes, so re-selecting an
                            // ancestor with the same options keeps the user's current position.
                            if (addType.getModel() != destModel) {
                                addType.setModel(destModel);
                                boolean restored = false;
                                
                                // If the chosen ancestor's context already has one of the missing
                                // product types active, the first After entry is preselected. If
                                // the model has no After entry, the combo is left without a
                                // selection.
                                if (addInfo.getSelectedTarget() != null) {
                                    IStyledElementContext<Component> ctx = addInfo.getSelectedTarget().getContext();
                                    if (ctx != null) {
                                        for (IProductRootContext missing: missingRequired) {
                                            if (ctx.isProductTypeActive(missing.getContextType())) {
                                                // now select the first entry in the destmodel that has a type of AFTER
                                                addType.setSelectedIndex(-1);
                                                for (int itemIndex = 0; itemIndex < destModel.getSize(); itemIndex++) {
                                                    Object obj = destModel.getElementAt(itemIndex);
                                                    if (obj instanceof InsertEntry && ((InsertEntry)obj).getValue() == InsertPosition.After) {
                                                        addType.setSelectedItem(obj);
                                                        break;
                                                    }
                                                }
                                                restored = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                
                                // Clearing and then selecting index 0 forces an item event even if
                                // index 0 was already selected, so the listener records the first
                                // entry's position.
                                if (!restored) {
                                    addType.setSelectedIndex(-1);
                                    addType.setSelectedIndex(0);
                                }
                            }
                        } else {
                            addInfo.setSelectedTarget(null);
                        }
                    }
                    
                });
                // The same clear-then-select trick runs the listener once for the drop target,
                // initialising addInfo and the addType model. It needs at least one collected
                // ancestor, because JComboBox rejects index 0 on an empty list with
                // IllegalArgumentException.
                targetHierarchy.setSelectedIndex(-1);
                targetHierarchy.setSelectedIndex(0);
    
                // Starts with the registry name for the context type; when a primary identifier
                // exists it becomes the tooltip, and the label switches to the registry
                // description.
                JLabel missingLabel = new JLabel(ContextFactoryRegistry.getDefault().getName(missing.getContextType()));
                if (missing.getPrimaryIdentifier() != null && !missing.getPrimaryIdentifier().isEmpty()) {
                    missingLabel.setToolTipText(missing.getPrimaryIdentifier());
                    missingLabel.setText(ContextFactoryRegistry.getDefault().getDescription(missing, missing.getContextType(), missing.getPrimaryIdentifier()));
                }
                // Columns 0, 1 and 2 hold the label, the position combo and the ancestor combo for
                // row gridY; only the last column has no right inset.
                subPanel.add(missingLabel, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 2, 2));
                subPanel.add(addType, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 2, 2));
                subPanel.add(targetHierarchy, new GridBagConstraints(2, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 2, 2));
                gridY++;
            }
            // The whole grid is added to the category panel as one parameter.
            ExistingElementOGLMLEditor.addParameter(panel, null, subPanel, true, false);
        } else {
            // lets use the drop spot this context was added to
            for (final IProductRootContext<Component> missing: missingRequired) {
                AddInfoCombo choice = new AddInfoCombo(missing);
                choice.setInsertPosition(InsertPosition.After);
                choice.setSelectedTarget(target);
                comboChoices.add(choice);
            }
        }

        // add a replacement fixer to deal with this addtional content
        editor.addReplacementFixer(new IReplacementFixer() {

            @Override
            public Element fixReplacement(IOGLMLEditor editor, Element returnElement) throws OGLMLException {
                for (AddInfoCombo addInfo: comboChoices) {
                    String primaryIdentifier = null;
                    String objectType = null;
                    if (addInfo.getSelectedTarget() == null) {
                        return null; // cancelled, the user did not choose everything
                    }
                    // A dropspot element cannot take the context itself, so Add on it is turned
                    // into After.
                    if (addInfo.getInsertPosition() == InsertPosition.Add && addInfo.getSelectedTarget().getElement().getTagName().equals("dropspot")) {
                        addInfo.setInsertPosition(InsertPosition.After);
                    }
                    primaryIdentifier = addInfo.getMissingRoot().getPrimaryIdentifier();
                    objectType = addInfo.getMissingRoot().getRootObjectType();
                    // at this point, we need to put the element in the right place and add the appropriate attributes
                    switch (addInfo.insertPosition) {
                    // Writes the context onto the chosen element; an empty or null identifier or
                    // type removes the attribute instead of keeping an old value.
                    case Add:
                    {
                        Element myEditor = addInfo.getSelectedTarget().getElement();
                        myEditor.setAttribute("contexttype", addInfo.getMissingRoot().getContextType());
                        if (primaryIdentifier == null || primaryIdentifier.isEmpty()) {
                            myEditor.removeAttribute("objectid");
                        } else {
                            myEditor.setAttribute("objectid", primaryIdentifier);
                        }
                        if (objectType == null || objectType.isEmpty()) {
                            myEditor.removeAttribute("objecttype");
                        } else {
                            myEditor.setAttribute("objecttype", objectType);
                        }
                        break;
                    }
                    // The parent is reused only if it is a table, tab, simplegrid, flow or split
                    // without its own contexttype; any other case wraps the chosen element in a
                    // new simplegrid.
                    case Before:
                    {
                        Element myEditor = null;
                        Element beforeElement = addInfo.getSelectedTarget().getElement();
                    
                        if (beforeElement.getParentNode() instanceof Element) {
                            // reuse the parent only if it is a container without its own context, otherwise wrap the element
                            myEditor = (Element)beforeElement.getParentNode();
                            if (myEditor.hasAttribute("contexttype") || !("table".equals(myEditor.getTagName()) || "tab".equals(myEditor.getTagName()) || "simplegrid".equals(myEditor.getTagName()) || "flow".equals(myEditor.getTagName()) || "split".equals(myEditor.getTagName()))) {
                                myEditor = createContextTable(beforeElement);
                            }
                        } else {
                            myEditor = createContextTable(beforeElement);
                        }
                        myEditor.setAttribute("contexttype", addInfo.getMissingRoot().getContextType());
                        if (primaryIdentifier == null || primaryIdentifier.isEmpty()) {
                            myEditor.removeAttribute("objectid");
                        } else {
                            myEditor.setAttribute("objectid", primaryIdentifier);
                        }
                        if (objectType == null || objectType.isEmpty()) {
                            myEditor.removeAttribute("objecttype");
                        } else {
                            myEditor.setAttribute("objecttype", objectType);
                        }
                        
                        // The DOM was changed above the replacement element, so the acceptor is
                        // asked to make its next rebuild a complete one.
                        editor.getAcceptor().makeNextRebuildComplete();
                        break;
                    }
                    // Acts only when the chosen target is the editor's acceptor; for any other
                    // target this case changes nothing.
                    case After:
                    {

                        if (addInfo.getSelectedTarget() == editor.getAcceptor()) {
                            Element myEditor = null;
                            // A replacement that already has a context, or that is not one of the
                            // five container tags, is wrapped. The wrapper then becomes the
                            // returned element, so the caller inserts the wrapper.
                            if (returnElement.hasAttribute("contexttype") || (!("table".equals(returnElement.getTagName()) || "simplegrid".equals(returnElement.getTagName()) || "tab".equals(returnElement.getTagName()) ||
                                    "flow".equals(returnElement.getTagName()) || "split".equals(returnElement.getTagName())))) {
                                // we need to add a new table, as this is not a suitable insertion point
                                returnElement = myEditor = createContextTable(returnElement);
                            } else {
                                myEditor = returnElement;
                            }
                            // this is a special case, where we just fill in the details and return the replacement
                            myEditor.setAttribute("contexttype", addInfo.getMissingRoot().getContextType());
                            if (primaryIdentifier == null || primaryIdentifier.isEmpty()) {
                                myEditor.removeAttribute("objectid");
                            } else {
                                myEditor.setAttribute("objectid", primaryIdentifier);
                            }
                            if (objectType == null || objectType.isEmpty()) {
                                myEditor.removeAttribute("objecttype");
                            } else {
                                myEditor.setAttribute("objecttype", objectType);
                            }                            
                            break;
                        }
                        
                    }
    
                    }
                }

                // The same element that was passed in, unless the After case replaced it with a
                // wrapper.
                return returnElement;
            }

            @Override
            public String getFixerID() {
                return FIXER_ID;
            }
            
        });
        // For example, doShow true with missing contexts A, a provider returning false, and B, not
        // a provider, gives false.
        boolean showEditor = doShow;
        for (final IProductRootContext<Component> missing: missingRequired) {
            if (missing instanceof ITagEditorProvider) {
                showEditor = ((ITagEditorProvider)missing).addAttributesToEditor(editor, target, event);
            }
        }
        return showEditor;
    }
    
    /**
     * Puts content inside a new simplegrid in the same document and returns the wrapper, which has
     * one row and owns the layout attributes.
     */
    protected Element createContextTable(Element content) {
        // wrap the existing element in a single-row simplegrid, moving its layout attributes to the new parent
        Element contextElement = content.getOwnerDocument().createElement("simplegrid");
        // A detached element is only wrapped; the caller must place the wrapper itself.
        if (content.getParentNode() == null) {
            contextElement.appendChild(content);
        } else if (content.getParentNode() instanceof Document) {
            contextElement.appendChild(content);
            content.getOwnerDocument().appendChild(contextElement);
        } else {
            // replaceChild puts the wrapper in content's place and returns content, which is then
            // appended into the wrapper.
            contextElement.appendChild(content.getParentNode().replaceChild(contextElement, content));
        }
        // Layout and placement attributes that must describe the wrapper's position in its parent
        // rather than the wrapped content.
        String[] oldAttributes = new String[] {
                "baseurl",
                "width",
                "height",
                "left",
                "top",
                "bottom",
                "right",
                "weightx",
                "weighty",
                "colspan",
                "rowspan",
                "insets",
                "minw",
                "minh"
        };
        // Copy first, then remove, so the content keeps no layout settings that would conflict
        // with its new single-cell parent.
        XMLUtils.copyAttributes(content, contextElement, oldAttributes);
        for (String attribute: oldAttributes) {
            content.removeAttribute(attribute);
        }
        contextElement.setAttribute("rows", "1");
        return contextElement;
    }

    /**
     * Offers this editor only for a target whose element does not yet declare a contexttype; a
     * null target or null element gives false.
     */
    @Override
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        if (target != null && target.getElement() != null && !target.getElement().hasAttribute("contexttype")) {
            return true;
        }
        return false;
    }

    /**
     * Writes the serialized element to standard output between banner lines. The document's
     * implementation must support DOMImplementationLS, or the cast throws ClassCastException.
     */
    public static void printElement(String title, Element replacement) {
        System.out.println("=====" + title + "=================================");
        Document document = replacement.getOwnerDocument();
        DOMImplementationLS domImplLS = (DOMImplementationLS)document.getImplementation();
        LSSerializer serializer = domImplLS.createLSSerializer();
        String xml = serializer.writeToString(replacement);
        System.out.println(xml);
        System.out.println("===== END " + title + "=================================");
    }
}
