/*
 * Edits one existing XML element both as plain text and through any queued component tabs, then
 * swaps the parsed result back into the acceptor's document tree. insertComponent only queues
 * components. The first getComponent call on an open editor turns each queued component into a
 * tab, in insertion order, and then appends a "Source" tab from createSourceEditor. That tab holds
 * the element serialized into a syntax-highlighting text area, and the loaded text is saved in
 * srcText. isDirty and commitChanges compare the live text with srcText. close releases the
 * element and the text area, after which the editor never reports itself dirty.
 */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.PanelEditorSyntaxTextArea;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ParserWithInput;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.xml.parsers.ParserConfigurationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSSerializer;

/**
 * <p>An editor based on an existing element value, which emits a commit
 * that replaces this element.</p>
 * <p/>
 * <p>It provides a tabbed editor holding the inserted component tabs
 * followed by a freeform source editor (RSyntaxTextArea).</p>
 */
@SuppressWarnings("serial")
public class ExistingElementOGLMLEditor extends AbstractOGLMLEditor {
    private static final long serialVersionUID = -6934243097769146450L;

    /**
     * The element being edited; getExistingElement returns it, and close sets it to null.
     */
    private Element element;

    /**
     * Stays null until getComponent first builds the tabs, and getComponent uses that null to tell
     * whether the tabs have been built yet.
     */
    private RSyntaxTextArea jtp;

    private JTabbedPane tab = null;
    private JPanel mainPanel = new JPanel();
    private OGLMLEditDialog dialog = null;
    /**
     * Source text as loaded or as of the last commit, taken from the text area so it already
     * reflects tab-to-space conversion.
     */
    private String srcText = null;
    /**
     * createSourceEditor replaces both boxes with labelled ones; until then persistSelectionInfo
     * reads these unlabelled, unchecked instances.
     */
    private JCheckBox lineWrap = new JCheckBox();
    private JCheckBox code = new JCheckBox();
    
    /**
     * LinkedHashMap keeps insertion order, so tabs appear in the order components were inserted;
     * inserting a name again swaps in the new component but keeps the first position.
     */
    private Map<String, Component> componentsToAdd = new LinkedHashMap<String, Component>();
    
    /**
     * <p>Creates an editor for an existing XML element within the document tree,
     * which {@link #commitChanges()} replaces via
     * {@link ISelectionAcceptor#replaceXML(Element, Element)}.</p>
     *
     * @param acceptor   <code>ISelectionAcceptor</code>, target to commit the value back to after the edit occurs
     * @param oglmlElement the <code>Element</code> being edited
     */
    public ExistingElementOGLMLEditor(ISelectionAcceptor acceptor, Element oglmlElement) {
        super(acceptor);
        this.element = oglmlElement;
        mainPanel.setLayout(new BorderLayout());
       // The tabbed pane fills the main panel; getComponent adds all tabs later.
       tab = new JTabbedPane();
        mainPanel.add(tab, BorderLayout.CENTER);

    }

    /**
     * <p>Return the dialog that holds this editor.</p>
     *
     * @return <code>OGLMLEditDialog</code> which holds this editor
     */
    public OGLMLEditDialog getDialog() {
        return dialog;
    }

    /**
     * <p>Set which dialog holds this editor.</p>
     *
     * @param dialog <code>OGLMLEditDialog</code> that contains this editor
     */
    public void setDialog(OGLMLEditDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Serializes through the shared parser's serializer and turns CRLF into LF so the text matches
     * what getTextContent returns. If serialization throws, the stack trace is printed and null is
     * returned.
     */
    public String sendXMLToString(Element element) {
        try {
            ParserWithInput dom = ParserWithInput.getParserWithInput();
            LSSerializer ser = dom.createSerializer(false);
            return ser.writeToString(element).replace("\r\n", "\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null before the source tab is built or after close; otherwise the live text with
     * CRLF normalized to LF.
     */
    public String getTextContent() {
        if (jtp != null)
            return jtp.getText().replace("\r\n", "\n");
        return null;
    }

    protected Component createSourceEditor() {
        jtp = new PanelEditorSyntaxTextArea(getAcceptor().getContext());
        jtp.setTabsEmulated(true);
        jtp.setCodeFoldingEnabled(true);
        jtp.setAntiAliasingEnabled(true);
        jtp.setLineWrap(false);
        jtp.setCloseMarkupTags(true);


        RTextScrollPane sp = new RTextScrollPane(jtp);
        sp.setFoldIndicatorEnabled(true);
        sp.setPreferredSize(new Dimension(800, 400));
        code = new JCheckBox("ogScript Code");
        // All four tests sit inside the parent check, so an element whose parent is not an Element
        // (such as a document root) always starts unchecked. Otherwise the box starts checked for
        // a task or ogscript tag, for a lookup with code="true", or for any child of such a
        // lookup.
        if (element.getParentNode() instanceof Element) {
            Element parentNode = (Element) element.getParentNode();
           code.setSelected(("lookup".equals(parentNode.getTagName()) && "true".equals(parentNode.getAttribute("code")))
                    || ("lookup".equals(element.getTagName()) && "true".equals(element.getAttribute("code")))
                    || "ogscript".equals(element.getTagName())
                    || "task".equals(element.getTagName())
            );

        }
        // Switching the box only changes highlighting between JavaScript and XML; the text itself
        // is untouched.
        code.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jtp.setSyntaxEditingStyle(code.isSelected() ? "text/javascript" : "text/xml");
            }
        });

        jtp.setSyntaxEditingStyle(code.isSelected() ? "text/javascript" : "text/xml");
        lineWrap = new JCheckBox("Line Wrap");
        lineWrap.setSelected(jtp.getLineWrap());

        lineWrap.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jtp.setLineWrap(lineWrap.isSelected());
            }
        });

        // The baseline is read back after convertTabsToSpaces, so an unedited editor compares
        // equal to srcText; reading the serializer output instead would make any element
        // containing tabs look dirty at once.
        jtp.setText(sendXMLToString(getExistingElement()));
        jtp.convertTabsToSpaces();
        srcText = jtp.getText();
        jtp.setCaretPosition(0);

        JPanel searchPanel = new JPanel(new GridBagLayout());

        final JTextField searchCriteria = new JTextField();
        searchCriteria.setColumns(50);
        // One action serves Enter in the field and the Find Next button; each run searches forward
        // from the caret for the field's current text, ignoring case, wrapping past the end, and
        // marking no other matches.
        Action al = new AbstractAction() {
            			private static final long serialVersionUID = 1L;
            SearchContext context = new SearchContext();

            public void actionPerformed(ActionEvent e) {
                context.setSearchFor(searchCriteria.getText());
                context.setMatchCase(false);
                context.setWholeWord(false);
                context.setSearchForward(true);
                context.setSearchWrap(true);
                context.setMarkAll(false);
                SearchEngine.find(jtp, context);
            }
        };

        searchCriteria.getActionMap().put("search", al);
        searchCriteria.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "search");

        JButton findNext = new JButton("Find Next");
        findNext.addActionListener(al);

        // Single row: the two checkboxes and the label keep their natural size, while the search
        // field takes all spare width (weightx 1.0).
        searchPanel.add(lineWrap, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        searchPanel.add(code, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        searchPanel.add(new JLabel("Search: "), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        searchPanel.add(searchCriteria, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        searchPanel.add(findNext, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JPanel textPanel = new JPanel(new BorderLayout());

        textPanel.add(searchPanel, BorderLayout.NORTH);
        textPanel.add(sp, BorderLayout.CENTER);

        // Ctrl/menu shortcut + F moves focus to the search field
        jtp.getActionMap().put("search", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                searchCriteria.selectAll();
                searchCriteria.requestFocus();
            }
        });

        // F with the platform menu-shortcut modifier, and F with modifier value 128, both run the
        // focus-the-search-field action.
        jtp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "search");
        jtp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, 128), "search");
        
        return textPanel;        
    }

    /**
     * <p>Close this editor.  Does <b>NOT</b> commit changes or perform any action as if
     * {@link #commitChanges()} has been called.</p>
     * <p/>
     * <p>Clears the panels and releases the element and the text area.</p>
     *
     * @see com.tallarix.common.util.IMustBeClosed#close()
     */
    @Override
    public void close() {
        // After element and jtp are nulled, getComponent will not rebuild tabs because of its
        // isClosed check, and isDirty returns before touching jtp.
        super.close();
        mainPanel.removeAll();
        tab.removeAll();
        this.element = null;
        this.jtp = null;
    }

    @Override
    public boolean isDirty() {
        // This early return also keeps the comparison below from dereferencing the jtp that close
        // set to null.
        if (isClosed()) {
            return false;
        }
        // Any change to the source text counts as dirty; with the text unchanged, the result is
        // the superclass's own dirty state.
        if (!srcText.equals(jtp.getText()))
            return true;
        return super.isDirty();
    }

    /**
     * <p>Commit the changes to the related {@link ISelectionAcceptor}. When the source
     * text is unchanged, the replacement is first passed through the registered fixers.</p>
     *
     * @return the <code>Element</code> returned by {@link ISelectionAcceptor#replaceXML(Element, Element)},
     * or <code>null</code> if there is no text or no replacement
     * @throws ParserConfigurationException if there are errors translating the string to an Element
     * @throws OGLMLException           if there are errors replacing the element in the acceptor's document tree
     * @see com.tallarix.common.graphnav.ui.editor.IOGLMLEditor#commitChanges()
     */
    @Override
    public Element commitChanges() throws ParserConfigurationException, OGLMLException {
        ISelectionAcceptor acceptor = this.getAcceptor();
        String text = this.getTextContent();
        if (text == null) {
            return null;
        }
        // Blank or whitespace-only text gives null here, which ends the commit at the null check
        // below.
        Element replacement = this.textToElement(text);
        // fixReplacement runs only when the source text is exactly as loaded or last committed, so
        // text the user typed into the Source tab is committed as typed, without the fixers.
        if (this.srcText.equals(jtp.getText())) {
            replacement = this.fixReplacement(replacement);
        }
        // A null replacement, from blank text or from the fixers, leaves the tree, srcText and the
        // clean state untouched.
        if (replacement == null) {
            return null;
        }
        // srcText is updated before replaceXML runs, so if replaceXML throws, the source text no
        // longer counts as a change.
        this.srcText = jtp.getText();
        // The element field is not reassigned to the result, so getExistingElement still returns
        // the element that was just replaced.
        Element resulting = acceptor.replaceXML(this.getExistingElement(), replacement);
        this.markClean();
        return resulting;
    }

    @Override
    public Component getComponentBeingEdited() {
        ISelectionAcceptor acceptor = this.getAcceptor();
        // When the acceptor's own element is the one being edited, its component is the answer.
        if (element == acceptor.getElement()) {
            return acceptor.getComponent();
        }
        // Walks up the ancestors; an element outside the acceptor's subtree yields null without
        // searching any components.
        boolean onPath = false;
        Node checkElement = element.getParentNode();
        while (checkElement != null) {
            if (checkElement == acceptor.getElement()) {
                onPath = true;
                break;
            }
            checkElement = checkElement.getParentNode();
        }
        if (!onPath) {
            return null;
        }
        Component ret = findComponentForInternal(element, acceptor.getComponent());
        return ret;
    }

    /**
     * Depth-first pre-order search that matches the "XMLElement" client property by identity, so
     * an equal but distinct element never matches. The first match in child order wins, and null
     * means no component in the tree carries the element.
     */
    private Component findComponentForInternal(Element element, Component checkComp) {
        if (checkComp instanceof JComponent) {
            Object elem = ((JComponent) checkComp).getClientProperty("XMLElement");
            if (elem == element) {
                return checkComp;
            }
        }
        if (checkComp instanceof Container) {
            for (Component comp : ((Container) checkComp).getComponents()) {
                Component ret = findComponentForInternal(element, comp);
                if (ret != null) {
                    return ret;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Whitespace-only text returns null. Otherwise the text is trimmed, prefixed with a UTF-8 XML
     * declaration and parsed, and the new document's root element is returned after whitespace
     * cleanup.
     */
    protected Element textToElement(String text) throws ParserConfigurationException {
        if (text.trim().isEmpty()) {
            return null;
        }
        text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(text.trim()).toString();
        ParserWithInput parse = ParserWithInput.getParserWithInput();
        Document doc = parse.getParser().parse(parse.createInput(text));
        removeWhiteSpaceNodes(doc.getDocumentElement());
        return doc.getDocumentElement();
    }

    /**
     * Recursively removes whitespace-only text children and trims every other text child. For
     * example, "<a>\n  <b> x </b>\n</a>" becomes <a><b>x</b></a>. Removal waits until after the
     * loop because the NodeList is live: removing during the index walk would skip the sibling
     * after each removed node.
     */
    protected void removeWhiteSpaceNodes(Element element) {
        LinkedList<Node> toRemove = null;
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.TEXT_NODE) {
                if (n.getTextContent().trim().isEmpty()) {
                    if (toRemove == null) {
                        toRemove = new LinkedList<Node>();
                    }
                    toRemove.add(n);
                } else {
                    n.setTextContent(n.getTextContent().trim());
                }
            } else if (n instanceof Element) {
                removeWhiteSpaceNodes((Element) n);
            }
        }
        if (toRemove != null) {
            for (Node n : toRemove) {
                n.getParentNode().removeChild(n);
            }
        }
    }

    /**
     * <p>Returns the panel holding the editor tabs, building the tabs on the first call.</p>
     *
     * @return the main panel of this editor
     */
    @Override
    public JComponent getComponent() {
        // jtp is null only before the first build, so tabs are built once; a closed editor just
        // returns its emptied panel.
        if (!isClosed() && jtp == null) {
            // Queued components go in first so that "Source" is always the last tab.
            for (Map.Entry<String, Component> entry : componentsToAdd.entrySet()) {
                putComponentOnPanel(entry.getKey(), entry.getValue());
            }
            Component srcEdit = this.createSourceEditor();
            if (srcEdit != null) {
                this.tab.addTab("Source", srcEdit);
            }
        }
        return this.mainPanel;
    }

    @Override
    public Element getExistingElement() {
        return element;
    }

    @Override
    protected void insertComponent(String name, Component comp) {
        // Only queues the component: the queue is read once, during the first getComponent build,
        // so components inserted later are stored but never shown.
        componentsToAdd.put(name, comp);
    }
    
    /**
     * Tabbed panes, scroll panes and components whose SelfScroll client property is TRUE become
     * tabs as they are. Every other component is wrapped in a BorderLayout panel inside a scroll
     * pane.
     */
    protected void putComponentOnPanel(String name, Component comp) {        
        if (comp instanceof JTabbedPane) {
            tab.addTab(name, comp);
        } else if (comp instanceof JScrollPane) {
            tab.addTab(name, comp);
        } else if (comp instanceof JComponent && Boolean.TRUE.equals(((JComponent) comp).getClientProperty("SelfScroll"))) {
            tab.addTab(name, comp);
        } else {
            final JPanel panel = new JPanel(new BorderLayout());
            if (comp instanceof JComponent) {
            	final JComponent jComp = (JComponent) comp;
            	// The component moves to CENTER, filling the height, only when HasVFill changes
            	// from a non-TRUE value to TRUE; any other change puts it back at NORTH, at its
            	// natural height.
            	jComp.addPropertyChangeListener("HasVFill", new PropertyChangeListener() {					
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if (!Boolean.TRUE.equals(evt.getOldValue()) && Boolean.TRUE.equals(evt.getNewValue())) {
							panel.remove(jComp);
							panel.add(jComp, BorderLayout.CENTER);
						} else {
							panel.remove(jComp);
							panel.add(jComp, BorderLayout.NORTH);				
						}
					}
				});
            }

            // Initial placement follows the current HasVFill value, using the same rule the
            // listener applies to later changes.
            if ((comp instanceof JComponent) && (Boolean.TRUE.equals(((JComponent) comp).getClientProperty("HasVFill")))) {
                panel.add(comp, BorderLayout.CENTER);
            } else {
                panel.add(comp, BorderLayout.NORTH);
            }
            JScrollPane jsp = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            this.tab.addTab(name, jsp);
        }        
    }
    
    /**
     * <p>Stores the line wrap state of the source editor within the {@link ISelectionInfo}.</p>
     *
     * @param collectionToClose collection of <code>IMustBeClosed</code> implementations to be closed
     * @return {@link ISelectionInfo} for this object
     */
    @Override
    public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose) {
        // The wrap flag is stored only in a SimpleSelectionInfo; any other info is returned
        // unchanged.
        ISelectionInfo info = super.persistSelectionInfo(collectionToClose);
        if (info instanceof SimpleSelectionInfo) {
            info.putValue("lineWrap", this.lineWrap.isSelected());
        }
        return info;
    }

    @Override
    public boolean restoreSelectionInfo(ISelectionInfo info) {
        boolean result = super.restoreSelectionInfo(info);
        // A missing or non-Boolean value turns wrapping off. jtp is used directly, so this call
        // needs the source tab to be built and the editor not yet closed.
        lineWrap.setSelected(Boolean.TRUE.equals(info.getValue("lineWrap")));
        this.jtp.setLineWrap(lineWrap.isSelected());
        return result;
    }

}
