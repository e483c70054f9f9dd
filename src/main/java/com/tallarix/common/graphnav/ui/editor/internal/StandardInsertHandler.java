/*
 * Maps one integer insert mode to a palette entry for the layout editor. The constructor fixes
 * that entry's label, layered icon, optional toolbar category and tag-specific editor extenders.
 * At insert time, createBaseTag builds an empty element with the mode's tag name in the parent's
 * document. addAttributesToEditor then either hands off to an extender or registers sub-editors
 * and replacement fixers that later fill that element with attributes and children. Every method
 * switches on insertMode, and an extender field is non-null only for the mode whose constructor
 * branch created it. The last chosen directory is kept in a JVM system property, so every instance
 * sees the same value.
 */
package com.tallarix.common.graphnav.ui.editor.internal;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.ToolbarCategories;
import com.tallarix.common.graphnav.ui.ToolbarCategories.Category;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IEditorExtender;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeEditorFactory;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.tags.BorderLayoutContainerEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ButtonTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.DrawerTagEditorProvider;
import com.tallarix.common.graphnav.ui.editor.tags.FlowContainerEditor;
import com.tallarix.common.graphnav.ui.editor.tags.HelpTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.LabelTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.SimpleGridContainerEditor;
import com.tallarix.common.graphnav.ui.editor.tags.TabContainerEditor;
import com.tallarix.common.graphnav.ui.editor.tags.TaskContainingTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.WizardTagEditor;
import com.tallarix.common.lnf.util.LayeredIcon;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * A basic implementation that lets us generate an IInsertHandler instance of a standard type.
 *
 */
public class StandardInsertHandler implements IInsertHandler {

    // ID reported by the replacement fixers of this handler
    public static final String FIXER_ID = StandardInsertHandler.class.getName();

    // Insert mode constants.
    //
    public static final int INSERT_HELP = 0;
    /**
     * Values run from 0 to 13 with no constant equal to 6. Any value not listed here falls into
     * the default branches: no icon or category, a null name and base tag, and false from
     * addAttributesToEditor.
     */
    public static final int INSERT_TAB = 1;
    public static final int INSERT_TABLE = 2;
    public static final int INSERT_TEXT = 3;
    public static final int INSERT_SPLIT = 4;
    public static final int INSERT_ABSOLUTE = 5;
    public static final int INSERT_BUTTON = 7;
    public static final int INSERT_LINES = 8;
    public static final int INSERT_SIMPLE_GRID = 9;
    public static final int INSERT_FLOW = 10;
    public static final int INSERT_BORDER_LAYOUT = 11;
    public static final int INSERT_DRAWER_LAYOUT = 12;
    public static final int INSERT_WIZARD = 13;

    /* Category related constants. */

    /*
     * This is the name for the toolbar category for containers such as tabs,
     * drawers, split panels and wizards
     * */
    public static final String ADVANCED_TOOLBAR_CATEGORY_NAME = "AdvancedContainer";

    /*
     * the name of the overlay image for the toolbar toggle button
     * */
    public static final String ADVANCED_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH = "category-tabsplitndrawer.png";

    /*
     * This is the name for the toolbar category for the containers that group
     * components.
     * */
    public static final String SIMPLE_TOOLBAR_CATEGORY_NAME = "SimpleContainer";

    /*
     * the name of the overlay image for the toolbar toggle button
     * */
    public static final String SIMPLE_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH = "category-gridntable.png";

    /**
     * A constructor that is used to create an instance for a specific type of insert function.
     *
     * @param insertType one of the constants in this class
     */
    public StandardInsertHandler(int insertType) {
        super();
        // Both stay null when the mode matches no case, and then typeIcon stays null as well.
        Icon icon = null;
        Icon overlay = null;
        // Stored before the switch because getName, createBaseTag and addAttributesToEditor all
        // branch on this same value after construction.
        insertMode = insertType;
        switch(insertMode) {
            case INSERT_HELP:
                typeName = "Insert Help";
                // getResource resolves the image name relative to this class's package, so each
                // image must sit beside the class on the classpath.
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-help.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-help.png"));
                // The help mode gets its attribute dialog from this extender alone and joins no
                // toolbar category.
                helpExt = new HelpTagEditor();
                break;
            case INSERT_TAB:
                typeName = "Insert tab component";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-tab.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-tab.png"));
                // Tabs, split panels, drawers and wizards share the advanced category;
                // registerInCategory reuses the category if another handler already registered it.
                registerInCategory(ADVANCED_TOOLBAR_CATEGORY_NAME, ADVANCED_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH);
                tabContainerExt = new TabContainerEditor();
                break;
            // No extender is created for tables; their dialog is the inline sub-editor built in
            // addAttributesToEditor.
            case INSERT_TABLE:
                typeName = "Insert table";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-table.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-table.png"));
                registerInCategory(SIMPLE_TOOLBAR_CATEGORY_NAME, SIMPLE_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH);
                break;
            case INSERT_TEXT:
                typeName = "Insert label";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-label.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-label.png"));
                labelExt = new LabelTagEditor();
                break;
            case INSERT_SPLIT:
                typeName = "Insert split panel";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-split-panel.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-split-panel.png"));
                registerInCategory(ADVANCED_TOOLBAR_CATEGORY_NAME, ADVANCED_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH);
                break;
            // The canvas mode gets no extender and no category, and addAttributesToEditor returns
            // false for it, so no dialog is shown.
            case INSERT_ABSOLUTE:
                typeName = "Insert blank canvas";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-canvas.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-canvas.png"));
                break;
            case INSERT_BUTTON:
                typeName = "Insert a button";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-button.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-button.png"));
                // A button is served by two extenders, and addAttributesToEditor calls both of
                // them.
                buttonExt = new ButtonTagEditor();
                rossTalkExt = new TaskContainingTagEditor();
                break;
            case INSERT_LINES:
                // The description starts with <html>, so Swing components that display it render
                // the line breaks and bold text as a small help note.
                typeName = "<html>Insert line segments." +
                                    "<br/><br/><strong>Quick Help:</strong>" +
                    "<br/>To edit the line widget, hold CTRL or select \"Click on components\" in the toolbar." +
                    "<br/>Double-click within the control boundary to insert a new node." +
                    "<br/>Select a node use hit \"Delete\" to remove it." +
                    "<br/>Select a node and drag it to reposition it." +
                    "<br/></html>";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-lines.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-lines.png"));
                break;
            case INSERT_SIMPLE_GRID:
                typeName = "Insert simple grid";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-simple-grid.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-simple-grid.png"));
                simpleGridExt = new SimpleGridContainerEditor();
                registerInCategory(SIMPLE_TOOLBAR_CATEGORY_NAME, SIMPLE_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH);
                break;
            case INSERT_FLOW:
                typeName = "Insert flow panel";
                icon = new ImageIcon(
                        StandardInsertHandler.class.getResource("insert-wrap-content.png"));
                overlay = new ImageIcon(
                        StandardInsertHandler.class.getResource("overlay-wrap-content.png"));
                flowExt = new FlowContainerEditor();
                registerInCategory(SIMPLE_TOOLBAR_CATEGORY_NAME, SIMPLE_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH);
                break;
            case INSERT_BORDER_LAYOUT:
                typeName = "Insert border layout panel";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-border-layout.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-border-layout.png"));
                borderExt = new BorderLayoutContainerEditor();
                registerInCategory(SIMPLE_TOOLBAR_CATEGORY_NAME, SIMPLE_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH);
                break;
            case INSERT_DRAWER_LAYOUT:
                typeName = "Insert drawer layout panel";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-drawer.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-drawer.png"));
                drawerLayoutExt = new DrawerTagEditorProvider();
                registerInCategory(ADVANCED_TOOLBAR_CATEGORY_NAME, ADVANCED_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH);
                break;
            case INSERT_WIZARD:
                typeName = "Insert a wizard";
                icon = new ImageIcon(StandardInsertHandler.class.getResource("insert-wizard.png"));
                overlay = new ImageIcon(StandardInsertHandler.class.getResource("overlay-wizard.png"));
                registerInCategory(ADVANCED_TOOLBAR_CATEGORY_NAME, ADVANCED_TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH);
                wizardExt = new WizardTagEditor();
                break;
            default:
                break;
        }
        // When both images loaded, the overlay is added as a second layer on a LayeredIcon built
        // from the base icon. The single-image branches fall back to whichever icon is available.
        if (icon != null && overlay != null) {
            LayeredIcon layIcon = new LayeredIcon(icon);
            layIcon.addIcon(overlay);
            typeIcon = layIcon;
        } else if (icon != null) {
            typeIcon = icon;
        } else if (overlay != null) {
            typeIcon = overlay;
        }

    }

    /**
     * Creates an XML element with the given name.
     *
     * @param doc The parent Document
     *
     * @param tagName The tag name of the element
     *
     * @return The constructed element
     */
    protected Element createXMLElement(Document doc, String tagName) {
        // Protected so a subclass can change how elements are made. Every tag this class builds
        // goes through here, except the point elements in the lines fixer, which call
        // createElement on the document directly.
        return doc.createElement(tagName);
    }

    /**
     * Returns the user's chosen directory for loading/saving, if any.
     * @return the user's most recent directory selection for this Java session.
     */
    public File getSelectedDirectory() {
        // Reading a system property makes the choice global to the JVM and lasts only until it
        // exits. The path is not checked for existence.
        String fileStr = System.getProperty("com.tallarix.graphnav.editor.selectedDir");
        if (fileStr != null) {
            return new File (fileStr);
        }
        return null;
    }

    /**
     * Stores the user's chosen directory for loading/saving, if any.
     * @param selectedDirectory the user's most recent directory selection for this Java session.
     */
    public void setSelectedDirectory (File selectedDirectory) {
        if (selectedDirectory == null) {
            // Clearing rather than setting an empty value makes getSelectedDirectory return null
            // again.
            System.clearProperty("com.tallarix.graphnav.editor.selectedDir");
            return;
        }
        // The absolute path is stored, so a relative File is resolved against the working
        // directory at the time it is saved, not when it is read back.
        System.setProperty("com.tallarix.graphnav.editor.selectedDir", selectedDirectory.getAbsolutePath());
    }

    /**
     * Gives the short display name for the mode, or null for an unknown mode.
     */
    public String getName() {
        switch(insertMode) {
            case INSERT_HELP:
                return "Help";
            case INSERT_TAB:
                return "Tab";
            case INSERT_TABLE:
                return "Table";
            case INSERT_TEXT:
                return "Label";
            case INSERT_SPLIT:
                return "Split";
            case INSERT_ABSOLUTE:
                return "Canvas";
            case INSERT_BUTTON:
                return "Button";
            case INSERT_LINES:
                return "Line Segments";
            case INSERT_SIMPLE_GRID:
                return "Simple Grid";
            case INSERT_FLOW:
                return "Flow Panel";
            case INSERT_BORDER_LAYOUT:
                return "Border Layout Panel";
            case INSERT_DRAWER_LAYOUT:
                return "Drawer Layout Panel";
            case INSERT_WIZARD:
                return "Wizard";
            default:
                return null;
        }
    }

    /**
     * The element has no attributes or children yet; the fixers registered by
     * addAttributesToEditor add them later. It is created through the parent's own document
     * because DOM nodes can only be appended into the document that owns them. An unknown mode
     * returns null.
     */
    public Element createBaseTag(ISelectionAcceptor parent) {
        Element retElem = null;
        switch(insertMode) {
            case INSERT_HELP:
                retElem = createXMLElement(parent.getDocument(), "help");
                break;
            case INSERT_TAB:
                retElem = createXMLElement(parent.getDocument(), "tab");
                break;
            case INSERT_TABLE:
                retElem = createXMLElement(parent.getDocument(), "table");
                break;
            case INSERT_TEXT:
                retElem = createXMLElement(parent.getDocument(), "label");
                break;
            case INSERT_SPLIT:
                retElem = createXMLElement(parent.getDocument(), "split");
                break;
            case INSERT_ABSOLUTE:
                retElem = createXMLElement(parent.getDocument(), "abs");
                break;
            case INSERT_BUTTON:
                retElem = createXMLElement(parent.getDocument(), "button");
                break;
            case INSERT_LINES:
                retElem = createXMLElement(parent.getDocument(), "lines");
                break;
            case INSERT_SIMPLE_GRID:
                retElem = createXMLElement(parent.getDocument(), "simplegrid");
                break;
            case INSERT_FLOW:
                retElem = createXMLElement(parent.getDocument(), "flow");
                break;
            case INSERT_BORDER_LAYOUT:
                retElem = createXMLElement(parent.getDocument(), "borderlayout");
                break;
            case INSERT_DRAWER_LAYOUT:
                retElem = createXMLElement(parent.getDocument(), "drawer");
                break;
            case INSERT_WIZARD:
                retElem = createXMLElement(parent.getDocument(), "wizard");
                break;
            default:
                break;
        }
        return retElem;
    }

    /**
     * Add a child number field and checkbox for the specified child tag type.
     * Used for the default insertion of tabs and wizard pages.
     *
     * @param editor The editor to insert the GUI
     * @param type The childTagName.
     *
     * @return true since parameters are always added
     */
    public boolean addChildAbstoEditor(final IOGLMLEditor editor, final String type) {
        // Controls are placed in the panel the editor returns for the "Tag Attributes" category
        // and the "<type> Attributes" section, for example "Tab Attributes".
        JPanel subPanel = editor.getComponentForCategory("Tag Attributes", type + " Attributes");
        // The count defaults to 1 and is kept between 1 and 100 in steps of 1, so at least one
        // child is always generated.
        final JSpinner rows = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        AbstractOGLMLEditor.addParameter(subPanel,
                "Number of " + type + "s",
                rows, false, false);
        final JCheckBox insertAbs = new JCheckBox("Create blank canvases in " + type + "s");
        // Preselected, so blank canvases are created by default and placeholder drop spots are
        // used only when the user unticks the box.
        insertAbs.setSelected(true);
        AbstractOGLMLEditor.addParameter(subPanel, "", insertAbs, false, false);
        // The fixer captures the spinner and checkbox and reads them only when the replacement is
        // applied, so the values used are those shown when the user confirms, not those at
        // registration.
        editor.addReplacementFixer(new IReplacementFixer() {

            public Element fixReplacement(final IOGLMLEditor editor, final Element toBeInserted) throws OGLMLException {
                // For example, with type "Tab", a count of 3 and the box ticked, the element
                // receives three abs children named "Tab 1", "Tab 2" and "Tab 3". With the box
                // unticked, they are dropspot elements instead.
                int numRows = ((Number)rows.getModel().getValue()).intValue();
                for (int i = 0 ; i < numRows ; i++) {
                    Element aDrop;
                    if (insertAbs.isSelected()) {
                        aDrop = createXMLElement(toBeInserted.getOwnerDocument(), "abs");
                    }
                    else {
                        aDrop = createXMLElement(toBeInserted.getOwnerDocument(), "dropspot");
                    }
                    // Names are numbered from 1, so the loop index is offset by one.
                    aDrop.setAttribute("name", type + " " + (i+1));
                    toBeInserted.appendChild(aDrop);
                }
                return toBeInserted;
            }

            public String getFixerID() {
                return FIXER_ID;
            }

        });
        // Controls were always added above, so the caller is always told a dialog is needed.
        return true;
    }

    /**
     * If any attributes are needed by the editor, add them to the given editor and return true.
     * Otherwise, return false to indicate no dialog is needed.
     *
     *
     * @return true if an attribute panel needs to be added, false otherwise.
     */
    public boolean addAttributesToEditor(final IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        // The return value tells the editor whether an attribute dialog is needed. Some branches
        // register a fixer and still return false, so the element is changed on insert without a
        // dialog.
        switch(insertMode) {
            case INSERT_HELP:
                return helpExt.addAttributesToEditor(editor, target, event);
            case INSERT_TAB:
                // The tab extender's own result is ignored. The answer comes from
                // addChildAbstoEditor, which always adds the tab count controls and so always
                // returns true.
                tabContainerExt.addAttributesToEditor(editor, target, event);
                return addChildAbstoEditor(editor, "Tab");
            case INSERT_TABLE:
                // The table sub-editor supplies both the dialog panel through getComponent and the
                // row-and-column filling through fixReplacement.
                editor.addSubEditor(new ISubOGLMLEditor() {
                    private JSpinner cols = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
                    private JSpinner rows = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
                    // Handed to the attribute editor built in getComponent; fixReplacement reads
                    // the maxperrow entry from it.
                    private Map<String, String> currentValues = new HashMap<String, String>();
                    private JCheckBox buttonDefault = new JCheckBox("Fill with buttons");

                    public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                        int numRows = ((Number)rows.getModel().getValue()).intValue();
                        int numCols = ((Number)cols.getModel().getValue()).intValue();
                        String defaultTag = "dropspot";
                        // maxperrow is copied only when present, non-null and not "0". Otherwise
                        // the table gets no maxperrow attribute at all.
                        if (currentValues.containsKey("maxperrow")) {
                            String max = currentValues.get("maxperrow");
                            if (max != null && !"0".equals(max)) {
                                replacement.setAttribute("maxperrow", max);
                            }
                        }
                        // Ticking "Fill with buttons" swaps every cell's tag from dropspot to
                        // button; the cell attributes set below stay the same.
                        if (buttonDefault.isSelected()) {
                            defaultTag = "button";
                        }
                        // For example, 2 rows and 3 columns give two tr children, each holding
                        // three cells. Every cell has weights of 1.0, a span of 1 in both
                        // directions and fill both, so the cells share space evenly.
                        for (int i = 0 ; i < numRows ; i++) {
                            Element tr = createXMLElement(replacement.getOwnerDocument(), "tr");
                            for (int j = 0 ; j < numCols ; j++) {
                                Element td = createXMLElement(replacement.getOwnerDocument(), defaultTag);
                                td.setAttribute("weightx", "1.0");
                                td.setAttribute("weighty", "1.0");
                                td.setAttribute("colspan", "1");
                                td.setAttribute("rowspan", "1");
                                td.setAttribute("fill", "both");
                                tr.appendChild(td);
                            }
                            replacement.appendChild(tr);
                        }
                        return replacement;
                    }

                    public Component getComponent() {
                        // Cleared each time the panel is rebuilt, so a maxperrow value from an
                        // earlier dialog is not applied to this insert.
                        currentValues.clear();
                        JPanel result = new JPanel(new GridBagLayout());
                        AbstractOGLMLEditor.addText(result, "Table Options", true);
                        AbstractOGLMLEditor.addParameter(result, "Rows:", rows, true, false);
                        AbstractOGLMLEditor.addParameter(result, "Columns:", cols, true, false);
                        AbstractOGLMLEditor.addParameter(result, "", buttonDefault, true, false);
                        AbstractOGLMLEditor.addText(result, "Advanced", true);
                        // The descriptor's type string is CLASS_INT with 0 and 16000 appended, and
                        // its default argument is null. AttributeEditorFactory uses it to pick a
                        // suitable editor.
                        IAttributeDescriptor desc = new SimpleAttributeDescriptor(
                                "maxperrow",
                                "Max Elements Per Row",
                                null,
                                IAttributeDescriptor.CLASS_INT +":0:16000",
                                null);
                        // The factory may return null. Then the Advanced section has no field, and
                        // fixReplacement finds no maxperrow entry to copy.
                        IAttributeEditor mprEditor = AttributeEditorFactory.getDefault().getEditorFor(result, desc, currentValues, target.getContext());
                        if (mprEditor != null)
                        {
                            AbstractOGLMLEditor.addParameter(result, mprEditor);
                        }
                        return result;
                    }

                    public String getName() {
                        return "Table Configuration";
                    }

                    public String getFixerID() {
                        return FIXER_ID;
                    }
                });
                return true;
            case INSERT_TEXT:
                return labelExt.addAttributesToEditor(editor, target, event);
            case INSERT_SPLIT:
                editor.addSubEditor(new ISubOGLMLEditor() {
                    // The slider's 0 to 100 value becomes the first child's weight as a fraction
                    // in fixReplacement.
                    private JSlider slider = new JSlider(0, 100);
                    private JComboBox combo = new JComboBox(new String[] { "Horizontal", "Vertical" });
                    private JCheckBox insertAbs = new JCheckBox("Create blank canvases");

                    public Element fixReplacement(IOGLMLEditor editor, Element myElement) throws OGLMLException {
                        // Stored in lower case, so the attribute is either "horizontal" or
                        // "vertical".
                        myElement.setAttribute("orientation", combo.getSelectedItem().toString().toLowerCase());
                        Element firstChild;
                        if (insertAbs.isSelected())
                            firstChild = createXMLElement(myElement.getOwnerDocument(), "abs");
                        else
                            firstChild = createXMLElement(myElement.getOwnerDocument(), "dropspot");
                        // Only the first pane gets a weight. For example, a slider value of 30
                        // writes "0.3", and the default 50 writes "0.5".
                        firstChild.setAttribute("weight", String.valueOf(slider.getValue()/100.0));
                        myElement.appendChild(firstChild);

                        // A new element is made for the second pane; the same kind as the first is
                        // chosen, and it carries no weight attribute.
                        if (insertAbs.isSelected())
                            firstChild = createXMLElement(myElement.getOwnerDocument(), "abs");
                        else
                            firstChild = createXMLElement(myElement.getOwnerDocument(), "dropspot");
                        myElement.appendChild(firstChild);
                        return myElement;
                    }

                    public Component getComponent() {
                        // Each call resets the slider to 50 and re-ticks the canvas box, so
                        // reopening the panel discards earlier choices; the orientation combo
                        // keeps its last selection.
                        slider.setPaintLabels(true);
                        slider.setPaintTicks(true);
                        slider.setMinorTickSpacing(5);
                        slider.setMajorTickSpacing(25);
                        slider.setValue(50);
                        slider.updateUI();
                        insertAbs.setSelected(true);


                        // Labels sit right-aligned in column 0 and controls in column 1, whose
                        // weightx of 1.0 takes any extra width.
                        JPanel mainPanel = new JPanel(new GridBagLayout());
                        mainPanel.add(new JLabel("Orientation: "), new GridBagConstraints(
                                0,0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                new Insets(5, 0, 0, 0), 0, 0));
                        mainPanel.add(combo, new GridBagConstraints(
                                1,0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                new Insets(5, 0, 0, 5), 0, 0));
                        mainPanel.add(new JLabel("Division: "), new GridBagConstraints(
                                0,1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                new Insets(5, 0, 0, 0), 0, 0));
                        mainPanel.add(slider, new GridBagConstraints(
                                1,1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                new Insets(5, 0, 0, 5), 0, 0));
                        mainPanel.add(insertAbs, new GridBagConstraints(
                                1,2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                new Insets(5, 0, 0, 5), 0, 0));
                        return mainPanel;
                    }

                    public String getName() {
                        return "Split Panel Configuration";
                    }

                    public String getFixerID() {
                        return FIXER_ID;
                    }
                });
                return true;
            case INSERT_ABSOLUTE:
                // A canvas needs no dialog, so the element from createBaseTag is inserted
                // unchanged.
                return false;
            case INSERT_BUTTON:
                // The button extender runs first and its result is saved. The task extender is the
                // left operand of ||, so it always runs too, and either one needing a dialog makes
                // the answer true.
                boolean result = buttonExt.addAttributesToEditor(editor, target, event);
                if (rossTalkExt.addAttributesToEditor(editor, target, event) || result) {
                    return true;
                }
                return false;

            case INSERT_LINES: //No attribute dialog.
                // Even though no dialog is requested, this fixer still runs on insert and supplies
                // default line settings. Its fixer ID is null, unlike the other fixers here, which
                // report FIXER_ID.
                editor.addReplacementFixer(new IReplacementFixer() {

                    public String getFixerID() {
                        return null;
                    }

                    public Element fixReplacement(IOGLMLEditor editor, Element replacement)
                    throws OGLMLException {
                        // The line starts with no start arrow, an end arrow and thickness 3. It
                        // also gets two points, (0,0) and (100,100), so a new line runs diagonally
                        // across its bounds.
                        replacement.setAttribute("startarrow", String.valueOf(false));
                        replacement.setAttribute("endarrow", String.valueOf(true));
                        replacement.setAttribute("percent", String.valueOf(true));
                        replacement.setAttribute("thickness", String.valueOf(3));
                        replacement.setAttribute("diagonals", String.valueOf(false));
                        Document doc = replacement.getOwnerDocument();
                        Element point = doc.createElement("point");
                        point.setAttribute("x", "0");
                        point.setAttribute("y", "0");
                        replacement.appendChild(point);
                        point = doc.createElement("point");
                        point.setAttribute("x", "100");
                        point.setAttribute("y", "100");
                        replacement.appendChild(point);
                        return replacement;
                    }

                });
                // False means no dialog is shown, but the fixer registered above has already been
                // added to the editor.
                return false;
            case INSERT_SIMPLE_GRID:
                return simpleGridExt.addAttributesToEditor(editor, target, event);
            case INSERT_FLOW:
                return flowExt.addAttributesToEditor(editor, target, event);
            case INSERT_BORDER_LAYOUT:
                return borderExt.addAttributesToEditor(editor, target, event);
            case INSERT_DRAWER_LAYOUT:
                return drawerLayoutExt.addAttributesToEditor(editor, target, event);
            case INSERT_WIZARD:
                // Wizards work like tabs: the extender's result is ignored and pages named "Page
                // 1", "Page 2" and so on are generated from the shared count controls.
                wizardExt.addAttributesToEditor(editor, target, event);
                return addChildAbstoEditor(editor, "Page");
            default:
                return false;
        }
    }

    /**
     * Always allows insertion.
     */
    public boolean canInsert(ISelectionAcceptor parent) {
        // No check is made on the parent, so this returns true for any parent, null included.
        return true;
    }

    /**
     * Returns an icon that represents this drop type.
     */
    public Icon getIcon() {
        return typeIcon;
    }

    public String getTypeDescription() {
        return typeName;
    }
    /**
     * Set once in the constructor and used by every switch, so one instance always represents a
     * single insert type.
     */
    private int insertMode;
    private String typeName;
    private Icon typeIcon;
    /**
     * Stays null for help, label, canvas, button, lines and any unknown mode, since only the other
     * modes call registerInCategory.
     */
    private Category category;

    /**
     * Each extender is null unless the constructor's branch for the current mode created it.
     * addAttributesToEditor only reads the ones belonging to that mode.
     */
    private IEditorExtender labelExt;
    private IEditorExtender helpExt;
    private IEditorExtender buttonExt;
    private IEditorExtender rossTalkExt;
    private IEditorExtender tabContainerExt;
    private IEditorExtender drawerLayoutExt;
    private IEditorExtender simpleGridExt;
    private IEditorExtender flowExt;
    private IEditorExtender borderExt;
    private IEditorExtender wizardExt;

    @Override
    public Category getCategory()
    {
        return category;
    }

    /**
     * Handlers that name the same category share one Category object. Only the first to register
     * it supplies the overlay image; later calls ignore their imageFileName.
     */
    private void registerInCategory(String categoryName, String imageFileName) {
        Category found = ToolbarCategories.getCategory(categoryName);
        // A category already registered under this name is reused. Otherwise one is registered
        // with the image found next to this class, and the result is stored.
        if(found != null)
        {
            category = found;
        }
        else
        {
            //The category does not exist. create and register it
            category = ToolbarCategories.registerCategory(categoryName, StandardInsertHandler.class.getResource(imageFileName));
        }
    }
  }
