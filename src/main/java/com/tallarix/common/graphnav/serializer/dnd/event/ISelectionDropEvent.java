package com.tallarix.common.graphnav.serializer.dnd.event;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;

import java.awt.Component;
import java.awt.Point;

import org.w3c.dom.Element;

/**
 * Interface for how to create a new serializable object from an existing and/or new object
 * <br>
 */
public interface ISelectionDropEvent {

/************************************************************************************************
 * INTERFACE METHODS
 ***********************************************************************************************/
	/**
	 * Get the serialized element that is about to be appended to the front of the specified acceptor
	 * @param acceptor		The target that is going to be appended to
	 * @return				The appended element (or null)
	 */
	Element getSerializedElement(ISelectionAcceptor acceptor);

	/**
	 * Get the start point of the selection
	 * @return The starting point
	 */
	Point getSelectionStartPoint();

	/**
	 * Get the end point of the selection
	 * @return The ending point
	 */
	Point getSelectionDropPoint();

	/**
	 * Get the mode that this copy was done by
	 * @return The mode (either copy, cut, or drop)
	 */
	int getMode();

	/**
	 * Get the component associated with this copy event (will return null if the copy event is
	 * generated from a selection)
	 * @return The component associated with this copy event (or null)
	 */
	Component getComponent();

	/**
	 * Get a property associated with this event.  Calling this method will return null if nothing
	 * was ever stored in the property list.
	 * @param propName	The property name
	 * @return The property object
	 */
	Object getEventProp(String propName);

	/**
	 * Save an object in the property list for this event.  If the property list does not exist, then a
	 * new property list will be created.
	 * @param propName The property name
	 * @param propValue The value to store in the property list
	 */
	void putEventProp(String propName, Object propValue);
}
