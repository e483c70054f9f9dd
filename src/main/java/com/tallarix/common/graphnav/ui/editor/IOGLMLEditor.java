package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.swingbean.dialog.IStateValidator;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * <p>Editor of an <code>oglml</code> {@link Element}, associated with an
 * {@link ISelectionAcceptor}.</p>
 */

public interface IOGLMLEditor extends IMustBeClosed, IStateValidator, IChildWindowParent {

    /**
     * <p>Category for ogScript.</p>
     */
    public static final String CATEGORY_SCRIPT = "ogScript";

    /**
     * <p>Category for style attributes.</p>
     */
    public static final String CATEGORY_STYLE = "Style";

    /**
     * <p>Category for container attributes.</p>
     */
    public static final String CATEGORY_CONTAINER = "Container Attributes";

    /**
     * <p>Category for tag attributes.</p>
     */
    public static final String CATEGORY_TAG = "Tag Attributes";

    /**
     * <p>Get the UI component for a particular category.</p>
     *
     * @param category name of the category for the component
     * @param name     <code>Component</code> name
     * @return the <code>JPanel</code> for the category
     */
    public JPanel getComponentForCategory(String category, String name);

    /**
     * @return the <code>JComponent</code> showing this editor
     */
    public JComponent getComponent();

    /**
     * @return the <code>Element</code> associated with this {@link IOGLMLEditor}
     */
    public Element getExistingElement();

    /**
     * <p>Commit changes that were made in the editor back to the acceptor
     * via {@link ISelectionAcceptor#replaceXML(Element, Element)}.</p>
     *
     * @return the resulting <code>Element</code>
     * @throws ParserConfigurationException if there are parsing problems
     * @throws OGLMLException           if there are any errors replacing the element
     */
    public Element commitChanges() throws ParserConfigurationException, OGLMLException;

    /**
     * @return <code>ISelectionAcceptor</code> associated with this editor
     */
    public ISelectionAcceptor getAcceptor();

    /**
     * @return the {@link Component} for the edited element, or <code>null</code> if there is none
     */
    public Component getComponentBeingEdited();


    /**
     * <p>Register a sub-editor whose component is shown within this editor.</p>
     *
     * @param subEditor the sub editor
     */
    public void addSubEditor(ISubOGLMLEditor subEditor);

    /**
     * <p>Add an {@link IReplacementFixer} applied to the replacement element on commit.</p>
     *
     * @param fixer {@link IReplacementFixer} to add
     */
    public void addReplacementFixer(IReplacementFixer fixer);

    /**
     * <p>Keep track of an {@link IMustBeClosed} instance to be closed along with this editor.</p>
     *
     * @param object <code>IMustBeClosed</code> to clean up
     */
    public void addElementToCleanUp(IMustBeClosed object);

    /**
     * <p>Remove an {@link IReplacementFixer}.</p>
     *
     * @param fixer {@link IReplacementFixer} to remove
     */
    public void removeReplacementFixer(IReplacementFixer fixer);

    /**
     * @param fixerID {@link String} representing the key to search
     * @return <code>true</code> if the fixer is registered otherwise <code>false</code>
     * @see #isFixerRegistered(IReplacementFixer)
     */
    public boolean isFixerRegistered(String fixerID);

    /**
     * @param fixer {@link IReplacementFixer} to check if it is registered
     * @return <code>true</code> if the fixer is registered otherwise <code>false</code>
     * @see #isFixerRegistered(String)
     */
    public boolean isFixerRegistered(IReplacementFixer fixer);

    /**
     * <p>Mark the given fixer id as registered with this editor.</p>
     *
     * @param fixerID id of the fixer
     * @see #isFixerRegistered(String)
     */
    public void setAsRegisteredFixer(String fixerID);

    /**
     * @return <code>true</code> if this editor has been closed
     */
    public boolean isClosed();
}
