/*
 * Turns a glass pane over a root pane into a component picker. Hovering outlines the nearest
 * selectable ancestor of the component under the pointer, a left-button release toggles it in a
 * selection list, and arrow keys move the selection to the parent, the first selectable descendant
 * or a neighbouring sibling. Subclasses decide what counts as selectable through isSelectable, and
 * getViewComponent climbs the parent chain to find it. Every selection change fires
 * PROP_SELECTION, whose listener recomputes the rectangles that paintComponent outlines. Pointer
 * events that land outside any selectable component are passed to the component underneath through
 * checkAndDispatch, so ordinary controls stay usable.
 */
package com.tallarix.common.graphnav.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public abstract class AbstractComponentSelectorGlass extends TranslucentGlass implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener{

	private static final long serialVersionUID = 5762995069762829211L;

	/**
	 * Fired after each selection change. The new value is a fresh array of the selected components
	 * and the old value is always null, so the event fires even when the contents are unchanged.
	 */
	public static final String PROP_SELECTION = "Selection";

	/**
	 * When false, adding a component first empties the selection, so at most one component is
	 * selected.
	 */
	private boolean allowMultipleSelection = false;

	/**
	 * Outline of hoverComponent in this pane's coordinates, or null when nothing is hovered;
	 * updateClearedRectangles recomputes it.
	 */
	private Rectangle hoverRectangle;

	private Color hoverColor = new Color(200,200,200);

	private Color outlineColor = new Color(0,0,0,100);

	protected Component hoverComponent;

	/**
	 * Selected components, with the most recently added one first; keyPressed starts arrow-key
	 * moves from the head of this list.
	 */
	private LinkedList<Component> selection = new LinkedList<Component>();

	public AbstractComponentSelectorGlass(JRootPane rootPane) {
		super(rootPane);
		// Keeps the painted outlines in step with the selection: every add, remove or clear fires
		// PROP_SELECTION and lands here.
		this.addPropertyChangeListener(PROP_SELECTION,new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateClearedRectangles();
			}

		});

		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addMouseWheelListener(this);
	    // The pane has to be focusable to receive arrow keys; the mouse handlers request focus on
	    // left-button presses and releases.
	    addKeyListener(this);
	    setFocusable(true);
	}

	protected abstract boolean isSelectable( final Component comp);

	/**
	 * Null and already selected components are ignored, so no event fires for them. Example: with
	 * multiple selection off and A selected, adding B leaves the list as [B].
	 */
	protected void addToSelection( final Component comp){
		if( comp == null) return;
		if( !isSelected(comp)){
			if( !isAllowMultipleSelection()) selection.clear();
			selection.addFirst(comp);
			firePropertyChange( PROP_SELECTION, null, getSelection());
		}
	}

	/**
	 * Fires the event only when the component was actually selected.
	 */
	protected void removeFromSelection( final Component comp){
		if( isSelected(comp)){
			selection.remove(comp);
			firePropertyChange( PROP_SELECTION, null, getSelection());
		}
	}

	/**
	 * Returns true when the component ends up selected and false when it was removed.
	 */
	protected boolean toggleSelection( final Component comp){
		if( isSelected(comp)){
			removeFromSelection(comp);
			return false;
		}else{
			addToSelection(comp);
			return true;
		}
	}

	protected boolean isSelected( final Component comp){
		return selection.contains(comp);
	}

	protected void clearSelection(){
		selection.clear();
		firePropertyChange( PROP_SELECTION, null, getSelection());
	}

	/**
	 * Returns a new array, so callers can iterate it while the selection changes.
	 */
	protected Component[] getSelection(){
		return selection.toArray(new Component[selection.size()]);
	}

	/**
	 * Climbs from comp through its parents and returns the first one that isSelectable accepts,
	 * comp itself included, or null when the chain ends without one.
	 */
	protected Component getViewComponent( final Component comp){
		if( comp == null) return null;
		if( isSelectable(comp)) return comp;
		return getViewComponent(comp.getParent());
	}

	/**
	 * Rebuilds the hover rectangle and the clear areas from the current state, converting each
	 * component's bounds from its parent's coordinates into this pane's.
	 */
	protected void updateClearedRectangles(){
		Collection<Rectangle> rectangles = new LinkedList<Rectangle>();
		if( hoverComponent != null && hoverComponent.isDisplayable() && hoverComponent.isVisible()){
			hoverRectangle = SwingUtilities.convertRectangle(hoverComponent.getParent(),hoverComponent.getBounds(),this);
		}else{
			hoverRectangle = null;
			setClearAreas(null);
		}
		for( Component comp : getSelection()){
            rectangles.add(SwingUtilities.convertRectangle(comp.getParent(),comp.getBounds(),this));
		}

		// The clear areas hold only the selection's rectangles; the hover outline is kept
		// separately in hoverRectangle.
		setClearAreas( rectangles.toArray(new Rectangle[rectangles.size()]));
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Hit-tests the content pane at the event's coordinates, then resolves the hit to its
		// selectable ancestor.
		Component foundComp = SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(), e.getX(), e.getY());

		Component viewComponent = getViewComponent(foundComp);
		// A new hover target only refreshes the outlines. The move is forwarded to the component
		// underneath only while the hover target stays the same.
		if( viewComponent != hoverComponent){
			hoverComponent = viewComponent;
			updateClearedRectangles();
		}else if(foundComp != null){
			checkAndDispatch(foundComp, e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Only the left button selects; other buttons are neither handled nor forwarded.
		if( e.getButton() != MouseEvent.BUTTON1) return;
		// Taking focus here lets later arrow keys reach keyPressed.
		requestFocusInWindow();
		Component foundComp = SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(), e.getX(), e.getY());

		Component viewComponent = getViewComponent(foundComp);
		if (viewComponent != null) {
			// Releasing on an already selected component deselects it.
			toggleSelection(viewComponent);
		}else{
			// tab strip of a scrolling tabbed pane: hand the event to the tabbed pane itself
			if( foundComp != null && foundComp.getClass().getName().contains("BasicTabbedPaneUI$ScrollableTabPanel")){
				clearSelection();
				// Without both parent levels there is no target, so the event is dropped.
				if( foundComp.getParent() == null || foundComp.getParent().getParent() == null){
					return;
				}
				foundComp.getParent().getParent().dispatchEvent(SwingUtilities.convertMouseEvent(this, e, foundComp
						.getParent().getParent()));
			}else{
				// A release on plain, unselectable space empties the selection and still reaches
				// the control beneath.
				clearSelection();
				checkAndDispatch( foundComp, e);
			}
		}

	}

	@Override
	public void mousePressed(MouseEvent e) {
		if( e.getButton() != MouseEvent.BUTTON1) return;
		requestFocusInWindow();
		Component foundComp = SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(), e.getX(), e.getY());
		Component viewComponent = getViewComponent(foundComp);
		// Selection happens on release. A press acts only when there is no selectable ancestor: it
		// clears the selection and forwards the press to the control underneath.
		if( viewComponent == null){
            if (foundComp != null && foundComp.getClass().getName().contains("BasicTabbedPaneUI$ScrollableTabPanel")) {
				clearSelection();
				if (foundComp.getParent() == null || foundComp.getParent().getParent() == null) {
					return;
				}
				foundComp.getParent().getParent().dispatchEvent(SwingUtilities.convertMouseEvent(this, e, foundComp
						.getParent().getParent()));
			}else if( foundComp != null){
				clearSelection();
				checkAndDispatch( foundComp,e);
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		//only for the case when the ui is one click away from selection
		Component foundComp =  SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(),e.getX(),e.getY());
		Component viewComponent = getViewComponent(foundComp);
		// Unlike press and release, clicks are not filtered by button here.
		if( viewComponent == null && foundComp != null){
			checkAndDispatch( foundComp,e);
		}
	}

	/**
	 * Enter and exit events follow the same rule as clicks and are forwarded only outside
	 * selectable components.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
        //only for the case when the ui is one click away from selection
        Component foundComp =  SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(),e.getX(),e.getY());
        Component viewComponent = getViewComponent(foundComp);
        if( viewComponent == null && foundComp != null){
            checkAndDispatch( foundComp,e);
        }
    }

	@Override
	public void mouseExited(MouseEvent e) {
	    //only for the case when the ui is one click away from selection
        Component foundComp =  SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(),e.getX(),e.getY());
        Component viewComponent = getViewComponent(foundComp);
        if( viewComponent == null && foundComp != null){
            checkAndDispatch( foundComp,e);
        }
    }

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Wheel events are always forwarded, even over selectable components, so scrolling keeps
		// working while picking.
		Component foundComp = SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(), e.getX(), e.getY());
		if( foundComp != null){
			checkAndDispatch(foundComp,e);
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Moves the selection from startingPoint to its nearest selectable ancestor, recursing past
	 * unselectable parents, and returns false when the chain ends first. Example: S sits inside
	 * unselectable P inside selectable G. The call for P adds G (removing the unselected P changes
	 * nothing), and then S is removed.
	 */
	protected boolean moveSelectionUp( final Component startingPoint){
		if( startingPoint == null ) return false;
		Component comp = startingPoint.getParent();
		if( comp == null || !isSelectable(comp)){ // parent not selectable: keep climbing
			if( moveSelectionUp(comp)){
				removeFromSelection(startingPoint);
				return true;
			}else{
				return false;
			}
		}else{
			removeFromSelection(startingPoint);
			addToSelection(comp);
		}

		return true;
	}

	/**
	 * Checks the direct children first and selects the first selectable one. Only if none is
	 * selectable does it search each child's subtree depth-first, in order. A non-container has no
	 * children and returns false.
	 */
	protected boolean moveSelectionDown( final Component startingPoint){
		if( startingPoint instanceof Container == false) return false;
		Component[] components = ((Container)startingPoint).getComponents();
        for( Component child : components){
			if( isSelectable(child)){
				removeFromSelection(startingPoint);
				addToSelection(child);
				return true;
			}
		}
        for( Component child : components){
            if( moveSelectionDown(child)){
                removeFromSelection(startingPoint);
                return true;
            }
        }

		return false;
	}

	/**
	 * Finds startingPoint's index in its parent, then steps forward or backward with wraparound
	 * until it reaches a selectable sibling. Example: with children [A, S, C], stepping forward
	 * from S visits C, then A, then S again. If neither C nor A is selectable, the walk returns
	 * false and the selection is left unchanged.
	 */
	protected boolean moveSelectionToSibling( final Component startingPoint, boolean forward){
		int oldIndex = -1;
		Container parent = startingPoint.getParent();
		if( parent != null){
			for( int i=0;i<parent.getComponentCount();i++){
				if( parent.getComponent(i) == startingPoint){
					oldIndex = i;
					break;
				}
			}
		}

		// startingPoint has no parent or is not among its parent's children.
		if( oldIndex < 0) return false;
		Component nextComponent = null;
		do{
			// This is reached only after the walk has wrapped around to startingPoint, meaning
			// every sibling was tried.
			if( nextComponent == startingPoint) return false;
			if( forward){
				oldIndex++;
			}else{
				oldIndex--;
			}
			if( oldIndex >= parent.getComponentCount()){
				oldIndex = 0;
			}else if(oldIndex < 0){
				oldIndex = parent.getComponentCount() - 1;
			}
			nextComponent = parent.getComponent(oldIndex);
		}while(nextComponent == startingPoint || !isSelectable(nextComponent));

		removeFromSelection(startingPoint);
		addToSelection(nextComponent);
		return true;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if( e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_LEFT ){
            if (selection.isEmpty()) return;
			// Arrow keys act on the most recently added selected component; with an empty
			// selection they do nothing.
			Component comp = selection.getFirst();
			if( comp == null) return;
			if (e.getKeyCode() == KeyEvent.VK_LEFT) {
				moveSelectionToSibling(comp, false);
			} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
				moveSelectionToSibling(comp, true);
			} else if (e.getKeyCode() == KeyEvent.VK_UP) {
				moveSelectionUp(comp);
			} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
				moveSelectionDown(comp);
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	public boolean isAllowMultipleSelection() {
		return allowMultipleSelection;
	}

	public void setAllowMultipleSelection(boolean allowMultipleSelection) {
		this.allowMultipleSelection = allowMultipleSelection;
	}

	protected Color getOutlineColor(){
		return outlineColor;
	}

	protected Color getHoverColor(){
		return hoverColor;
	}

	protected Color getSelectionColor(){
		return Color.GREEN;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Each outline is three rectangles: a translucent frame one pixel outside, another one
		// pixel inside, and the coloured one on the bounds. Example: bounds (10,10,50,20) give
		// frames at (9,9,52,22), (11,11,48,18) and (10,10,50,20).
		if( hoverRectangle != null){
			g.setColor(getOutlineColor());
			g.drawRect(hoverRectangle.x - 1, hoverRectangle.y -1 , hoverRectangle.width + 2, hoverRectangle.height  + 2);
			g.drawRect(hoverRectangle.x + 1, hoverRectangle.y + 1, hoverRectangle.width - 2, hoverRectangle.height - 2);
			g.setColor(getHoverColor());
			g.drawRect(hoverRectangle.x,hoverRectangle.y,hoverRectangle.width,hoverRectangle.height);
		}
		// Selection outlines come from the clear areas set in updateClearedRectangles.
		Rectangle[] rects = getClearAreas();
		if( rects == null) return;
		for( Rectangle rect : rects){
			g.setColor(getOutlineColor());
			g.drawRect(rect.x - 1, rect.y -1, rect.width + 2, rect.height + 2);
			g.drawRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
			g.setColor(getSelectionColor());
			g.drawRect(rect.x, rect.y, rect.width, rect.height);
		}
	}

}
