/*
 * Builds Swing components for markup elements and, when an element belongs to the document being
 * edited, attaches drag-and-drop selection acceptors chosen by tag name. getStyledElement hands
 * dropspot elements to a DropSpotElementFactory and everything else to the default factory. It
 * then tags each resulting JComponent with its source element and context through client
 * properties. Line segment components are registered in the context under a fixed id and kept in
 * sync with the markup: every change to their points rewrites the element's point children. The
 * private createSelectionAcceptor overloads map each container tag to an acceptor kind plus insert
 * flags, skipping components that already are acceptors or carry a dropHelper.
 */
package com.tallarix.common.graphnav.elementfactories;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.AbstractElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.DropSpotElementFactory;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.swingbean.LineSegments;

import java.awt.Component;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Element factory that attaches selection acceptors to grid elements for drag-and-drop editing.
 */
public class DropGridElementFactory
	extends AbstractElementFactory
{
	/**
	 * Id under which a LineSegments component is registered in the context; the registration is
	 * removed again by the cleanup added in getStyledElement.
	 */
	public final static String LINE_SEGMENTS_ID = "com.tallarix.graphnav.lineSegment";

	/**
	 * Builds the components for dropspot elements; this one instance serves every call.
	 */
	private DropSpotElementFactory spotFactory = new DropSpotElementFactory();

	public DropGridElementFactory() {
	}

	@Override
	public java.awt.Component[] getStyledElement(final org.w3c.dom.Element element,
			final IStyledElementContext<Component> context
			)
			throws OGLMLException
			{
		// Dropspot elements skip the document check below and get a DropSpotSelectionAcceptor
		// directly; if the spot factory returns null, control falls through to the default factory
		// instead.
		if (element != null && "dropspot".equals(element.getTagName())) {
			Component[] cps = spotFactory.getStyledElement(element, context);
			if (cps != null) {
				for (Component cp : cps) {
					if (!(cp instanceof ISelectionAcceptor)) {
						if (cp instanceof JComponent) {
							// When the context is flagged as a widget root container, the
							// component is not bound to its element, though it still receives the
							// context.
							if (!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")))
								((JComponent)cp).putClientProperty("XMLElement", element);
							((JComponent)cp).putClientProperty("populatedContext", context);
							Object dropHelper = ((JComponent)cp).getClientProperty("dropHelper");
							// A component that already carries a dropHelper client property keeps
							// it, so no second acceptor is attached.
							if (dropHelper == null) {
								new DropSpotSelectionAcceptor((JComponent)cp, element);
							}
						}
					}
				}
				return cps;
			}
		}
		Component[] returnComponents = DefaultElementFactory.getDefault().getStyledElement(element, context);
		returnComponents = this.applyContainerAttributes(element, context, returnComponents);		
		// Only elements attached to a parent and owned by the document stored in the context under
		// the GridPanel key are made editable; components for any other document are returned
		// without acceptors or client properties.
		if (returnComponents != null && element.getParentNode() != null && 
			element.getOwnerDocument() ==
				context.getAttribute("com.tallarix.rice.graphnav.ui.GridPanel.Document")
			) {
			
			for (final Component found : returnComponents) {
				if (found instanceof LineSegments) {
					context.putElementById(LINE_SEGMENTS_ID, found);
					// When the context runs its cleanup, the id mapping for this segment component
					// is removed, so it is no longer found by id.
					context.addElementToCleanUp(new IMustBeClosed() {
						public void close() {
							context.removeElementById(LINE_SEGMENTS_ID, found);
						}}
					);
					((LineSegments)found).addPropertyChangeListener(LineSegments.PROP_POINTS, new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt)
						{
							Point[] points = (Point[])evt.getNewValue();
							// Matching point children are collected first and removed afterwards
							// because the NodeList from getChildNodes is live; removing inside the
							// loop would shift the indexes and skip every other point.
							Collection<org.w3c.dom.Node> toRemove = new LinkedList<org.w3c.dom.Node>();
							org.w3c.dom.NodeList nl = element.getChildNodes();
							for (int i=0; i< nl.getLength(); i++) {
								org.w3c.dom.Node node = nl.item(i);
								if (node instanceof Element && ((Element)node).getTagName().equals("point")) {
									toRemove.add(node);
								}
							}
							for (org.w3c.dom.Node point : toRemove) {
								element.removeChild(point);
							}
							// A null point array simply clears all point children. Example: new
							// points (10,20) and (30,40) leave exactly two children, point x="10"
							// y="20" and point x="30" y="40", however many there were before.
							if (points != null) {
								for (Point pt : points) {
									Element newPoint = element.getOwnerDocument().createElement("point");
									newPoint.setAttribute("x", String.valueOf(pt.x));
									newPoint.setAttribute("y", String.valueOf(pt.y));
									element.appendChild(newPoint);
								}
							}
							context.setDirty(true);
						}}
					);
				}
				if (found instanceof JComponent) {
					// Unlike the dropspot path, existing XMLElement and populatedContext values
					// are kept here; only missing ones are filled in.
					if (!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")) && 
						((JComponent)found).getClientProperty("XMLElement") == null)
						((JComponent)found).putClientProperty("XMLElement", element);
					if (((JComponent)found).getClientProperty("populatedContext") == null)
						((JComponent)found).putClientProperty("populatedContext", context);
				}
			}
			// Simplegrid, tab and wizard allow insert and read each component's InstantInsert
			// property; flow, borderlayout and drawer allow insert without instant insert; split
			// gets a simple acceptor with no insert; table and abs get their styled acceptors.
			// Other tags get no acceptor.
			if ("simplegrid".equals(element.getTagName())) {
				createSelectionAcceptor(AcceptorType.SIMPLE, returnComponents, element, true, false, true);
			}
			else if ("tab".equals(element.getTagName())) {
				createSelectionAcceptor(AcceptorType.TAB, returnComponents, element, true, false, true);
			}
			else if ("wizard".equals(element.getTagName())) {
				createSelectionAcceptor(AcceptorType.WIZARD, returnComponents, element, true, false, true);
			}
			else if ("table".equals(element.getTagName())) {
				createSelectionAcceptor(AcceptorType.STYLED_TABLE, returnComponents, element);
			}
			else if ("split".equals(element.getTagName())) {
				createSelectionAcceptor(AcceptorType.SIMPLE, returnComponents, element);
			}
			else if (
				"flow".equals(element.getTagName()) ||
				"borderlayout".equals(element.getTagName()) ||
				"drawer".equals(element.getTagName())
				) {
				createSelectionAcceptor(AcceptorType.SIMPLE, returnComponents, element, true, false, false);
			}
			else if ("abs".equals(element.getTagName())) {
				createSelectionAcceptor(AcceptorType.STYLED_ABSOLUTE, returnComponents, element);
			}
		}
		return returnComponents;
	}

	private void createSelectionAcceptor(AcceptorType acceptorType,
				Component[] returnComponents,
				Element element
			)
	{
		// Convenience form with insert and instant insert both off and no per-component
		// InstantInsert lookup.
		createSelectionAcceptor(acceptorType, returnComponents, element, false, false, false);
	}

	private void createSelectionAcceptor(AcceptorType acceptorType,
			Component[] returnComponents,
			org.w3c.dom.Element element,
			boolean insert,
			boolean instantInsert,
			boolean findInstantInsert
			)
	{
		// Components already implementing ISelectionAcceptor, non-JComponents and components with
		// a dropHelper client property are skipped.
		for (Component found : returnComponents) {
			if (
				!(found instanceof ISelectionAcceptor) &&
				found instanceof JComponent
				) {
				Object dropHelper = ((JComponent)found).getClientProperty("dropHelper");
				if (dropHelper == null) {
					if (findInstantInsert) {
						// InstantInsert defaults to true: only an explicit Boolean.FALSE turns it
						// off, so a missing property yields true. Without findInstantInsert the
						// caller's value is used unchanged.
						instantInsert = !Boolean.FALSE.equals(((JComponent)found).getClientProperty("InstantInsert"));
					}
					switch(acceptorType) {
						// Table and absolute acceptors take no insert flags.
						case STYLED_TABLE:
							new StyledTableSelectionAcceptor((JComponent)found, element);
							break;
						case STYLED_ABSOLUTE:
							new StyledAbsoluteSelectionAcceptor((JComponent)found, element);
							break;
						case TAB:
							new TabSelectionAcceptor((JComponent)found, element, insert, instantInsert);
							break;
						case WIZARD:
							// Wizard acceptors always get insert enabled, whatever the insert
							// argument says.
							new WizardContainerSelectionAcceptor((JComponent)found, element, true, instantInsert);
							break;
						case SIMPLE:
							new SimpleContainerSelectionAcceptor((JComponent)found, element, insert, instantInsert);
							break;
					}
				}
			}
		}
	}

	/**
	 * Acceptor kinds chosen per tag in getStyledElement.
	 */
	private enum AcceptorType {
		SIMPLE,
		WIZARD,
		STYLED_TABLE,
		STYLED_ABSOLUTE,
		TAB
	}
}
