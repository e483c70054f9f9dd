/*
 * Adds drag-and-drop to the component picker. A left-button press records the start point, and the
 * first drag event selects the component under the pointer and snapshots every draggable selected
 * component as a ComponentImage with its offset from that point; later drag events follow the
 * pointer. Each drag and release updates the target root pane, which is this pane's own root or
 * the root pane of the registered window under the pointer. Subclasses receive drag and drop
 * through the two abstract hooks, and release resets all drag state afterwards.
 */
package com.tallarix.common.graphnav.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public abstract class AbstractDragableSelectorGlass extends AbstractComponentSelectorGlass {

    private static final long serialVersionUID = 5762995069762829211L;

    /**
     * Latest pointer position during a drag. Null means the pointer has not been dragged since the
     * press, and mouseReleased then treats the release as a plain click.
     */
    protected Point currentPoint = null;

    /**
     * Where the left button went down, in this pane's coordinates; drag image offsets are measured
     * from it.
     */
    protected Point dragStartPoint = null;

    private Collection<ComponentImage> images = new LinkedList<ComponentImage>();

    protected boolean isDragging = false;

    /**
     * Root pane under the pointer, or null when the pointer is over no registered window.
     */
    protected JRootPane targetRootPane;

    /**
     * True while the pointer is inside this pane's bounds.
     */
    protected boolean dragOnSelf;

    /**
     * Windows that can receive drops. The list is shared by all instances and searched in order,
     * so the first showing window that contains the point wins.
     */
    static public LinkedList<Window> windows = new LinkedList<Window>();

    public AbstractDragableSelectorGlass(JRootPane rootPane) {
        super(rootPane);
    }

    /**
     * Images are drawn only while the drop target is this pane's own root; over another window
     * nothing is painted here.
     */
    protected boolean paintDragImages() {
        if (currentPoint != null && hasDragComponents() && (targetRootPane == getRoot()) )
            return true;

        return false;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (paintDragImages() && currentPoint != null && getBounds().contains(currentPoint)) {
            for (ComponentImage image : getDragComponents()) {
                // Each image keeps its grab offset, so the spot where it was grabbed stays under
                // the cursor.
                g.drawImage(image.getComponentImage(), currentPoint.x + image.getMouseOffset().x, currentPoint.y
                        + image.getMouseOffset().y, null);

                g.drawRect(currentPoint.x + image.getMouseOffset().x, currentPoint.y + image.getMouseOffset().y, image
                        .getComponentImage().getWidth(), image.getComponentImage().getHeight());
            }
        }
    }

    /**
     * Inside this pane's bounds the target is the own root. Otherwise the screen position is
     * converted into each showing window's coordinates and tested against a rectangle at (0,0) of
     * the window's size. The deepest component at that point is then climbed to a JComponent,
     * whose root pane becomes the target.
     */
    protected void updateTargetPane(MouseEvent e) {
        if (!getBounds().contains(e.getPoint())) {
            dragOnSelf = false;
            Rectangle rect = new Rectangle();
            for (Window frame : windows) {
                if (frame.isShowing()) {

                    Point myPoint = new Point(e.getLocationOnScreen());
                    SwingUtilities.convertPointFromScreen(myPoint, frame);

                    rect.width = frame.getWidth();
                    rect.height = frame.getHeight();
                    if (rect.contains(myPoint)) {
                        Component comp = SwingUtilities.getDeepestComponentAt(frame, myPoint.x, myPoint.y);
                        while (comp != null && !(comp instanceof JComponent)) {
                            comp = comp.getParent();
                        }
                        if (comp != null) {
                            switchTargetPane(targetRootPane,((JComponent)comp).getRootPane());
                            return;
                        }
                    }
                }
            }
            // No showing window contains the pointer.
            switchTargetPane(targetRootPane,null);
        }else{
            dragOnSelf = true;
            switchTargetPane(targetRootPane, getRoot());
            return;
        }

    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Refreshes the target first, so the drop goes to the pane under the final position.
        updateTargetPane(e);

        isDragging = false;
        // If there was no drag since the press, the superclass handles the release as a selection
        // click.
        if (currentPoint != null) {
            if (targetRootPane != null) {
                if (targetRootPane != getRoot()) {
                    // A foreign target receives the event in its content pane's coordinates.
                    mouseReleased(SwingUtilities.convertMouseEvent(this, e, targetRootPane.getContentPane()), getRoot(),
                            targetRootPane, getDragComponents());
                } else {
                    mouseReleased(e, getRoot(), targetRootPane, getDragComponents());
                }
            }
        } else
            super.mouseReleased(e);

        targetRootPane = null;
        dragOnSelf = false;
        currentPoint = null;
        dragStartPoint = null;
        clearDragComponents();
        // Hover and outlines are cleared and mouseMoved is re-run, so the hover outline matches
        // the pointer after the drop.
        hoverComponent = null;
        setClearAreas(null);

        mouseMoved(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // A press starts a possible drag over this root. super.mousePressed still clears the
        // selection and forwards the press when nothing selectable was hit.
        targetRootPane = getRoot();
        dragOnSelf = true;
        isDragging = false;
        currentPoint = null;
        dragStartPoint = e.getPoint();
        super.mousePressed(e);
    }

    /**
     * Offset from the drag start to the component's top-left corner in this pane. Example: a
     * component at (100,50) with the drag started at (120,60) gives (-20,-10).
     */
    private Point getUpdatedMouseOffset(Component component) {
        Point location = SwingUtilities.convertPoint(component.getParent(), component.getLocation(), this);
        if (location != null && dragStartPoint != null) {
            location.x -= dragStartPoint.x;
            location.y -= dragStartPoint.y;
        }
        return location;
    }

    public boolean isDraggable(Component comp) {
        return isSelectable(comp);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        isDragging = true;
        // Only the first drag event after a press builds the drag set.
        if (currentPoint == null) {
            // try to select new components
            Point contentPoint = SwingUtilities.convertPoint(this, e.getPoint(), getRoot().getContentPane());
            Component foundComp = SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(), contentPoint.x, contentPoint.y);
            Component viewComponent = getViewComponent(foundComp);
            if( viewComponent != null){
                Component[] selection = getSelection();
                Component checkComponent = viewComponent;
                // Looks for a selected component that is viewComponent or one of its ancestors.
                // After the loop, checkComponent is that component, or null when none is found.
                if( selection != null && selection.length > 0){
                    for( Component comp : selection){
                        checkComponent = viewComponent;
                        while(checkComponent != null && checkComponent != comp){
                            checkComponent = checkComponent.getParent();
                        }
                        if( checkComponent == comp) break;
                    }
                }
                // viewComponent is added unless a different, draggable ancestor is already
                // selected. Example: with panel P selected, dragging from a selectable button
                // inside P adds nothing, so P is dragged whole.
                if( checkComponent == null || checkComponent ==viewComponent || !isDraggable(checkComponent)){
                    addToSelection(viewComponent);
                }
            }


            Component[] selection = getSelection();
            Collection<ComponentImage> dragComponents = new LinkedList<ComponentImage>();
            // Only draggable selected components become images, and their offsets are fixed now
            // from dragStartPoint.
            for( Component selComp : selection){
                if( isDraggable(selComp)){
                    dragComponents.add(new ComponentImage(selComp,getUpdatedMouseOffset(selComp)));
                }
            }
            setDragComponents(dragComponents);



        }

        currentPoint = e.getPoint();

        updateTargetPane(e);
        if (targetRootPane != null){
            if (targetRootPane != getRoot()) {
                mouseDragged(SwingUtilities.convertMouseEvent(this, e, targetRootPane.getContentPane()), getRoot(),
                        targetRootPane, getDragComponents());
            } else {
                mouseDragged(e, getRoot(), targetRootPane, getDragComponents());
            }
        }
    }

    protected void clearDragComponents(){
        images.clear();
    }

    protected boolean hasDragComponents(){
        return !images.isEmpty();
    }

    /**
     * Returns a read-only view, so subclasses that receive it cannot change the drag set.
     */
    protected Collection<ComponentImage> getDragComponents() {
        return Collections.unmodifiableCollection(images);
    }

    /**
     * Copies the given images into a new list, so later changes to the caller's collection do not
     * affect the drag.
     */
    protected void setDragComponents(Collection<ComponentImage> images){
        Collection<ComponentImage> replacement = new LinkedList<ComponentImage>();
        replacement.addAll(images);
        this.images = replacement;

    }

    protected abstract void mouseDragged(MouseEvent e, JRootPane source, JRootPane target,
                                         Collection<ComponentImage> images);

    protected abstract void mouseReleased(MouseEvent e, JRootPane source, JRootPane target,
                                          Collection<ComponentImage> images);

    /**
     * Overridable point for reacting to a target change; this version only stores newTarget when
     * it differs from oldTarget.
     */
    protected void switchTargetPane(JRootPane oldTarget, JRootPane newTarget) {
        if (oldTarget == newTarget)
            return;
        targetRootPane = newTarget;
    }

}
