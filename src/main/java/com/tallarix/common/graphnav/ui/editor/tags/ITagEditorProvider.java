package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IEditorExtender;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;

/**
 * A tag-specific editor extender. canEdit decides whether it applies and must accept an editor
 * whose existing element is null.
 */
public interface ITagEditorProvider extends IEditorExtender {
	/**
	 * Whether this provider adds its attributes for the given editor.
	 * @param editor the editor, whose existing element may be null
	 * @param target
	 * @param event
	 * @return true if this provider applies
	 */
	boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event);
}
