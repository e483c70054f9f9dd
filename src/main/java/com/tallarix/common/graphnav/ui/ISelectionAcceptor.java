package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;

import javax.swing.JPopupMenu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Target that receives dropped selections and edits in the visual editor. It must be closed when
 * no longer needed.
 */
public interface ISelectionAcceptor extends IMustBeClosed {
    /**
     * Context attribute key under which the nearest acceptor is stored. HostAndPortEditor and
     * OGScriptTextAreaContainer both look it up this way.
     */
    public static final String KEY_DROP_ACCEPTOR = ISelectionAcceptor.class.getName();

    /**
     * System property for the selected directory
     */
    public static final String SYS_PROP_SEL_DIR = "com.tallarix.graphnav.editor.selectedDir";

    /**
     * Mode indicators
     */
    public static final int MODE_NONE = 0;
    /**
     * Modes are plain ints passed to supportsMode and to IGlassToolbar.setMode.
     * SUB_MODE_INSTANT_INSERT shares the same number sequence, so every value must stay distinct.
     */
    public static final int MODE_INSERT = 1;
    public static final int MODE_DRAG = 2;
    public static final int MODE_RESIZE = 3;
    public static final int MODE_REPOSITION = 4;
    public static final int MODE_EDIT = 5;
    public static final int MODE_CONTEXT_MENU = 6;
    public static final int MODE_DELETE = 7;
    public static final int SUB_MODE_INSTANT_INSERT = 8;
    public static final int MODE_REPLACE_WITH_DROPSPOT = 9;

    /**
     * The base element
     */
    public IStyledElementContext<Component> getContext();

    /**
     * where the base element was placed
     */
    public Component getComponent();

    public Document getDocument();

    /**
     * The origin of the OGLML structure
     */
    public Element getElement();

    /**
     * called to notify acceptor of selection dropped
     * 
     * @param event
     */
    public void selectionDropped(ISelectionDropEvent event);
    
    /**
     * Checks for the acceptor to add anything to the editor
     * @param editor
     * @param event
     */
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionDropEvent event);
    
    /**
     * Returns the editor to use for the given element.
     */
    public IOGLMLEditor getEditor(Element element);
    
    /**
     * Swaps oldXml for newXml and returns an element. It can fail with OGLMLException.
     */
    public Element replaceXML(Element oldXml, Element newXml) throws OGLMLException;

    /**
     * @param popupMenu
     * @param c
     */
    public boolean addToContextMenu(JPopupMenu popupMenu, Component c);

    /**
     * @param mode
     * @param target
     */
    public boolean supportsMode(int mode, Component target);

    /**
     * Method to trigger a mark of current context dirty
     */
    public void markContextDirty();

    /**
     * Method to trigger the next rebuild to be a complete rebuild.
     */
    public void makeNextRebuildComplete();

    /**
     * Method to trigger a rebuild with the requested method
     * 
     * @param isCompleteRebuild
     */
    public void triggerRebuild(final boolean isCompleteRebuild);
    /**
     * Determines whether or not the requested component can be selected.
     * 
     * @param target
     */
    public boolean canSelectComponent(Component target);
}
