package com.tallarix.common.graphnav.serializer.dnd.event;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;

import java.awt.Component;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.w3c.dom.Element;

/**
 * Default implementation of a ISelectionDropEvent interface.  This is just a straight-forward
 * drop event, without any special considerations.<br>
 */
public class BasicSelectionDropEvent implements ISelectionDropEvent {
/************************************************************************************************
 * INSTANCE VARIABLES
 ***********************************************************************************************/
	private Point startPoint, stopPoint;
	private Component existingComponent;
	private int mode;

	/**
	 * Created on the first putEventProp call; until then every getEventProp call returns null.
	 */
	private Map<String, Object> props = null;
/************************************************************************************************
 * CONSTRUCTORS
 ***********************************************************************************************/
	/**
	 * Construct a default BasicSelectionDropEvent object
	 * @param C		The component being copied
	 * @param S        The starting point of the copy
	 * @param E        The ending point of the copy
	 * @param mode        The mode
	 * @param mouseD    The mouse delta position, subtracted from the ending point
	 */
	public BasicSelectionDropEvent(Component C, Point S, Point E, int mode, Point mouseD) {
		this.startPoint = S;
		this.stopPoint = E;
		existingComponent = C;
		this.mode = mode;

		// The end point is copied before the offset is subtracted, so the caller's point is left
		// as it was. For example E=(100,50) and mouseD=(10,5) give (90,45). With no delta, the
		// stored end point is the caller's own object.
		if(mouseD != null) {
			stopPoint = new Point(E);
			stopPoint.x -= mouseD.x;
			stopPoint.y -= mouseD.y;
		}

	}
/************************************************************************************************
 * INTERFACE METHODS
 ***********************************************************************************************/

	// #####################
	// # (Overrides): ISelectionDropEvent
	/**
	 * Find the XML element attached to the component (or the nearest parent below the acceptor
	 * that has one)
	 * @see ISelectionDropEvent#getSerializedElement(ISelectionAcceptor)
	 */
	@Override
	public Element getSerializedElement(ISelectionAcceptor acceptor) {
		Object x = null;
		Component c2 = existingComponent;
		// A scroll pane or viewport is replaced by its view, so the search starts at the wrapped
		// content.
		if(c2 instanceof JScrollPane) {
			c2 = ((JScrollPane)c2).getViewport().getView();
		}
		else if(c2 instanceof JViewport) {
			c2 = ((JViewport)c2).getView();
		}

		// Climbs the parents until an element is found, the top is reached, or the acceptor's
		// component is met. The acceptor's own property is never read.
		while(x == null && c2 != null && c2 != acceptor.getComponent()) {
			if(!(c2 instanceof JComponent)) {
				c2 = c2.getParent();
			}
			else {
				x = ((JComponent)c2).getClientProperty("XMLElement");
				if(x == null) {
					c2 = c2.getParent();
				}
			}
		}
		// A non-null property that is not an Element stops the climb and still yields null.
		return x instanceof Element ? (Element)x : null;
	}

	// #####################
	// # (Overrides): ISelectionDropEvent
	/**
	 * Get the start point of this selection
	 * @see ISelectionDropEvent#getSelectionStartPoint()
	 */
	@Override
	public Point getSelectionStartPoint() {
		return startPoint;
	}

	// #####################
	// # (Overrides): ISelectionDropEvent
	/**
	 * Get the end point of this selection
	 * @see ISelectionDropEvent#getSelectionDropPoint()
	 */
	@Override
	public Point getSelectionDropPoint() {
		return stopPoint;
	}

	// #####################
	// # (Overrides): ISelectionDropEvent
	/**
	 * Get the mode of the copy
	 * @see ISelectionDropEvent#getMode()
	 */
	@Override
	public int getMode() {
		return mode;
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getComponent()
	 */
	@Override
	public Component getComponent() {
		return existingComponent;
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getEventProp(String)
	 */
	@Override
	public Object getEventProp(String propName) {
		if(props == null) return null;
		return props.get(propName);
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#putEventProp(String, Object)
	 */
	@Override
	public void putEventProp(String propName, Object propValue) {
		if(props == null) {
			props = new HashMap<String, Object>();
		}
		props.put(propName, propValue);
	}
}
