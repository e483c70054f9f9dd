package com.tallarix.common.graphnav.serializer.dnd;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;

import org.w3c.dom.Element;

/**
 * Converts an object dropped on an OGLML editor into an OGLML element.
 */
public interface IDropObjectSerializer {
	/**
	 * Get the class or subclass that this can serialize
	 * @return target class / object
	 */
	public Class<?> getTargetClass();
	/**
	 * Whether this serializer can actually serialize the object
	 * @param obj Object to serialize
	 * @return true if this serializer is appropriate for this object
	 */
	public boolean canSerialize(Object obj);

	/**
	 * Convert the dropped object to OGLML
	 * @param editor The editor used for editing the document
	 * @param target The target of the drop
	 * @param event Drop event that is doing this
	 * @param droppedObject Object that was dropped
	 * @return the serialized element, or null
	 */
	public Element serializeDroppedObject(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event, Object droppedObject);
}
