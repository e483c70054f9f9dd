package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.context.IContextFactory;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.Map;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * An editor based context factory for a specific element.
 */
public interface IEditableContextFactory<T> extends IContextFactory<T>, ITagEditorProvider {

    /**
     * Property key used to register an IInsertHandler.
     */
    String PROP_INSERT_HANDLER = "InsertHandler";

    /**
     * Returns the components this factory contributes to the toolbar for the given acceptor, as a
     * two-dimensional array.
     */
    JComponent[][] getToolbarComponents(ISelectionAcceptor editGlass);

    /**
     * Edits the context type of the given context
     * 
     * @param factory
     * @param container
     * @param node - the element that represents the context to be edited
     * @param parameters
     * @return whether the edit succeeded
     * 
     */
    boolean editContextType(IStyledElementContext<T> factory, JComponent container, Element node, Map<String, String> parameters);

}
