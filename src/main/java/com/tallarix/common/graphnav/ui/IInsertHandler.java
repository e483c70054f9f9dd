package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.ui.editor.IEditorExtender;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * Describes one kind of element that can be inserted from the toolbar: how it is listed and how
 * its starting tag is built.
 */
public interface IInsertHandler extends IEditorExtender {
    
    /**
     * The icon that best represents this type of node
     */
    public Icon getIcon();

    /**
     * The category to show up in
     */
    public ToolbarCategories.Category getCategory();

    /**
     * A description of the type
     */
    public String getTypeDescription();

    /**
     * @return the name
     */
    public String getName();

    /**
     * Indicates if it can be inserted into the current acceptor,
     * 
     * @param acceptor
     */
    public boolean canInsert(ISelectionAcceptor acceptor);

    /**
     * Creates a base tag for this
     */
    public Element createBaseTag(ISelectionAcceptor acceptor);
    
}
