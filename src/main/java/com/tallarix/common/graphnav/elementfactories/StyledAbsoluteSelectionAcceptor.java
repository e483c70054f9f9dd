/*
 * Keeps an absolute-layout styled panel and the XML element behind it in step while the user edits
 * it in a graphical editor. supportsMode decides which drop and edit modes the panel accepts for a
 * given component. selectionDropped then acts on the chosen mode. On a delete it removes the
 * child's XML and rebuilds from the context. On a resize or reposition it rewrites the child's
 * left/top/right/bottom/width/height attributes and the live layout constraints, snapping values
 * to the grid from getGridSize. addToContextMenu adds publishing, proportion-locking and grid
 * items to the popup, plus Z-order items that reorder the XML children and the Swing children
 * together. Every edit marks the context dirty.
 */
package com.tallarix.common.graphnav.elementfactories;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.GridGlass;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.StyledAbsoluteFactory;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p> 
 * A selection acceptor for OGLML absolute styled panels. <br>
 * This class is highly dependent on the underlying XML, and therefore will keep
 * it up to date as elements are put in or dragged around. It is also highly dependent
 * on the actual layout manager that is set on the target component. 
 * </p>
 */

public class StyledAbsoluteSelectionAcceptor extends AbstractSelectionDropAcceptor {
	
	/**
	 * <p>
	 * Constructor for a StyledAbsoluteSelectionAcceptor. <br>
	 * Call this from the factory, with the proper parameters. 
	 * </p>
	 * @param  theComponent -  The actual component being accepted.
	 * @param  theElement   - The XML element for the component.
	 */
	
    public StyledAbsoluteSelectionAcceptor(JComponent theComponent, Element theElement) {
        // The superclass takes the element first and the component second, the reverse of this
        // constructor's parameter order.
        super(theElement, theComponent);
    }

    /**
     * <p>
     * Returns the grid size for this acceptor. If either a context is not available,
     * or if no valid value has been stored into the properties object, this method
     * will default to returning a grid size of 1 (e.g. no snapping). 
     * </p> 
     * @return  The grid size (snapping factor) for this acceptor.
     */
    public int getGridSize() {
    	// A missing context or a "GridSize" attribute that is not an Integer, including null,
    	// falls through to 1. snapDimension treats 1 as no snapping. The "Snap to grid" menu item
    	// stores 20 here.
    	ISimpleContext oldCtx = this.getContext();
    	if (oldCtx != null) {
    		Object gridObj = oldCtx.getAttribute("GridSize");
    		if (gridObj instanceof Integer) {
    			return ((Integer)gridObj).intValue();
    		}
    	}
    	return 1;
    }
    
    /**
     * <p>
     * Overridden method. Determines which modes of acceptance the absolute acceptor supports.
     * Inside a widget root container, only mode 5 is considered.
     * </p>
     * @param  theMode       - The mode of acceptance, see ISelectionDropEvent.
     * @param  theReference  - For move operations, specifies the actual component being moved.
     * @return  True if the mode is supported, false otherwise.
     */
    public boolean supportsMode(int theMode, Component theReference) {
    	
    	// The attribute is read in the context's default scope, so it may have been set on this
    	// panel or found further up.
    	boolean widgetRootContainer = 
    		Boolean.TRUE.equals(this.getContext().getAttribute("WidgetRootContainer"));
    	// Inside a widget root container every mode other than MODE_EDIT is refused, whatever the
    	// reference component.
    	if (widgetRootContainer) {
    		if (theMode != MODE_EDIT)
    			return false;
    		// MODE_EDIT is accepted only when the flag is set in this context's local scope and
    		// absent from the parent-only scope. That means this panel opened the widget root
    		// container, rather than sitting inside one opened above it.
    		if (!Boolean.TRUE.equals(this.getContext().getAttribute(
    				ISimpleContext.FetchScope.FETCH_SCOPE_PARENT_ONLY, "WidgetRootContainer")) &&
    			Boolean.TRUE.equals(this.getContext().getAttribute(
    					ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "WidgetRootContainer")))
    			return true;
    		
    		return false;
    	}
    	
    	// Outside a widget root container, acceptance depends on the numeric mode and, for most
    	// modes, on where the reference component sits.
    	switch (theMode) {
    	// Modes 1 and 2 are accepted without looking at the reference, so they also pass with a
    	// null reference.
    	case 1 : return true;
    	case 2 : return true;
    	// Modes 3 and 4 apply the same test: the reference must be non-null and its direct Swing
    	// parent must be this panel. A grandchild is refused.
    	case 3 : 
    		if (theReference == null) { 
    			return false; 
    		} else
    		if (theReference.getParent() == this.getComponent()) {
    			return true;
    		} else {
    			return false;
    		}
    	case 4 : 
    		if (theReference == null) { 
    			return false; 
    		} else
    		if (theReference.getParent() == this.getComponent()) {
    			return true;
    		} else {
    			return false;
    		}
    	// Mode 5 has two paths. A component carrying an "XMLElement" client property passes when
    	// that element is still attached to a parent and belongs to the document stored under the
    	// GridPanel document attribute. A component without one passes when findParent with true
    	// resolves to this panel.
    	case 5 : 
    		if (theReference == null)
    			return false;
    		if (theReference instanceof JComponent) {
    			Element myElement = (Element)((JComponent)theReference).getClientProperty("XMLElement");
    			if (myElement != null) {
    				if (myElement.getParentNode() != null && 
    					myElement.getOwnerDocument() == this.getContext().getAttribute("com.tallarix.rice.graphnav.ui.GridPanel.Document")) {
    					return true;
    				}
    			} else
    			if (this.findParent(theReference, true) == this.getComponent())
    				return true;
    		}
    		return false;
    	// Mode 6 accepts any JComponent if no ancestor carries a selection acceptor. Otherwise the
    	// reference's XML root must be a direct child of this panel's element. A null reference
    	// fails the instanceof test and returns false.
    	case 6 : 
    		if (theReference instanceof JComponent) {
    			if (this.isTopMostAbs()) {
        			return true;
        		}
    			Element theElement = this.findXMLRootFor((JComponent)theReference);
    			if (theElement != null && theElement.getParentNode() == getElement()) {
    				return true;
    			}
    		}
    		return false;
    	// Mode 7 requires this panel as the resolved parent and excludes components for which
    	// isOrphanNode reports true.
    	case 7 : 
    		if (theReference == null) {
    			return false;
    		}
    		if (this.findParent(theReference, true) == this.getComponent()) {
    			if (isOrphanNode(theReference)) {
    				return false;
    			} else {
    				return true;
    			}
    		} else {
    			return false;
    		}
    	// Mode 8 and any unknown mode are always refused.
    	case 8 : 
    		return false;
    	}
    	return false;        
    }

    /**
     * <p>
     * Subfunction to align/snap all coordinates to the proper grid.
     * </p>
     * @param  theValue      - The value to snap.
     * @param  theGridSize   - The grid size to use. Values <= 1 will cause dimensions not to be changed.
     * @return  The snapped dimension.
     */
    public int snapDimension(int theValue, int theGridSize) {
    	// Rounds to the nearest multiple of the grid size, with halves rounding up. With grid 20:
    	// 47 has rest 7, so it becomes 40. 53 has rest 13, so it becomes 60. 30 has rest 10, so it
    	// becomes 40. Grid sizes of 1 or less, including 0, leave the value untouched and avoid a
    	// modulo by zero.
    	if (theGridSize > 1) {
    		int rest = theValue % theGridSize;
    		// Comparing against a double keeps odd grids exact: with grid 5 the half is 2.5, so
    		// rest 2 rounds down and rest 3 rounds up. A negative value gives a negative rest,
    		// which always rounds toward zero, so -27 becomes -20.
    		if (rest >= (theGridSize / 2.0)) {
    			theValue = theValue - rest + theGridSize;
    		} else {
    			theValue = theValue - rest;
    		}
    	}
    	return theValue;
    }
    
    /**
     * Overridden method
     * @param  theEvent   - Contains all relevant information. 
     * @see com.tallarix.common.graphnav.ui.ISelectionAcceptor#selectionDropped(com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
     */
    
    public void selectionDropped(ISelectionDropEvent theEvent) {
    	// Insertions are handled entirely by the superclass; this class only specialises delete,
    	// resize and reposition.
    	if (theEvent.getMode() == MODE_INSERT) {
    		super.selectionDropped(theEvent);
    	} else
    	if (theEvent.getComponent() != null && theEvent.getMode() == MODE_DELETE) {
    		// findParent with true must resolve to this panel; otherwise another acceptor owns the
    		// component and the event is ignored.
    		if (this.findParent(theEvent.getComponent(),true) != this.getComponent()) {
    			// Wrong component.
    			return ;
    		}
    		// The serialized element may be a nested descendant, so it is climbed until its parent
    		// is this panel's element or the climb leaves the element tree.
    		Element generatedXML = theEvent.getSerializedElement(this);
    		
    		// Walk up to the element that is a direct child of this panel's element.
    		while (generatedXML != null && generatedXML.getParentNode() instanceof Element && generatedXML.getParentNode() != getElement()) {
    			generatedXML = (Element)generatedXML.getParentNode();
    		}
    		// Check to see if this component belongs to the current context, if not, ignore.
    		if (generatedXML == null || generatedXML.getParentNode() != this.getElement()) {
    			return;
    		}
    		// Now remove the XML
    		generatedXML.getParentNode().removeChild(generatedXML);
    		this.markContextDirty();
    		this.getContext().rebuild(this.getRebuildTarget(), new RebuildEvent(this.getComponent()));
    	} else
    	if (theEvent.getComponent() != null && this.findParent(theEvent.getComponent(), false) == this.getComponent()) {
    		int mode = theEvent.getMode();
    		Element generatedXML = theEvent.getSerializedElement(this);
    		if (generatedXML == null) {
    			return;
    		}
    		// Same climb as the delete branch, so the attributes written below always land on the
    		// element that is a direct child of this panel.
    		while (generatedXML.getParentNode() != this.getElement() && generatedXML.getParentNode() instanceof Element) {
    			// Go one deeper and retry...
    			generatedXML = (Element)generatedXML.getParentNode();
    		}
    		// Safety valve
    		if (generatedXML.getParentNode() != this.getElement()) {
    			return;
    		}
    		// Resize only has an effect under AbsoluteLayoutManager; with any other layout the
    		// branch does nothing, and the dirty mark and revalidation below still run.
    		if (mode == MODE_RESIZE) {
    			LayoutManager lm = ((Container)this.getComponent()).getLayout();
    			if (lm instanceof AbsoluteLayoutManager) {
    				
    				// Get the grid size.
    				int gridSize = this.getGridSize();

    				// The rectangle spans the selection's start and drop points in real pixels.
    				// Its x and y are the new top-left corner.
    				Rectangle newBounds = UIUtils.getRectangle(theEvent.getSelectionStartPoint(), 
    						theEvent.getSelectionDropPoint());
    				int deltaX = newBounds.x; 
    				int deltaY = newBounds.y;
    				
    				deltaX = snapDimension(deltaX, gridSize); 
    				deltaY = snapDimension(deltaY, gridSize);
    				
    				// Values stored in the XML are virtual, not pixels, so convert the
    				// bounds to virtual coordinates first.
    				newBounds = ((AbsoluteLayoutManager)lm).realToVirtualBounds(newBounds);
    				// The parent's pixel size is converted too, so that right and bottom distances
    				// are measured in the same virtual units as left and top.
    				Dimension virtualParentBounds = ((AbsoluteLayoutManager)lm).realToVirtualSize(
    						new Dimension(this.getComponent().getWidth(),this.getComponent().getHeight()));
    				// First, try to set the width.
    				int newWidth = snapDimension(newBounds.width, gridSize);
    				int newHeight = snapDimension(newBounds.height, gridSize);	
    				int newLeft = newBounds.x;
    				int newTop = newBounds.y;        				
    				int newBottom = (virtualParentBounds.height - (newTop + newHeight));
    				int newRight = (virtualParentBounds.width - (newLeft + newWidth));
    				newLeft = snapDimension(newLeft, gridSize);
    				newTop = snapDimension(newTop, gridSize);
    				newBottom = snapDimension(newBottom, gridSize);
    				newRight = snapDimension(newRight, gridSize);
    				
    				boolean setRight = false;
    				boolean setBottom = false;
    				boolean setLeft = false;
    				boolean setTop = false;
    				boolean forceHeight = false;
    				boolean forceWidth = false;
    				boolean forceTopLeft = false;
    				// An element with none of the four edge attributes is anchored at the top-left
    				// first. forceTopLeft also makes the left and top constraints overwritten
    				// below, whatever their current values.
    				if (!generatedXML.hasAttribute("left") &&
    					!generatedXML.hasAttribute("right") &&
    					!generatedXML.hasAttribute("bottom") &&
    					!generatedXML.hasAttribute("top")) {
    					// Force a topleft.    						
    					forceTopLeft = true;
    					generatedXML.setAttribute("left","0");
    					generatedXML.setAttribute("top","0");
    				}
    				// Only edge attributes that already exist are rewritten, so the child keeps
    				// its anchoring style, such as right and bottom only.
    				if (generatedXML.hasAttribute("left")) {
    					setLeft = true;
    					generatedXML.setAttribute("left", String.valueOf(newLeft));
    				}
    				if (generatedXML.hasAttribute("top")) {
    					setTop = true;
    					generatedXML.setAttribute("top", String.valueOf(newTop));
    				}
    				if (generatedXML.hasAttribute("bottom")) {
    					setBottom = true;
    					generatedXML.setAttribute("bottom", String.valueOf(newBottom));
    				}
    				if (generatedXML.hasAttribute("right")) {
    					setRight = true;
    					generatedXML.setAttribute("right", String.valueOf(newRight));
    				}
    				// Height is written when the element already has one, or when top and bottom
    				// are not both anchored, because then the height cannot be derived from the
    				// two edges. An element anchored by top alone therefore always gets a height.
    				// Width follows the same rule with left and right.
    				if (generatedXML.hasAttribute("height") || 
    					!setTop || 
    					!setBottom) {
    					forceHeight = true;
    					generatedXML.setAttribute("height", String.valueOf(newHeight));
    				}
    				if (generatedXML.hasAttribute("width") || 
    					!setLeft || 
    					!setRight) {
    					forceWidth = true;
    					generatedXML.setAttribute("width", String.valueOf(newWidth));
    				}
    				// When the component is wrapped in a JViewport, the constraints are registered
    				// on the viewport's parent, the scrolling wrapper that is the panel's real
    				// child.
    				AbsoluteLayoutManager.AbsoluteConstraints ac = ((AbsoluteLayoutManager)lm).getConstraints(theEvent.getComponent());
    				if (ac == null && theEvent.getComponent().getParent() instanceof JViewport) {
    					ac = ((AbsoluteLayoutManager)lm).getConstraints(theEvent.getComponent().getParent().getParent());
    				}
    				// Each constraint field is overwritten only while it holds neither -100002 nor
    				// -100001, so fields holding those values keep them. Left, top, width and
    				// height can be forced past that check by the flags above.
    				if (forceTopLeft || 
    					(ac.left != -100002 &&
    					 ac.left != -100001)) {
    					ac.left = newLeft; // "left"
    				}
    				if (forceTopLeft ||
    					(ac.top != -100002 &&
    					 ac.top != -100001))
    				{ ac.top = newTop; // "top"
    				}
    				if ((ac.bottom != -100002 &&
    					 ac.bottom != -100001)) { 
    					ac.bottom = newBottom; // "bottom"
    				}
    				if ((ac.right != -100002 &&
    					 ac.right != -100001)) {
    					ac.right = newRight; // "right"
    				}
    				if (forceWidth ||
    					(ac.width != -100002 &&
    					 ac.width != -100001)) {
    					ac.width = newWidth; // "width"
    				}    					
    				if (forceHeight ||
    					(ac.height != -100002 &&
    					 ac.height != -100001)) {
    					ac.height = newHeight; // "height"
    				}
    				// Invalidate marks the panel's layout stale so the validate call at the end of
    				// the method lays it out with the new constraints.
    				this.getComponent().invalidate();
    			}
    		} else
    		if (mode == MODE_REPOSITION) {
    			LayoutManager lm = ((Container)this.getComponent()).getLayout();
    			
    			if (lm instanceof AbsoluteLayoutManager) {
    				
    				int gridSize = this.getGridSize();

    				// Find the direct child of this panel that holds the dropped component.
    				Component theComponent = theEvent.getComponent();
    				// The event component may be nested deep inside a child, so the climb stops at
    				// the direct child of this panel, whose bounds are the ones that move.
    				while (theComponent != null && theComponent.getParent() != this.getComponent()) {
    					theComponent = theComponent.getParent();
    				}
    				// All calculations are done in virtual dimensions.
    				Rectangle compBounds = ((AbsoluteLayoutManager)lm).realToVirtualBounds(theComponent.getBounds());
    				Dimension parentSize = ((AbsoluteLayoutManager)lm).realToVirtualSize(this.getComponent().getSize());
    				// First, try to set the width.
    				int newWidth = snapDimension(compBounds.width, gridSize);
    				int newHeight = snapDimension(compBounds.height, gridSize);	
    				// The drop point is converted to virtual coordinates before snapping. Right
    				// and bottom are then derived from the snapped top-left and the snapped size.
    				// For example, with parent height 300, top 40 and height 60, bottom becomes
    				// 200.
    				Point pnt = ((AbsoluteLayoutManager)lm).realToVirtualLocation(theEvent.getSelectionDropPoint());
    				int newLeft = snapDimension(pnt.x, gridSize);
    				int newTop = snapDimension(pnt.y, gridSize);
    				int newBottom = snapDimension(parentSize.height - (newTop + newHeight), gridSize);
    				int newRight = snapDimension(parentSize.width - (newLeft + newWidth), gridSize);
    				newLeft = snapDimension(newLeft, gridSize);
    				newTop = snapDimension(newTop, gridSize);
    				newBottom = snapDimension(newBottom, gridSize);
    				newRight = snapDimension(newRight, gridSize);
    				boolean forceTopLeft = false;
    				if (!generatedXML.hasAttribute("left") &&
    					!generatedXML.hasAttribute("right") &&
    					!generatedXML.hasAttribute("bottom") &&
    					!generatedXML.hasAttribute("top")) {
    					// Force a topleft.    						
    					forceTopLeft = true;
    					generatedXML.setAttribute("left","0");
    					generatedXML.setAttribute("top","0");
    				}
    				if (generatedXML.hasAttribute("left")) {
    					generatedXML.setAttribute("left", String.valueOf(newLeft));
    				}
    				if (generatedXML.hasAttribute("top")) {
    					generatedXML.setAttribute("top", String.valueOf(newTop));
    				}
    				if (generatedXML.hasAttribute("bottom")) {
    					generatedXML.setAttribute("bottom", String.valueOf(newBottom));
    				}
    				if (generatedXML.hasAttribute("right")) {
    					generatedXML.setAttribute("right", String.valueOf(newRight));
    				}
    				// Unlike a resize, width and height attributes are only refreshed when
    				// present, since the size does not change here.
    				if (generatedXML.hasAttribute("height")) {
    					generatedXML.setAttribute("height", String.valueOf(newHeight));
    				}
    				if (generatedXML.hasAttribute("width")) {
    					generatedXML.setAttribute("width", String.valueOf(newWidth));
    				}
    				// The constraints are looked up with the same JViewport fallback as in the
    				// resize branch.
    				AbsoluteLayoutManager.AbsoluteConstraints ac = ((AbsoluteLayoutManager)lm).getConstraints(theEvent.getComponent());
    				if (ac == null && theEvent.getComponent().getParent() instanceof JViewport) {
    					ac = ((AbsoluteLayoutManager)lm).getConstraints(theEvent.getComponent().getParent().getParent());
    				}
    				if (forceTopLeft || 
    					(ac.left != -100002 &&
    					 ac.left != -100001)) {
    					ac.left = newLeft; // "left"
    				}
    				if (forceTopLeft ||
    					(ac.top != -100002 &&
    					 ac.top != -100001))
    				{ ac.top = newTop; // "top"
    				}
    				if ((ac.bottom != -100002 &&
    					 ac.bottom != -100001)) { 
    					ac.bottom = newBottom; // "bottom"
    				}
    				if ((ac.right != -100002 &&
    					 ac.right != -100001)) {
    					ac.right = newRight; // "right"
    				}
    				// Width and height are not forced on a reposition; only left and top can be
    				// forced, via forceTopLeft.
    				if (ac.width != -100002 &&
    					 ac.width != -100001) { 
    					ac.width = newWidth; // "width"
    				}    					
    				if (ac.height != -100002 &&
    					 ac.height != -100001) { 
    					ac.height = newHeight; // "height"
    				}
    				this.getComponent().invalidate();
    			}
    		}   			
    		// These steps run after any resize or reposition branch, and also when the mode
    		// matched neither branch. The dirty flag records the XML change, and validate and
    		// repaint show the new constraints without a rebuild.
    		this.markContextDirty();
    		((Container)this.getComponent()).validate();
    		((Container)this.getComponent()).repaint();
    	}
    }
    
    /**
     * <p>
     * Subfunction to conclude whether the current JComponent is the first one
     * eligible of being a selection acceptor to its parents.
     * </p>
     * @return  True if this is the case, false if not. 
     */
    
    protected boolean isTopMostAbs() {
    	// The search starts at the parent, so the panel's own "dropHelper" property is not
    	// counted. Any ancestor whose "dropHelper" is an ISelectionAcceptor makes this panel a
    	// nested one.
    	Component myComponent = this.getComponent().getParent();
    	// Check to see if there's no other drop proxy assigned to an ancestor further up.
    	while (myComponent != null) {
    		if (myComponent instanceof JComponent) {
    			Object helper = ((JComponent)myComponent).getClientProperty("dropHelper"); 
    			if (helper instanceof ISelectionAcceptor) {
    				return false;
    			}
    		}
    		myComponent = myComponent.getParent();
    	}
    	return true;
    }

    /**
     * <p>
     * Static helper method to lock all proportions of a styled absolute panel virtually.
     * It is also used for setting up a shared session for the web server (the same method,
     * but this time, locking the container).
     * </p>
     * @param  theComponent      - The component to check.
     * @param  invert            - If true, the algorithm will unlock any set values. 
     */

    public static void lockAllProportionsPermanently(Component theComponent, boolean invert) {
    	// The method walks the whole component tree. Absolute panels and table panels write their
    	// current pixel sizes into their XML, and the recursion at the end visits every child
    	// container.
    	if (theComponent instanceof JComponent) {
    		if (theComponent instanceof StyledAbsoluteFactory.AbsolutePanelOGLML) {
    			Rectangle b = theComponent.getBounds();
    			Element absElement = ((StyledAbsoluteFactory.AbsolutePanelOGLML)theComponent).getElement(theComponent);
    			if (absElement != null) {
    				// Locking records the panel's current pixel size as its virtual size, but only
    				// when both dimensions are positive. Unlocking removes the two attributes
    				// whether or not they exist.
    				if (!invert) {
    					if (b.width > 0 && b.height > 0) {
    						absElement.setAttribute("virtualwidth", String.valueOf(b.width));
        					absElement.setAttribute("virtualheight", String.valueOf(b.height));
        				}
        			} else {
        				absElement.removeAttribute("virtualwidth");
        				absElement.removeAttribute("virtualheight");
        			}
    			} 
    			// Write the current child positions back into their XML elements.
    			if (b.width > 0 && b.height > 0) {
    				for (Component c : ((StyledAbsoluteFactory.AbsolutePanelOGLML)theComponent).getComponents()) {
    					Rectangle b2 = c.getBounds();
    					Element myElement = ((StyledAbsoluteFactory.AbsolutePanelOGLML)theComponent).getElement(c);
    					if (b2 != null && myElement != null) {
    						int topDist = b2.y;
        					int leftDist = b2.x;
        					int bottomDist = b.height - (topDist + b2.height);
        					int rightDist = b.width - (leftDist + b2.width);
        					int width = b2.width;
        					int height = b2.height;
        				
        					if (myElement.hasAttribute("left")) {
        						myElement.setAttribute("left",String.valueOf(leftDist));
        					}
        					if (myElement.hasAttribute("right")) {
        						myElement.setAttribute("right",String.valueOf(rightDist));
        					}
        					if (myElement.hasAttribute("top")) {
        						myElement.setAttribute("top",String.valueOf(topDist));
        					}
        					if (myElement.hasAttribute("bottom")) {
        						myElement.setAttribute("bottom",String.valueOf(bottomDist));
        					}
        					if (myElement.hasAttribute("width")) {
        						myElement.setAttribute("width",String.valueOf(width));
        					}
        					if (myElement.hasAttribute("height")) {
        						myElement.setAttribute("height",String.valueOf(height));
        					}
    					}
    				}
    			}
    		} else
    		if (theComponent instanceof StyledTablePanel) {
    			for (Component c : ((StyledTablePanel)theComponent).getComponents()) {
    				// Lock all column proportions. 
    				if (c instanceof JComponent) {
    					if (c.getWidth() == 0 || c.getHeight() == 0) {
    						continue;
    					}
    					Object elem = ((JComponent)c).getClientProperty("XMLElement");
    					if (elem instanceof Element) {
    						((Element)elem).setAttribute("pwidth", String.valueOf(c.getWidth()));
    						((Element)elem).setAttribute("pheight", String.valueOf(c.getHeight()));
    					
    					}
    				}	
    			}
    		}
    	}
    	// The recursion runs for every Container, so the children of absolute and table panels are
    	// visited as well.
    	if (theComponent instanceof Container) {
    		for (Component c : ((Container)theComponent).getComponents()) {
    			lockAllProportionsPermanently(c, invert);
    		}
    	}
    }
    
    /**
     * <p>
     * Overridden method. Top-most absolute components have extra popup menu
     * items for web publishing, locking proportions and grid snapping; children
     * of this panel get Z-order items. 
     * </p>
     * @return true if menu items were added, false otherwise. 
     * @see com.tallarix.common.graphnav.ui.ISelectionAcceptor#addToContextMenu(JPopupMenu, Component)
     */

    public boolean addToContextMenu(JPopupMenu theComponent, final Component selection) {
    	// The superclass adds its items first. returnValue only reports what this method adds, so
    	// the superclass's own result is ignored.
    	super.addToContextMenu(theComponent, selection);
    	boolean returnValue = false;
    	// The publishing, proportion and grid items are offered only on a panel with no
    	// selection-acceptor ancestor.
    	if (this.isTopMostAbs()) {
    		theComponent.addSeparator();
    		final JMenuItem webify = new JMenuItem("Publish for web");
    		webify.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				JLabel lbl = new JLabel();
    				Color myColor = UIManager.getDefaults().getColor("Panel.foreground");
    				if (myColor == null) {
    					myColor = Color.black;
    				}
    				// The look-and-feel panel foreground is packed into a 24-bit RGB integer and
    				// written as hex into the HTML font colour, so the prompt text follows the
    				// theme.
    				int colRGB = myColor.getRed() << 16 | myColor.getGreen() << 8 | myColor.getBlue();
    				lbl.setText("<html><font color=\"#" + Integer.toHexString(colRGB) + "\">Would you like to use a shared session for all connected web clients?</font></html>");
        			JCheckBox jcb = new JCheckBox("Use shared session");
    				jcb.setSelected("true".equals(getElement().getAttribute("sharedsession")));
    				JPanel jp = new JPanel(new BorderLayout());
    				jp.add(lbl, BorderLayout.CENTER);
    				jp.add(jcb, BorderLayout.SOUTH);
    				// Cancelling or closing the dialog returns before anything is written.
    				if (JOptionPane.showConfirmDialog(getComponent(),jp, "Share Web Session?", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
    					return;
    				}
    				// Publishing stores the checkbox choice, locks all proportions and rebuilds
    				// from the panel's parent, so the panel itself is recreated from the updated
    				// XML.
    				getElement().setAttribute("sharedsession",jcb.isSelected() ? "true" : "false");
    				lockAllProportionsPermanently(getComponent(),false);
    				markContextDirty();
    				getContext().rebuild(getComponent().getParent(), new RebuildEvent(StyledAbsoluteSelectionAcceptor.this));
    			}
    		});
    		theComponent.add(webify);
    		returnValue = true;
    		// The label reflects the current state when the menu is built, and the action toggles
    		// that state: a present virtualwidth means invert and unlock.
    		final JMenuItem lockProportions = new JMenuItem(this.getElement().hasAttribute("virtualwidth") ? "Unlock all proportions" : "Lock all proportions");
    		lockProportions.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				lockAllProportionsPermanently(getComponent(),getElement().hasAttribute("virtualwidth"));
    				markContextDirty();
    				getContext().rebuild(getComponent().getParent(), new RebuildEvent(StyledAbsoluteSelectionAcceptor.this));
    			}
    		});
    		theComponent.add(lockProportions);
    		final JCheckBoxMenuItem snapToGrid = new JCheckBoxMenuItem("Snap to grid");
    		// The checkbox starts selected when the context resolves any non-null "GridSize".
    		snapToGrid.setSelected(this.getContext().getAttribute("GridSize") != null);
    		snapToGrid.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				Element element = getElement();
    				IStyledElementContext context = getContext();
    				if ((element == null) || (context == null)) {
    					return; 
    				}
    				// Selecting writes a grid of 20 to the XML and to the local context scope,
    				// where getGridSize reads it. Deselecting removes both, which brings
    				// getGridSize back to 1. No rebuild is triggered.
    				if (snapToGrid.isSelected()) {
    					element.setAttribute("gridsize", "20");
    					context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "GridSize", 20);
    				} else {
    					element.removeAttribute("gridsize");
    					context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "GridSize", null);
    				}
    				markContextDirty();
    			}
    		});
    		theComponent.add(snapToGrid);
    		returnValue = true;
    	}
    	// The Z-order items are offered only for a selection resolved to this panel whose XML root
    	// is a direct child of this panel's element.
    	Component selectionParent = this.findParent(selection, true);
    	if (selection != null && selection instanceof JComponent && 
    	    selectionParent == this.getComponent()) {
    		Element theElement = this.findXMLRootFor((JComponent)selection);
    		if (theElement != null && theElement.getParentNode() == this.getElement()) {
    			// Add in the Z-order menu.
    			theComponent.putClientProperty("SelectionComponent", selection);
    			final JMenuItem moveTop = new JMenuItem("Bring to front");
    			final JMenuItem moveUp = new JMenuItem("Bring forward");
    			final JMenuItem moveDown = new JMenuItem("Send back");
    			final JMenuItem moveBottom = new JMenuItem("Send to bottom");
    			final Element localElement = theElement;
    			ActionListener menuAction = new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				AbsoluteLayoutManager absLayout = null;
        				AbsoluteLayoutManager.AbsoluteConstraints constraints = null;
        				Component comp = getComponent();
        				// The clicked component may be nested, so it is climbed to the panel's
        				// direct child, whose constraints and index are reordered.
        				Component actualSelection = selection;
        				if (comp instanceof Container) {
        					while (actualSelection != null && actualSelection.getParent() != comp) {
        						actualSelection = actualSelection.getParent();
        					}
        					LayoutManager layout = ((Container)comp).getLayout();
        					if (layout instanceof AbsoluteLayoutManager) {
        						absLayout = (AbsoluteLayoutManager)layout;
        						constraints = absLayout.getConstraints(actualSelection);
        					}
        				}    
        				Node theParent = getElement();
        				// Reordering is skipped when the element has a single child node, when the
        				// selection has no absolute constraints, or when the panel has at most one
        				// component.
        				if (theParent.getChildNodes().getLength() == 1 || constraints == null ||
        					((Container)comp).getComponentCount() <= 1) {
        					return;
        				} 		
        				Map<Component,AbsoluteLayoutManager.AbsoluteConstraints> allConstraints = 
        					new HashMap<Component,AbsoluteLayoutManager.AbsoluteConstraints>();
        				List<Component> allComponents = new LinkedList<Component>();
        				int componentPosition = -1;
        				// Every child's constraints are saved so the children can be re-added
        				// after removeAll. The other children are prepended, so the list runs in
        				// reverse container order. For children A,B,C,D with B selected, the list
        				// becomes D,C,A and componentPosition becomes 3 - 1 = 2.
        				for (int i = 0; i < ((Container)comp).getComponentCount(); i++) {
        					Component child = ((Container)comp).getComponent(i);
        					allConstraints.put(child, absLayout.getConstraints(child));
        					if (child == actualSelection) {
        						componentPosition = i;
        					} else {
        						allComponents.add(0, child);
        					}
        				}
        				componentPosition = allComponents.size() - componentPosition;
        				// Now, place that selected child somewhere according to the action.
        				Node siblingBefore = localElement.getPreviousSibling();
        				while (siblingBefore != null && !(siblingBefore instanceof Element)) {
        					siblingBefore = siblingBefore.getPreviousSibling();
        				}
        				Node siblingAfter = localElement.getNextSibling();
        				while (siblingAfter != null && !(siblingAfter instanceof Element)) {
        					siblingAfter = siblingAfter.getNextSibling();
        				}
        				// The element is detached first so that each insert below places it
        				// exactly once.
        				Node theChild = theParent.removeChild(localElement);
        				// Bring to front moves the selection to the end of the list and appends
        				// its element last in the XML, so list order and XML order move together.
        				if (e.getSource() == moveTop) {
        					componentPosition = allComponents.size();
        					theParent.appendChild(theChild); 
        				} else
        				if (e.getSource() == moveBottom) {
        					componentPosition = 0;
        					// The element is placed before the first remaining child node. If none
        					// remains, insertBefore with a null reference appends it.
        					theParent.insertBefore(theChild, theParent.getFirstChild());
        				} else
        				if (e.getSource() == moveDown) {
        					--componentPosition;
        					if (componentPosition < 0) {
        						componentPosition = 0;
        					}
        					// Send back places the element before its previous element sibling.
        					// With no previous sibling it stays at the start.
        					if (siblingBefore == null) {
        						siblingBefore = theParent.getFirstChild();
        					}
        					theParent.insertBefore(theChild, siblingBefore);
        				} else
        				if (e.getSource() == moveUp) {
        					componentPosition++;
        					if (componentPosition > allComponents.size()) {
        						componentPosition = allComponents.size();
        					}
        					// Bring forward inserts before the node that follows the next element
        					// sibling, which puts the element just after that sibling, or appends
        					// it when nothing follows.
        					if (siblingAfter != null) {
        						siblingAfter = siblingAfter.getNextSibling();
        					}
        					if (siblingAfter == null) {
        						theParent.appendChild(theChild);
        					} else {
        						theParent.insertBefore(theChild, siblingAfter);
        					}
        				}
        				markContextDirty();
        				// The selection is reinserted at its new list index, and the container is
        				// refilled in list order with the saved constraints.
        				allComponents.add(componentPosition,actualSelection);
        				((Container)comp).removeAll();
        				for (Component child : allComponents) {
        					((Container)comp).add(child, allConstraints.get(child));
        				}
        				((Container)comp).validate();
        				((Container)comp).repaint();
        				for (int i = 0; i < ((Container)comp).getComponentCount(); i++) {
        					Component child = ((Container)comp).getComponent(i);
        					if (child == actualSelection) {
        						componentPosition = i;
        					}
        				}
        				// A visible GridGlass overlay on the root pane is repainted so that its
        				// drawing matches the new stacking.
        				GridGlass myGlass = GridGlass.getGridGlass(SwingUtilities.getRootPane(getComponent()));
        				if (myGlass != null && myGlass.isVisible()) {
        					myGlass.repaint();
        				}
        			}
        		};
    			moveTop.addActionListener(menuAction);
    			moveUp.addActionListener(menuAction);
    			moveDown.addActionListener(menuAction);
    			moveBottom.addActionListener(menuAction);
    			theComponent.add(moveTop);
    			theComponent.add(moveUp);
    			theComponent.add(moveDown);
    			theComponent.add(moveBottom);
    			// Returns true as soon as the Z-order items are added, whether or not the top-most
    			// items were also added.
    			return true;
    		}
    	}
    	return returnValue;
    }
}
