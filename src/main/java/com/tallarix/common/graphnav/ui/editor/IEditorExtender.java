package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;

/**
 * <p>Adds components to an {@link IOGLMLEditor}.</p>
 */
public interface IEditorExtender {

    /**
     * <p>Add components for editing attributes to the given {@link IOGLMLEditor}.</p>
     *
     * @param editor    {@link IOGLMLEditor} to which components will be added
     * @param target    acceptor of the element being edited
     * @param event     <code>ISelectionDropEvent</code> that triggered the action
     * @return <code>true</code> if components were added for this target
     */
    public boolean addAttributesToEditor(final IOGLMLEditor editor,
                                         final ISelectionAcceptor target,
                                         final ISelectionDropEvent event);
}
