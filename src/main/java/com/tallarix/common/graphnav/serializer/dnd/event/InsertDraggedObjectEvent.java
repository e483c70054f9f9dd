package com.tallarix.common.graphnav.serializer.dnd.event;

import com.tallarix.common.graphnav.serializer.dnd.DropSerializerRegistry;
import com.tallarix.common.graphnav.serializer.dnd.IDropObjectSerializer;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IEditorExtender;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * Event launched when an object is dropped on an acceptor
 * <br>
 */
public class InsertDraggedObjectEvent implements ISelectionDropEvent {

/************************************************************************************************
 * INSTANCE VARIABLES
 ***********************************************************************************************/
	private Point dragPoint, dropPoint;
	/**
	 * Keys under which the constructor stores the mouse offset and the dragged object.
	 */
	public	static	final	String	PROP_MOUSE_OFFSET	= "MouseOffset";
	public	static	final	String	PROP_DRAGGED_OBJECT	= "DraggedObject";

	private Object dragged;

	private Map<String, Object> props = null;
/************************************************************************************************
 * CONSTRUCTORS
 ***********************************************************************************************/

	/**
	 * Construct a default InsertDraggedObjectEvent object
	 * @param O		The object being dropped
	 * @param C		The point of the dropping
	 * @param P		The mouse offset, added to the drop point
	 */
	public InsertDraggedObjectEvent(Object O, Point C, Point P) {
		// The drag start is unknown here, so getSelectionStartPoint returns null.
		this(O, null, C, P);
	}

	/**
	 * Construct a default InsertDraggedObjectEvent object
	 * @param O		The object being dropped
	 * @param D		The point where the drag started
	 * @param C		The drop point where the object is going
	 * @param P		The mouse offset, added to the drop point
	 */
	public InsertDraggedObjectEvent(Object O, Point D, Point C, Point P) {
		dragPoint = D;
		dragged = O;
		// Copied so the offset does not change the caller's point. This adds the offset, while
		// BasicSelectionDropEvent subtracts its delta. For example C=(40,60) and P=(5,-3) give
		// (45,57).
		dropPoint = new Point(C);
		if(P != null) {
			dropPoint.x += P.x;
			dropPoint.y += P.y;
			// A null offset or a null object leaves its key absent.
			putEventProp(PROP_MOUSE_OFFSET, P);
		}
		if(O != null) {
			putEventProp(PROP_DRAGGED_OBJECT, O);
		}
	}

/************************************************************************************************
 * INTERFACE METHODS
 ***********************************************************************************************/
	// #####################
	// # (Overrides): ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getSerializedElement(ISelectionAcceptor)
	 */
	@Override
	public Element getSerializedElement(ISelectionAcceptor acceptor) {
		Object comp = dragged;

		// The serializer is chosen by the dragged object. Without one there is nothing to insert
		// and no dialog is shown.
		IDropObjectSerializer ser = DropSerializerRegistry.getDefault().getSerializer(comp);
		if(ser == null) return null;

		// Throwaway editor with no existing element. Each commitChanges call asks the serializer
		// for a new element.
		IOGLMLEditor editor = new AbstractOGLMLEditor(acceptor) {
			JPanel mainTabPanel = new JPanel(new GridBagLayout());
			
			@Override
			public JComponent getComponent() {
				return mainTabPanel;
			}
			
			@Override
			public Element getExistingElement() {
				return null;
			}
			
			@Override
			public Element commitChanges() throws ParserConfigurationException, OGLMLException {
				Element startingTag = ser.serializeDroppedObject(this, acceptor, InsertDraggedObjectEvent.this, comp);
				if(startingTag == null) return null;
				return fixReplacement(startingTag);
			}

			@Override
			public Component getComponentBeingEdited() {
				return null;
			}
			
			@Override
			protected void insertComponent(String name, Component comp) {
				// A null name adds the component with no heading label.
				if(name != null) {
					mainTabPanel.add(new JLabel(name, SwingConstants.CENTER), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				} 
				UIUtils.formatInsetJPanel(comp);
				mainTabPanel.add(comp, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
		};
		boolean somethingAdded = false;

		// The serializer adds its fields before the acceptor.
		if(ser instanceof IEditorExtender) {
			somethingAdded = ((IEditorExtender)ser).addAttributesToEditor(editor, acceptor, this);
		}
		// The acceptor's call comes first in the expression, so it always runs even when the
		// serializer has already added fields.
		somethingAdded = acceptor.addAttributesToEditor(editor, this) || somethingAdded;

		try {
			// With no fields to edit, the element is built at once without a dialog.
			if(!somethingAdded) return editor.commitChanges();

			// Cancel or closing the dialog gives null. Only OK commits.
			if(JOptionPane.showConfirmDialog(SwingUtilities.getRoot(acceptor.getComponent()), editor.getComponent(), "Insert into " + acceptor.getElement().getTagName().toUpperCase() + " Component", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
				return editor.commitChanges();
			}
			return null;
		} catch(Exception e) {
			// Any failure, including from the serializer, is printed and treated as no element.
			e.printStackTrace();
			return null;
		}finally {
			//Don't forget to close it now!
			editor.close();
		}
	}

	// #####################
	// # (Overrides): ISelectionDropEvent
	/**
	 * Get the point where the drag was started (this might be used by the acceptor to determine
	 * what kind of elements can be dropped on this acceptor)
	 * @see ISelectionDropEvent#getSelectionStartPoint()
	 */
	@Override
	public Point getSelectionStartPoint() {
		return dragPoint;
	}

	// #####################
	// # (Overrides): ISelectionDropEvent
	/**
	 * Get the drop point requested by this operation
	 * @see ISelectionDropEvent#getSelectionDropPoint()
	 */
	@Override
	public Point getSelectionDropPoint() {
		return dropPoint;
	}

	// #####################
	// # (Overrides): ISelectionDropEvent
	/**
	 * Since it is dragged and dropped, the mode is 1 (which means drop)
	 * @see ISelectionDropEvent#getMode()
	 */
	@Override
	public int getMode() {
		// Per the interface, 1 is the drop mode.
		return 1;
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getComponent()
	 */
	@Override
	public Component getComponent() {
		// A dragged object that is not a Component gives null.
		return dragged instanceof Component ? (Component)dragged : null;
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
