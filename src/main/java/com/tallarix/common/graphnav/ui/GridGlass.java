/*
 * Turns a root pane's layered pane into an editing surface for a GridPanel. A glass component in
 * the palette layer catches mouse, key and drop events and turns them into selection-drop events
 * for ISelectionAcceptor objects, which it finds by walking up the Swing tree from the component
 * under the pointer. The static installGlass and uninstallGlass add and remove the glass, asking
 * for a password when the panel is edit-locked. The requested mode, together with the edge that
 * mouseMoved picks, decides whether a drag inserts, moves, resizes or goes through to the
 * component beneath. A saved path of child indices lets reloaded() reselect an equivalent
 * component after a rebuild, and copy and paste share a static buffer across all glasses.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.elementfactories.StyledAbsoluteSelectionAcceptor;
import com.tallarix.common.graphnav.serializer.dnd.event.BasicSelectionDropEvent;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.serializer.dnd.event.InsertDraggedObjectEvent;
import com.tallarix.common.graphnav.serializer.dnd.event.InsertHandlerSelectionDropEvent;
import com.tallarix.common.graphnav.ui.editor.OGLMLEditDialog;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.lnf.util.SerializableWrapper;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.NodeDataTracker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * A glass pane that provides all of the underlying functionality for the 
 * <CODE>GridEditor</CODE> application.  This glass pane will dispatch selection
 * to appropriate selection acceptors found within the application and allow new 
 * elements to be drawn into the document.
 */
public class GridGlass
    extends ElementDragGlass
{
    /**
     * A custom cursor used to indicate that a drop cannot occur at the current location.
     */
    private static Cursor invalidCursor = null;
    
    /**
     * A source IMAGE used to indicate that drawn element is connecting 
     * to far side of selected object.
     */
    private static Image topImg = null, botImg = null, leftImg = null, rightImg = null;
    
    /**
     * Class designed to keep information for getValidTarget to be used by its caller
     *
     */
    protected static class TargetInfo
    {
        /**
         * Acceptor that agreed to handle the requested mode.
         */
        private ISelectionAcceptor acceptor;
        /**
         * Component the acceptor agreed to handle. getValidTarget may have reached it by climbing
         * up from the dragged component, so it can be an ancestor of that component rather than
         * the component itself.
         */
        private Component component;
        /**
         * Leaves both fields null until the setters fill them.
         */
        public TargetInfo()
        {
            super();
        }
        public TargetInfo( ISelectionAcceptor _acceptor, Component _component )
        {
            super();
            acceptor = _acceptor;
            component = _component;
        }
        public ISelectionAcceptor getAcceptor() {
            return acceptor;
        }
        public void setAcceptor( ISelectionAcceptor aAcceptor ) {
            this.acceptor = aAcceptor;
        }
        public Component getComponent() {
            return component;
        }
        public void setComponent( Component aComponent ) {
            this.component = aComponent;
        }
    }
    
    /**
     * Retrieves the GridGlass instance from the passed root, if available.
     * @param root The root pane to search for a grid glass.
     * @return A GridGlass installed on the passed root, or null if no glass available.
     */
    public static GridGlass getGridGlass(JRootPane root)
    {
        if ( root == null )
            return null;
        // Only the palette layer is searched, because installGlass puts the glass there. The first
        // GridGlass found is returned and any later ones are ignored.
        Component [] comps = root.getLayeredPane().getComponentsInLayer(JLayeredPane.PALETTE_LAYER.intValue());
        if ( comps != null )
        {
            for (Component comp : comps)
            {
                if (!(comp instanceof GridGlass))
                    continue;
                GridGlass glass = (GridGlass)comp;
                return glass;
            }
        }
        return null;
    }
    
    /**
     * Installs a GridGlass onto the passed rootPane if available.
     * @param root The root pane whose contents will be editable with the grid glass.
     * @return true if the root was targeted for a glass.
     */
    public static boolean installGlass( JRootPane root )
    {
        if ( root == null )
            return false;
        // The root must opt in by holding Boolean.TRUE under the GridPanel client property. A
        // missing or non-Boolean value returns false before anything is installed.
        if ( !Boolean.TRUE.equals(root.getClientProperty("GridPanel")) )
        {
            return false;
        }
        Object gridObject = root.getClientProperty("GridPanelComponent");
        // The glass reads its name, grid size and printable area from a GridPanel.
        if ( !(gridObject instanceof GridPanel) )
        {
            return false;
        }
        
        // If the grid panel is a panel, then it supports editlocking.
        // If the panel is editlocked, then unlock it so we can edit.
        // If it isn't, then just leave it.
        if ( gridObject instanceof GridPanel )
        {
            // The password prompt appears only for an edit-locked panel. If a glass is already on
            // this root and showing, the method reports success straight away, with no prompt and
            // no new install.
            if ( ((GridPanel)gridObject).isEditLocked() )
            {
                // But first, if the glass is already installed, then 
                // we don't need to unlock it.
                GridGlass existing = getGridGlass(root);
                if ( existing != null )
                {
                    if ( existing.isShowing() )
                        return true;
                }
                // The label and password field are shown together in one OK/Cancel dialog. Any
                // answer other than OK, including closing the dialog, returns false and installs
                // nothing.
                JLabel label = new JLabel("Please provide editing password:");
                JPasswordField jpf = new JPasswordField();
                int response = JOptionPane.showConfirmDialog(root,
                   new Object[]{label, jpf},
                   "Edit Locked", JOptionPane.OK_CANCEL_OPTION);
                if (response != JOptionPane.OK_OPTION)
                    return false;
                // Now try to unlock.
                if ( !((GridPanel)gridObject).isUnlocked( new String(jpf.getPassword())) )
                {
                    // The panel rejected the entered text, so no glass is installed and the root
                    // stays as it was.
                    return false;
                }
            }
        }
        // An existing glass, hidden or not, is reused: it is made visible, put into insert mode,
        // repainted and given focus. Every GridGlass in the layer is treated this way. In this
        // reuse case the method still returns false, so true means either the showing-glass
        // shortcut above or a newly created glass.
        boolean glassFound = false;
        Component [] comps = root.getLayeredPane().getComponentsInLayer(JLayeredPane.PALETTE_LAYER.intValue());
        if ( comps != null )
        {
            for (Component comp : comps)
            {
                if (comp instanceof GridGlass)
                {
                    GridGlass glass = (GridGlass)comp;
                    glass.setVisible(true);
                    glass.setMode(ISelectionAcceptor.MODE_INSERT);
                    glass.repaint();
                    glass.requestFocus();
                    glassFound = true;
                }
            }
        }

        if ( !glassFound )
        {
            // The new glass goes into the palette layer at the root's full size. It therefore lies
            // above the content pane and gets mouse events before the document components do.
            final GridGlass glass = new GridGlass(root, (GridPanel)gridObject);
            root.getLayeredPane().setLayer(glass, JLayeredPane.PALETTE_LAYER.intValue());
            root.getLayeredPane().add(glass);
            glass.setSize(root.getSize());
            final JRootPane rootPane = root;
            // Keeps the glass tied to the root. A resize gives the glass the root's new size,
            // clears the selection and repaints. Hiding the root uninstalls the glass, and showing
            // it again makes the glass visible.
            ComponentListener listener = new ComponentListener()
            {

                public void componentHidden(ComponentEvent arg0)
                {
                    // The cast holds because this listener is only ever added to the root pane, at
                    // the addComponentListener call further down.
                    uninstallGlass((JRootPane)arg0.getComponent());
                }

                public void componentMoved(ComponentEvent arg0)
                {
                }

                public void componentResized(ComponentEvent arg0)
                {
                    glass.setSize(arg0.getComponent().getSize());
                    glass.clearSelection();
                    glass.repaint();
                }

                public void componentShown(ComponentEvent arg0)
                {
                    glass.setVisible(true);
                }
            };
            // When the glass stops showing, this listener uninstalls it from the root captured in
            // rootPane. That removes the glass and its size listener, not just hides it.
            glass.addHierarchyListener(new HierarchyListener()
            {
                public void hierarchyChanged(HierarchyEvent e)
                {
                    if ( !e.getComponent().isShowing() )
                    {
                        // The listener removes itself first, so it uninstalls only once. The
                        // uninstall waits until AWT has finished walking the hierarchy it changes.
                        e.getComponent().removeHierarchyListener(this);
                        SwingUtilities.invokeLater(() -> GridGlass.uninstallGlass(rootPane));
                    }
                }
            });
            // The listener is stored on the glass so that uninstallGlass can find it and detach it
            // from the root. Without it, the root would keep resizing and repainting a glass that
            // had been removed.
            glass.putClientProperty("RootSizeListener", listener);
            root.addComponentListener(listener);
            glass.setVisible(true);
            glass.repaint();
            glass.requestFocus();
            // The panel keeps a reference to its glass. uninstallGlass sets it back to null.
            if ( gridObject instanceof GridPanel )
            {
                ((GridPanel)gridObject).setGlass( glass );
            }
            return true;
        }
        return false;
    }
    
    /**
     * Removes the grid glass from the passed root pane.
     * @param root The root pane whose glass will be removed.
     */
    public static void uninstallGlass( JRootPane root )
    {
        if ( root == null )
            return;
        // The panel's link to its glass is cleared first, even when no glass is found in the layer
        // afterwards.
        Object gridObject = root.getClientProperty("GridPanelComponent");
        if ( gridObject instanceof GridPanel )
        {
            ((GridPanel)gridObject).setGlass(null);
        }
        Component [] comps = root.getLayeredPane().getComponentsInLayer(JLayeredPane.PALETTE_LAYER.intValue());
        if ( comps != null )
        {
            for (Component comp : comps)
            {
                if (comp instanceof GridGlass)
                {
                    // The shared static copy buffer is dropped when the glass that filled it is
                    // the one being removed.
                    if ( copiedGlass == comp )
                    {
                        copiedGlass = null;
                        copySelection = null;
                    }
                    // Closing, detaching the size listener and removing the glass from the layer
                    // happen only for a glass that is not already closed. A glass that was closed
                    // earlier is skipped here.
                    if (!((GridGlass)comp).isClosed())
                    {
                        ((GridGlass)comp).close();
                        Object listen = ((GridGlass)comp).getClientProperty("RootSizeListener");
                        if ( listen instanceof ComponentListener )
                        {
                            root.removeComponentListener((ComponentListener)listen);
                        }
                        // After removal the root is validated and its content pane repainted, so
                        // the overlay and its outlines disappear from the screen.
                        root.getLayeredPane().remove(comp);
                        root.validate();
                        root.getContentPane().repaint();
                    }
                }
            }
        }
    }


    /**
     * The current resize style being used.  One of the RESIZE_* type constants, or
     * <code>RESIZE_NONE</code> if no style is being used.
     */
    private int resizeType = RESIZE_NONE;
    
    /**
     * Requested editing mode, compared against the ISelectionAcceptor MODE_* constants. It starts
     * at 2 and changes through setMode. getMode may report a different value while a move is under
     * the pointer.
     */
    private int mode = 2;

    /**
     * Pane used to guide the creation of new elements within the document.
     */
    private IInsertHandler insertHandler;

    /**
     * Created in the constructor and shown or hidden along with the glass. Its active target is
     * the acceptor outlined in orange by paintComponent.
     */
    private IGlassToolbar toolbar = null;

    /**
     * Child indices from the saved component up to the content pane, pushed deepest first, so
     * reloaded() pops them from the content pane downward. A -1 at the bottom means "end in the
     * first child". Example: component at index 2 of a panel at index 0 of the content pane, saved
     * with the marker, gives pops 0, 2, -1.
     */
    private Stack<Integer> selectionPath = new Stack<Integer>();

    /**
     * Set the current insert handler to be used for inserting elements
     * onto the document.
     * @param handler The handler to be used.
     */
    public void setInsertHandler(IInsertHandler handler)
    {
        insertHandler = handler;
    }
    
    /**
     * Returns the current insert handler being used on the document.
     * @return The current insert handler used.
     */
    public IInsertHandler getInsertHandler()
    {
        return insertHandler;
    }

    /**
     * Save the current selection (if there is one) so that it can be restored
     * later.
     */
    private void saveSelection()
    {
        // Only the first selected component is remembered. An empty or null selection leaves the
        // previous path in place.
        Component [] comps = getSelection();
        if ( comps == null || comps.length == 0 )
            return;
        saveSelection(comps[0], false);
    }

    private void saveSelection(Component check, boolean restoreToLastChild)
    {
        // The path is rebuilt from scratch each time. A null component leaves it empty, so
        // reloaded() then falls back to matching XML elements.
        selectionPath.clear();
        if ( check == null )
            return;
        Container cont;
        if ( restoreToLastChild )
            selectionPath.push(-1);
        // Climbs until it reaches the content pane. If the component is not inside the content
        // pane, the walk goes on to its top ancestor, and the stored indices start from there.
        while ( check != null && check != getRoot().getContentPane() )
        {
            cont = check.getParent();
            if ( cont != null )
            {
                // The child's index is found by comparing identity against each of the parent's
                // children in order.
                for ( int i = 0; i < cont.getComponentCount(); i++ )
                {
                    if ( cont.getComponent(i) == check )
                    {
                        selectionPath.push(i);
                        break;
                    }
                }
            }
            check = cont;
        }
    }

    /**
     * Causes the Grid Toolbar, if there is one, to update itself.
     */
    public void updateToolbar()
    {
        // Without a toolbar there is no active target to keep current.
        if ( toolbar == null )
            return;
        Component [] comps = getSelection();
        ISelectionAcceptor target = null;
        if ( comps != null )
        {
            // Each showing selected component is looked up in turn, and the result for the last
            // showing one wins, even when that result is null.
            for ( Component check : comps )
            {
                if ( check.isShowing() )
                {
                    target = getFirstPossibleTarget(check);
                }
            }
        }
        
        // Nothing usable is selected: search down from the content pane
        // for the first acceptor.
        if ( target == null )
        {
            Component check = getRoot().getContentPane();
            while ( target == null && check != null )
            {
                target = getFirstPossibleTarget(check);
                if ( target == null )
                {
                    // special case - if there is only one child, then
                    // immediately navigate into child since it's likely this
                    // was a layout placeholder.
                    if ( check instanceof Container && ((Container)check).getComponentCount() == 1 )
                    {
                        check = ((Container)check).getComponent(0);
                    }
                    else if ( check instanceof JScrollPane )
                    {
                        // A scroll pane is entered through its viewport's view, not through its
                        // own children such as the viewport and scroll bars.
                        check = ((JScrollPane)check).getViewport().getView();
                    }
                    else if ( check instanceof JTabbedPane )
                    {
                        // Only the tab currently selected is searched. Hidden tabs are never given
                        // to the toolbar.
                        check = ((JTabbedPane)check).getSelectedComponent();
                    }
                    else
                        check = null;
                }
            }
        }
        // A null target is passed to the toolbar as is. The repaint lets paintComponent redraw the
        // orange outline around whatever target is now active.
        toolbar.setActiveTarget(target);
        repaint();
    }

    /**
     * An internal flag that indicates if this glass pane has been closed and 
     * will no longer respond to user input.
     */
    private boolean closed = false;
       
    /**
     * Indicates if this component has/will be closed.
     * @return true if this component is closed.
     */
    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Indicates that this component should be closed, causing all controls of the
     * GridGlass to be removed.  Closed controls cannot respond to user input in
     * any way.
     */
    public void close()
    {
        // Repeated calls return at once, so the toolbar and editor dialog are closed only one
        // time.
        if ( closed )
            return;
        closed = true;
        // The hover target, drag images and selection are cleared so that nothing stays painted.
        // Then the toolbar and the editor dialog opened from this glass are shut.
        super.hoverComponent = null;
        clearDragComponents();
        clearSelection();
        if ( toolbar != null )
        {
            toolbar.hideDialog();
            toolbar.close();
        }
        if ( editDialog != null && editDialog.getDialog() != null )
        {
            editDialog.close();
            editDialog = null;
        }
    }
    
    /**
     * Grid size, in pixels
     */
    private Integer gridSize = null;
        
    /**
     * A rectangle used internally that represents the actual selected 
     * part of the document that will print.
     */
    private Rectangle visibleRectangle = null;
    
    // These constants define a component's resize style.
    /**
     * Indicates that no resizing is occurring.
     */
    public static final int RESIZE_NONE     = 0;
    
    /**
     * Indicates that resizing should occur from the north edge of the
     * component.
     */
    public static final int RESIZE_N        = 1;

    /**
     * Indicates that resizing should occur from the south edge of the
     * component.
     */
    public static final int RESIZE_S        = 2;

    /**
     * Indicates that resizing should occur from the east edge of the
     * component.
     */
    public static final int RESIZE_E        = 3;

    /**
     * Indicates that resizing should occur from the west edge of the
     * component.
     */
    public static final int RESIZE_W        = 4;
    
    /**
     * Indicates that resizing should occur from the northeast corner of the
     * component.
     */
    public static final int RESIZE_NE       = 5;

    /**
     * Indicates that resizing should occur from the northwest corner of the
     * component.
     */
    public static final int RESIZE_NW       = 6;

    /**
     * Indicates that resizing should occur from the southeast corner of the
     * component.
     */
    public static final int RESIZE_SE       = 7;

    /**
     * Indicates that resizing should occur from the southwest corner of the
     * component.
     */
    public static final int RESIZE_SW       = 8;

    /**
     * Indicates that the component should be moved, not resized.
     */
    public static final int RESIZE_MOVE     = 9;
    
    /**
     * The dialog being used to edit the contents of the OGL document that
     * this glass is currently operating upon.
     */
    private OGLMLEditDialog editDialog = null;
    /**
     * A rectangle that represents the outline of the original component
     * being resized - this is used to relay the resizing operation back 
     * to the target of the resize when the resize is completed.
     */
    private Rectangle resizeRectangle = null;

    /**
     * Sets the editing mode and removes selections that are not valid in it.
     * @param mode The new mode.
     */
    public void setMode(int mode)
    {
        // A pending resize outline belongs to the previous mode, so it is dropped.
        resizeRectangle = null;
        this.mode = mode;
        // Selected components that isSelectable rejects under the new mode are removed. Because
        // isSelectable reads getMode(), the new mode must be stored before this loop runs.
        Component [] sel = getSelection();
        if ( sel != null )
        {
            for ( Component comp : sel )
            {
                if ( !isSelectable(comp) )
                    removeFromSelection(comp);
            }
        }
        // Keeps the toolbar's mode controls in step with the requested mode.
        toolbar.setMode(mode);
    }
    
    /**
     * The mode exactly as set, without the move substitution that getMode applies.
     */
    public int getRequestedMode()
    {
    	return mode;
    }
    /**
     * While in resize mode with resizeType RESIZE_MOVE (set by mouseMoved when the pointer is
     * inside a component, away from its edges), the mode is reported as 4 instead of the stored
     * value.
     */
    public int getMode()
    {
    	if (mode == ISelectionAcceptor.MODE_RESIZE && resizeType == RESIZE_MOVE)
    		return 4;
    	return mode;
    }
    /**
     * The result depends only on the stored mode and resizeType. mouseMoved updates resizeType
     * from the pointer position, so this still follows where the pointer is.
     */
    public int getMode( Point mouseLocation )
    {
        int mode = getMode();
        if (mode == ISelectionAcceptor.MODE_RESIZE && resizeType == RESIZE_MOVE)
            return 4;
    	return mode;
    }
    
    /**
     * Hidden while the editor dialog is open. Shown whenever the toolbar itself has focus.
     * Otherwise hidden only when the grid panel's window is inactive.
     */
    public boolean shouldToolbarShow()
    {
        // editorShouldHaveFocus can also schedule bringing the dialog forward, so asking this
        // question may move focus.
        if ( editorShouldHaveFocus(false) )
            return false;
        if ( toolbar != null && toolbar.hasFocus() )
            return true;
        Window window = SwingUtilities.getWindowAncestor(grid);
        if ( window != null && !window.isActive() )
            return false;
        return true;
    }

    /**
     * Retrieves the GridPanel being edited by this glass pane.
     * @return The GridPanel being edited, or null if there is none.
     */
    public GridPanel getGridPanel()
    {
        return grid;
    }
    
    private GridPanel grid;
    /**
     * Creates a new glass pane for the passed root.
     * @param rootPane The root this glass will handle.
     */
    public GridGlass(JRootPane rootPane, GridPanel grid)
    {
        super(rootPane);
        // Reads the printable rectangle before the first paint. paintComponent reads it again on
        // every paint, so later changes to the panel are picked up.
        getVisibleSizeAttribute(rootPane);
        setName(grid.getName());
        this.grid = grid;
        setFocusable(true);
        // Gaining focus while the editor dialog is open passes focus back to the dialog.
        this.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                editorShouldHaveFocus(false);
            }

            public void focusLost(FocusEvent e)
            {
            }
        });
        // Translucent overlay colour for the superclass, alpha 50 out of 255.
        setOverlayColor(new Color(100,20,20,50));
        // The toolbar must exist before the listeners below are added, since every one of them
        // calls it.
        toolbar = ToolbarFactory.getFactory().createToolbar(this);
        // The toolbar dialog follows the glass's own visibility.
        this.addComponentListener(new ComponentAdapter()
            {
                public void componentHidden(ComponentEvent arg0)
                {
                    toolbar.hideDialog();
                }
                
                public void componentShown(ComponentEvent arg0)
                {
                    toolbar.showDialog();
                }
            });
        // Hierarchy changes, such as the root being added to or removed from a window, show or
        // hide the toolbar according to whether the glass is showing.
        this.addHierarchyListener(new HierarchyListener()
            {
                public void hierarchyChanged(HierarchyEvent e)
                {
                    if ( !isShowing() )
                    {
                        toolbar.hideDialog();
                    }
                    else
                    {
                        toolbar.showDialog();
                    }
                }
            });
        // The toolbar comes back on focus only when no editor dialog claims focus.
        this.addFocusListener(new FocusListener()
        {
            public void focusLost(FocusEvent e)
            {
            }
            public void focusGained(FocusEvent e)
            {
                if ( !editorShouldHaveFocus(false) )
                {
                    toolbar.showDialog();
                }
            }
        });
        // The toolbar starts with the glass's initial effective mode. It is shown immediately only
        // if the glass is already on screen.
        toolbar.setMode(getMode());
        if ( this.isShowing() )
        {
            toolbar.showDialog();
        }
        // The drop target is registered for copy actions, and the final true argument makes it
        // active at once.
        setDropTarget( new DropTarget(this, DnDConstants.ACTION_COPY, new DropTargetAdapter()
        {
            public void drop(final DropTargetDropEvent dtde)
            {
                // The drop is accepted before the offered data is inspected.
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                Object retObj = null;
                DataFlavor df = null;
                // Flavors are tried in the order the source offers them. The first one that is a
                // file list, a JVM-local object reference or a serialized Java object is chosen.
                for ( DataFlavor data : dtde.getCurrentDataFlavors() )
                {
                    if ( data.equals(DataFlavor.javaFileListFlavor) )
                    {
                        df = data;
                        break;
                    }
                    if ( data.getMimeType().startsWith("application/x-java-jvm-local-objectref") )
                    {
                        df = data;
                        break;
                    }
                    if ( data.getMimeType().startsWith("application/x-java-serialized-object") )
                    {
                        df = data;
                        break;
                    }
                }
                if ( df != null )
                {
                    try
                    {
                        // A failed read sets df to null, which sends the drop on to the
                        // text-flavor attempt below instead of ending it.
                        retObj = dtde.getTransferable().getTransferData(df);
                    } catch (UnsupportedFlavorException e)
                    {
                        df = null;
                    } catch (IOException e)
                    {
                        System.err.println(e.getMessage() + " for mime type: " + df.getMimeType());
                        df = null;
                    }
                }
                
                if ( retObj == null )
                {
                    // When no object was obtained, the best text flavor offered is tried next.
                    // selectBestTextFlavor returns null when no text flavor exists, and then
                    // nothing is dropped.
                    df = DataFlavor.selectBestTextFlavor(dtde.getTransferable().getTransferDataFlavors());
                }
                if ( retObj == null && df != null )
                {
                    try
                    {
                        retObj = dtde.getTransferable().getTransferData(df);
                    } catch (UnsupportedFlavorException e)
                    {
                        e.printStackTrace();
                    } catch (IOException e)
                    {
                    }
                }
                if ( retObj != null )
                {
                    if ( retObj instanceof SerializableWrapper )
                    {
                        // Wrapped payloads are unwrapped, so acceptors receive the inner object.
                        retObj = ((SerializableWrapper)retObj).wrapped;
                    }
                    final Object droppedObj = retObj;
                    // The insert is handled on a later turn of the event queue. Only the drop
                    // event's location is read there.
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                                dropConnectionSettings(dtde, droppedObj);
                        }
                    });
                }
            }
        }, true));
    }
    
    protected void dropConnectionSettings(DropTargetDropEvent event, Object settings)
    {
        if ( settings != null )
        {
            // The acceptor under the drop point that supports mode 1 with no dragged component
            // receives an InsertDraggedObjectEvent. The event carries the dropped object and the
            // point converted into the acceptor's coordinates. If no acceptor qualifies, nothing
            // happens.
            TargetInfo targetInfo = getValidTarget( event.getLocation(), 1, getRoot(), null, false );
            ISelectionAcceptor newTarget = targetInfo != null ? targetInfo.getAcceptor() : null;
            if ( newTarget != null )
            {
                newTarget.selectionDropped( new InsertDraggedObjectEvent(settings, SwingUtilities.convertPoint(this, event.getLocation(), newTarget.getComponent()),null));
            } 
        }
    }

    protected TargetInfo getValidTarget(Point mouseLocation, int mode, JRootPane finalTarget, Collection<ComponentImage> dragSelection, boolean shallow)
    {
        // Hit-tests the content pane at the given point. Empty space with no component gives no
        // target.
        Component deepest = SwingUtilities.getDeepestComponentAt(getContentPane(), mouseLocation.x, mouseLocation.y);
        if ( deepest == null )
            return null;
        // With no drag images, the deepest component itself is the start, with no candidate
        // component. Otherwise each dragged component is tried in order, and the first that any
        // acceptor takes wins.
        if ( dragSelection == null || dragSelection.isEmpty() )
            return getValidTarget(deepest, mode, null, shallow);
        TargetInfo firstValid = null;
        for ( ComponentImage image : dragSelection )
        {
            firstValid = getValidTarget(deepest, mode, image.getComponent(), shallow);
            if ( firstValid != null )
            {
                break;
            }
        }
        return firstValid;
    }

    protected ISelectionAcceptor getFirstPossibleTarget( Component comp )
    {
        // Reaching past the top of the tree ends the climb with null.
        if ( comp == null )
            return null;
        
        ISelectionAcceptor acceptor = null;
        // An acceptor is either the component itself or a JComponent's dropHelper client property.
        if ( comp instanceof ISelectionAcceptor )
        {
            acceptor = (ISelectionAcceptor)comp;
        }
        else if ( comp instanceof JComponent )
        {
            Object helper = ((JComponent)comp).getClientProperty("dropHelper");
            if ( helper instanceof ISelectionAcceptor )
            {
                acceptor = (ISelectionAcceptor)helper;
            }
        }        
        // Acceptors whose document differs from the grid's document are passed over and the climb
        // continues upward. With no grid, any acceptor is taken.
        if ( acceptor != null && ( grid == null || acceptor.getDocument() == grid.getDocument() ) )
        {
            return acceptor;
        }
        return getFirstPossibleTarget(comp.getParent());
    }

    protected boolean isBelowInHierarchy( Component potentialParent, Component potentialChild )
    {
        // Same test with the arguments swapped.
        return isAboveInHierarchy(potentialChild, potentialParent);
    }
    
    protected boolean isAboveInHierarchy( Component potentialParent, Component potentialChild )
    {
        // Strict ancestor test. It starts from the child's parent, so a component is never above
        // itself, and a null argument gives false.
        if ( potentialParent == null || potentialChild == null )
            return false;
        potentialChild = potentialChild.getParent();
        while ( potentialChild != null )
        {
            if ( potentialChild == potentialParent )
                return true;
            potentialChild = potentialChild.getParent();
        }
        return false;
    }
    
    protected TargetInfo getValidTarget( Component comp, int mode, Component dragSelection, boolean shallow )
    {
        // The search starts at the nearest acceptor above comp. If there is none, there is no
        // target. Example: candidate C inside B inside P, where P is the acceptor's component. If
        // C is rejected it climbs to B. If B is rejected too it reaches P, stops, and asks P's
        // outer acceptor about P.
        ISelectionAcceptor firstAcceptor = getFirstPossibleTarget(comp);
        if ( firstAcceptor == null )
        {
            return null;
        }
        boolean result;
        Component tryComponent = dragSelection;
        result = firstAcceptor.supportsMode( mode, tryComponent );
        // While the acceptor rejects the candidate and the candidate lies strictly inside the
        // acceptor's component, the candidate is replaced by its parent. This lets the acceptor
        // take an enclosing element instead of the exact one.
        while ( !result && isAboveInHierarchy(firstAcceptor.getComponent(), tryComponent) )
        {
            // With shallow set, the first rejection of a component inside the acceptor fails the
            // whole search. A null candidate also ends it here.
            if ( tryComponent == null || shallow )
            {
                return null;
            }
            // Reaching the acceptor's own component stops the climb. That component then becomes
            // the candidate offered to the next acceptor outward.
            if ( tryComponent == firstAcceptor.getComponent() )
                break;
            tryComponent = tryComponent.getParent();
            result = firstAcceptor.supportsMode( mode, tryComponent );
        }
        // The returned info holds the candidate that was finally accepted, which may be an
        // ancestor of the original dragged component.
        if ( result )
        {
            return new TargetInfo(firstAcceptor, tryComponent);
        }
        if ( tryComponent == null || isAboveInHierarchy(firstAcceptor.getComponent(), tryComponent) )
        {
            return null;
        }

        // The search moves to the next acceptor outward, starting from the parent of this
        // acceptor's component, with the climbed-out candidate. Shallow is not passed on.
        return getValidTarget(firstAcceptor.getComponent().getParent(), mode, tryComponent, false);
    }

    /**
     * Indicates if the passed component can be selected according to our rules.
     * @param comp The component to check.
     * @return true if the component can be selected.
     */
    protected boolean isSelectable(Component comp)
    {
    	// In drag mode the superclass rule decides by itself.
    	if ( getMode() == ISelectionAcceptor.MODE_DRAG )
    		return super.isSelectable( comp );
    	if ( comp == null )
    		return false;
    	// Outside reposition and resize, selection goes through isTargetSelectable, which also
    	// needs the acceptor's canSelectComponent approval.
    	if ( getMode() != ISelectionAcceptor.MODE_REPOSITION && getMode() != ISelectionAcceptor.MODE_RESIZE )
    	{
            return isTargetSelectable(comp, getMode(), comp, false);
    	} 
        // In reposition and resize, a component is selectable when the acceptor found from its
        // parent accepts it directly. The shallow search stops an acceptor from settling for one
        // of its ancestors instead.
        if (getValidTarget(comp.getParent(), getMode(), comp, true) != null)
            return true;
        return false;
    }
    
    protected boolean isTargetSelectable(Component comp, int mode, Component dragSelection, boolean shallow)
    {
        // Works like the component-based getValidTarget, but first asks the acceptor whether it
        // can select the component at all.
        ISelectionAcceptor firstAcceptor = getFirstPossibleTarget(comp);
        if ( firstAcceptor == null )
        {
            return false;
        }
        // If canSelectComponent refuses, the candidate stays null. Then result is false, the loop
        // is skipped because isAboveInHierarchy returns false for null, and the method returns
        // false.
        Component tryComponent = null;
        if ( firstAcceptor.canSelectComponent(dragSelection) )
        {
            tryComponent = dragSelection;
        }
        // A null candidate never counts as accepted here, even if supportsMode would allow it.
        boolean result = firstAcceptor.supportsMode( mode, tryComponent ) && tryComponent != null;
        while ( !result && isAboveInHierarchy(firstAcceptor.getComponent(), tryComponent) )
        {
            if ( tryComponent == null || shallow )
            {
                return false;
            }
            if ( tryComponent == firstAcceptor.getComponent() )
                break;
            tryComponent = tryComponent.getParent();
            result = firstAcceptor.supportsMode( mode, tryComponent );
        }
        if ( result )
        {
            return true;
        }
        if ( tryComponent == null || isAboveInHierarchy(firstAcceptor.getComponent(), tryComponent) )
        {
            return false;
        }
        // A rejection that climbed out to the acceptor's own component is retried against outer
        // acceptors through getValidTarget, which no longer checks canSelectComponent.
        if (getValidTarget(firstAcceptor.getComponent().getParent(), mode, tryComponent, false) != null)
        {
            return true;
        }
        return false;
    }
    
    protected boolean paintDragImages()
    {
        // In resize mode no drag images are painted. paintComponent draws the resize outline for
        // that mode.
        if ( getMode() != ISelectionAcceptor.MODE_RESIZE )
            if (super.paintDragImages())
                return true;
        return false;
    }

    public boolean isDraggable(Component comp)
    {
        // In insert mode a drag draws the rectangle for a new element, so no existing component
        // can be dragged.
        if ( getMode() == ISelectionAcceptor.MODE_INSERT )
            return false;
        return super.isDraggable(comp);
    }
    
    protected void mouseDragged(MouseEvent event, JRootPane originalSource, JRootPane finalTarget, Collection<ComponentImage> dragSelection)
    {
        // Drags heading for another root are left entirely to the superclass.
        if ( finalTarget != getRoot() )
        {
            super.mouseDragged(event, originalSource, finalTarget, dragSelection);
        }
        else
        {
            targetRootPane = finalTarget;
            if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_RESIZE )
            {
                // A resize needs the press point to know which component is being resized. Without
                // it, nothing is drawn.
                if ( dragStartPoint == null )
                    return;
                // The resized component is found again from the press point on each drag event
                // instead of being stored.
                Component deepest = SwingUtilities.getDeepestComponentAt(getContentPane(), dragStartPoint.x, dragStartPoint.y);
                Component selectable = getViewComponent(deepest);
                if ( selectable != null )
                {
                    // The pointer is converted into the component's own coordinates so it can be
                    // paired with a fixed corner in the same space.
                    Point newPoint = SwingUtilities.convertPoint(this, event.getPoint(), selectable);
                    Rectangle bounds = selectable.getBounds();
                    Point p1 = null, p2 = null;
                    // Each case pairs the pointer with the edge or corner opposite the one being
                    // dragged. Example: bounds 100x50, RESIZE_SE, pointer at (130,70) gives
                    // p1=(0,0) and p2=(130,70). RESIZE_N keeps the bottom edge at y=50 across the
                    // full width of 100.
                    switch ( resizeType )
                    {
                        case RESIZE_N:
                            p1 = new Point(0, bounds.height);
                            p2 = new Point(bounds.width, newPoint.y);
                            break;
                        case RESIZE_S:
                            p1 = new Point(0, 0);
                            p2 = new Point(bounds.width, newPoint.y);
                            break;
                        case RESIZE_E:
                            p1 = new Point(0, 0);
                            p2 = new Point(newPoint.x, bounds.height);
                            break;
                        case RESIZE_W:
                            p1 = new Point(bounds.width, 0);
                            p2 = new Point(newPoint.x, bounds.height);
                            break;
                        case RESIZE_NE:
                            p1 = new Point(newPoint.x, newPoint.y);
                            p2 = new Point(0, bounds.height);
                            break;
                        case RESIZE_NW:
                            p1 = new Point(newPoint.x, newPoint.y);
                            p2 = new Point(bounds.width, bounds.height);
                            break;
                        case RESIZE_SE:
                            p1 = new Point(0, 0);
                            p2 = new Point(newPoint.x, newPoint.y);
                            break;
                        case RESIZE_SW:
                            p1 = new Point(bounds.width, 0);
                            p2 = new Point(newPoint.x, newPoint.y);
                            break;
                        // RESIZE_NONE and RESIZE_MOVE leave both points null, which clears the
                        // outline below.
                        default:
                            break;
                    }
                    if ( p1 == null || p2 == null )
                    {
                        resizeRectangle = null;
                    }
                    else
                    {
                        resizeRectangle = UIUtils.getRectangle(p1, p2);
                        if ( resizeRectangle != null )
                        {
                            // The outline is stored in glass coordinates. paintComponent draws it
                            // there, and mouseReleased converts it to acceptor coordinates.
                            resizeRectangle = SwingUtilities.convertRectangle(selectable, resizeRectangle, this);
                        }
                    }
                }
            } 
            else if ( dragSelection != null && !dragSelection.isEmpty() )
            {
                // Converted from the event source into content-pane coordinates before hit
                // testing.
                Point mouseLocation = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), super.getContentPane());
                // The component of the acceptor that would take the dragged components becomes the
                // hover component. If no acceptor qualifies, hover is cleared.
                TargetInfo targetInfo = getValidTarget( mouseLocation, getMode(event.getPoint()), finalTarget, dragSelection, false );
                ISelectionAcceptor newTarget = targetInfo != null ? targetInfo.getAcceptor() : null;
                if ( newTarget == null )
                {
                    super.hoverComponent = null;
                }
                else
                    super.hoverComponent = newTarget.getComponent();
                // currentPoint is the moving corner of the insert rubber band drawn by
                // paintComponent.
                currentPoint = event.getPoint();
            }
            else
            {
                // With nothing dragged, for example while drawing in insert mode, the hover
                // component is the acceptor under the press point. paintComponent uses it for the
                // edge indicators.
                super.hoverComponent = null;
                if ( dragStartPoint != null )
                {
                    TargetInfo targetInfo = getValidTarget( dragStartPoint, getMode(event.getPoint()), finalTarget, dragSelection, false );
                    ISelectionAcceptor newTarget = targetInfo != null ? targetInfo.getAcceptor() : null;
                    if ( newTarget != null )
                    {
                        super.hoverComponent = newTarget.getComponent();
                    }
                }
            }
            // Drag images and the areas to repaint are refreshed after each step, in every branch
            // that handles this root.
            super.setDragComponents(dragSelection);
            super.updateClearedRectangles();
        }
    }
    
    protected void mouseReleased(MouseEvent event, JRootPane originalSource, JRootPane finalTarget, Collection<ComponentImage> dragSelection)
    {
        // The selection and drag images are cleared at the end unless a resize or a move keeps
        // them.
        boolean clear = true;
        // While the editor dialog is open the release is dropped and the dialog is brought
        // forward.
        if ( editorShouldHaveFocus(true) )
            return;
        // Right-button presses are handled by the context menu in mousePressed, so their release
        // does nothing.
        if ( SwingUtilities.isRightMouseButton(event) )
            return;
        if ( finalTarget != getRoot() )
        {
            super.mouseReleased(event, originalSource, finalTarget, dragSelection);
        }
        else if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_RESIZE )
        {
            // No outline was drawn during the drag, so there is nothing to send.
            if ( dragStartPoint == null || resizeRectangle == null )
                return;
            clear = false;
            Component deepest = SwingUtilities.getDeepestComponentAt(getContentPane(), dragStartPoint.x, dragStartPoint.y);
            Component selectable = getViewComponent(deepest);
            if ( selectable != null )
            {
                // The resized component is used as both the start and the candidate, so the
                // acceptor may accept it or one of its ancestors.
                TargetInfo acceptor = getValidTarget(selectable, getMode(event.getPoint()), selectable, false);
                if ( acceptor != null )
                {
                    // The outline is converted from glass coordinates into the acceptor's
                    // coordinates, and the event carries its top-left and bottom-right corners.
                    // Example: an outline of 130x70 at (40,30) gives the corners (40,30) and
                    // (170,100).
                    Rectangle resizeRectangle = SwingUtilities.convertRectangle(this, this.resizeRectangle, acceptor.getAcceptor().getComponent());
                    acceptor.getAcceptor().selectionDropped(
                        new BasicSelectionDropEvent(acceptor.getComponent(), new Point(resizeRectangle.x, resizeRectangle.y),
                                                    new Point( resizeRectangle.x + resizeRectangle.width, resizeRectangle.y + resizeRectangle.height),
                                                    getMode(event.getPoint()), null ) );
                }
            }
        }
        else 
        {
            if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_INSERT )
            {
                // The target is searched at the press point, so the element lands where the drag
                // began. The release point is used only when no press was recorded.
                TargetInfo targetInfo = getValidTarget(dragStartPoint != null ? dragStartPoint : event.getPoint(), getMode(event.getPoint()), finalTarget, dragSelection, false);
                ISelectionAcceptor newTarget = targetInfo != null ? targetInfo.getAcceptor() : null;
                if ( newTarget != null && dragSelection != null && !dragSelection.isEmpty() )
                {
                    // The acceptor's path is saved with the first-child marker, so after the
                    // rebuild reloaded() selects the acceptor's first child. The glass then
                    // switches to resize mode.
                    saveSelection(newTarget.getComponent(), true);
                    ComponentImage img = dragSelection.iterator().next();
                    newTarget.selectionDropped( new InsertDraggedObjectEvent(img.getComponent(), SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), newTarget.getComponent()), img.getMouseOffset()) );
                    setMode(ISelectionAcceptor.MODE_RESIZE);
                }
                else if ( insertHandler != null && newTarget != null && event.getComponent() != null && newTarget.getComponent() != null && insertHandler.canInsert(newTarget) && dragStartPoint != null)
                {
                    // The handler inserts into the rectangle from the press point to the release
                    // point, both in acceptor coordinates. The raw MouseEvent is attached for the
                    // handler's use.
                    saveSelection(newTarget.getComponent(), true);
                    ISelectionDropEvent event1 = new InsertHandlerSelectionDropEvent(insertHandler, 
                                                        SwingUtilities.convertPoint(event.getComponent(), dragStartPoint, newTarget.getComponent()),
                                                        SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), newTarget.getComponent()));
                    event1.putEventProp("MouseEvent", event);
                    newTarget.selectionDropped(event1);
                }
            }
            else if ( dragStartPoint != null )
            {
                // Moves keep the selection after the release.
                clear = false;
                // In MODE_REPOSITION the target is looked up at the press point; in other modes,
                // at the release point.
                TargetInfo targetInfo = getValidTarget( getMode(event.getPoint()) == ISelectionAcceptor.MODE_REPOSITION ? dragStartPoint : event.getPoint(), getMode(event.getPoint()), finalTarget, 
                                        dragSelection, false );
                ISelectionAcceptor newTarget = targetInfo != null ? targetInfo.getAcceptor() : null;
                if ( newTarget != null )
                {
                    // The event carries the accepted component, the press and release points in
                    // acceptor coordinates, and the press point relative to that component.
                    newTarget.selectionDropped(
                        new BasicSelectionDropEvent( targetInfo.getComponent(), 
                                        dragStartPoint != null ? SwingUtilities.convertPoint(finalTarget, dragStartPoint, newTarget.getComponent()) : null,
                                        SwingUtilities.convertPoint(finalTarget, event.getPoint(), newTarget.getComponent()),
                                        getMode(event.getPoint()),
                                        SwingUtilities.convertPoint(finalTarget, dragStartPoint, targetInfo.getComponent())));
                }
            }
        }
        // Any resize outline is dropped on every release that gets past the early returns.
        resizeRectangle = null;
        if ( clear )
        {
            clearSelection();
            clearDragComponents();
        }
        super.hoverComponent = null;
        super.updateClearedRectangles();
    }

    public boolean editorShouldHaveFocus(boolean restoreIfIconified)
    {
        // False unless the edit dialog exists and is visible. In every other case the method
        // returns true, and callers then ignore their own input.
        if ( editDialog == null || editDialog.getDialog() == null || !editDialog.getDialog().isVisible() )
            return false;
        // An active dialog only needs raising. An inactive one is raised on a later event-queue
        // turn.
        if ( editDialog.getDialog().isActive() )
        {
            editDialog.getDialog().toFront();
            return true;
        }
        super.hoverComponent = null;
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // The dialog is checked again because it may have closed before this runnable ran.
                if ( editDialog != null && editDialog.getDialog() != null && editDialog.getDialog().isVisible() )
                {
                    if ( restoreIfIconified && editDialog.getDialog() instanceof JFrame )
                    {
                        JFrame frame = (JFrame)editDialog.getDialog();
                        if ( (frame.getExtendedState() & JFrame.ICONIFIED) != 0 )
                        {
                            // XOR clears only the ICONIFIED bit and keeps the rest of the state.
                            // Example: ICONIFIED|MAXIMIZED_BOTH (1|6=7) becomes 6, which is
                            // maximized.
                            frame.setExtendedState(frame.getExtendedState() ^ JFrame.ICONIFIED);
                        }
                    }
                    // This relies on the setExtendedState taking effect.
                    editDialog.getDialog().toFront();
                    editDialog.getDialog().requestFocus();
                }
            }
        } );
        return true;
    }

    public void clearSelection()
    {
        super.clearSelection();
    }
    
    public void addToSelection(Component comp)
    {
        super.addToSelection(comp);
        // Each addition replaces the saved path with the first selected component, so reloaded()
        // can restore it.
        saveSelection();
    }
    public void removeFromSelection(Component comp)
    {
        super.removeFromSelection(comp);
    }

    /**
     * Kept up to date by key events so that cut() can pass the Shift state to delete as a
     * drop-spot request.
     */
    private boolean shiftIsDown = false;
    /**
     * {@inheritDoc}
     */
    public void keyReleased(KeyEvent e)
    {
        if ( e.getKeyCode() == KeyEvent.VK_SHIFT )
            shiftIsDown = false;
        super.keyReleased(e);
    }
    /**
     * {@inheritDoc}
     */
    public void keyPressed(KeyEvent event)
    {
        if ( editorShouldHaveFocus(true) )
            return;
        if ( event.getKeyCode() == KeyEvent.VK_SHIFT )
        {
            shiftIsDown = true;
        }
    	if ( event.getKeyCode() == KeyEvent.VK_DELETE || event.getKeyCode() == KeyEvent.VK_BACK_SPACE )
    	{
            // Shift requests a drop spot for the deleted elements.
            delete( ( event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK ) != 0 );
    	}
        else if ( event.getKeyCode() == KeyEvent.VK_ENTER )
        {
            if ( toolbar == null )
                return;
            // Enter looks up the toolbar's active target again from the current selection.
            updateToolbar();
        }
        else if ( (event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK ) == 0 && getRequestedMode() == ISelectionAcceptor.MODE_RESIZE &&
                 ( event.getKeyCode() == KeyEvent.VK_UP || 
                   event.getKeyCode() == KeyEvent.VK_DOWN ||
                   event.getKeyCode() == KeyEvent.VK_LEFT ||
                   event.getKeyCode() == KeyEvent.VK_RIGHT ) )
        {
            // Arrow keys grow the selection on that side; with Ctrl they shrink the opposite side.
            Component [] comps = getSelection();
            // Only the first selected component is resized.
            if ( comps != null && comps.length > 0 )
            {
                // Mode 3 target search. The acceptor found decides which ancestor of the selection
                // is resized.
                TargetInfo info = getValidTarget(comps[0], 3, comps[0], false);
                if ( info != null )
                {
                    Component check = comps[0];
                    // Climbs to the direct child of the acceptor's component. That child's bounds,
                    // in the acceptor's coordinates, are the ones changed.
                    while ( check.getParent() != null && check.getParent() != info.getAcceptor().getComponent() )
                        check = check.getParent();
                    if ( check != null )
                    {
                        boolean neg = (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) != 0;
                        int lOffset = 0, rOffset = 0, tOffset = 0, bOffset = 0;
                        // Example: bounds (40,30,100,50) with grid 20. Up gives tOffset 20, so the
                        // corners become (40,10)-(140,80) and the element grows upward. Ctrl+Up
                        // gives bOffset -20, so the corners become (40,30)-(140,60) and it shrinks
                        // from the bottom.
                        if ( event.getKeyCode() == KeyEvent.VK_UP )
                        {
                            if ( !neg )
                                tOffset = 1;
                            else
                                bOffset = -1;
                        }
                        else if ( event.getKeyCode() == KeyEvent.VK_DOWN )
                        {
                            if ( !neg )
                                bOffset = 1;
                            else
                                tOffset = -1;
                        }
                        else if ( event.getKeyCode() == KeyEvent.VK_LEFT )
                        {
                            if ( !neg )
                                lOffset = 1;
                            else
                                rOffset = -1;
                        }
                        else if ( event.getKeyCode() == KeyEvent.VK_RIGHT )
                        {
                            if ( !neg )
                                rOffset = 1;
                            else
                                lOffset = -1;
                        }
                        // Step by the acceptor's grid size where it has one.
                        ISelectionAcceptor acc = info.getAcceptor();
                        if ( acc instanceof StyledAbsoluteSelectionAcceptor )
                        {
                            // Without a StyledAbsoluteSelectionAcceptor, each step is one pixel.
                            int gridSize = ((StyledAbsoluteSelectionAcceptor)acc).getGridSize();
                            lOffset *= gridSize;
                            rOffset *= gridSize;
                            tOffset *= gridSize;
                            bOffset *= gridSize;
                        }
                        Rectangle rect = check.getBounds();
                        // Sent as mode 3 with a zero offset, and with the resized corners as its
                        // two points.
                        info.getAcceptor().selectionDropped( 
                            new BasicSelectionDropEvent( info.getComponent(), 
                                    new Point( rect.x - lOffset, rect.y - tOffset ), 
                                    new Point( rect.x + rect.width + rOffset, rect.y + rect.height + bOffset ), 
                                    3, new Point( 0, 0 ) ) );
                        updateClearedRectangles();
                    }
                }
            }
        }
        else if ( ( (event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK ) != 0 || getRequestedMode() == ISelectionAcceptor.MODE_REPOSITION ) && 
                ( event.getKeyCode() == KeyEvent.VK_UP || 
                  event.getKeyCode() == KeyEvent.VK_DOWN ||
                  event.getKeyCode() == KeyEvent.VK_LEFT ||
                  event.getKeyCode() == KeyEvent.VK_RIGHT ) )
        {
            // Shift + arrow keys (or arrow keys in mode 4) move the selection.
            Component [] comps = getSelection();
            // Only the first selected component moves, and its direct child of the acceptor is the
            // one repositioned.
            if ( comps != null && comps.length > 0 )
            {
                TargetInfo info = getValidTarget(comps[0], 4, comps[0], false);
                if ( info != null )
                {
                    Component check = comps[0];
                    while ( check.getParent() != null && check.getParent() != info.getAcceptor().getComponent() )
                        check = check.getParent();
                    if ( check != null )
                    {
                        // Example: top-left (40,30) with grid 20. Right sends the new top-left
                        // (60,30). The start point is null and the size is left unchanged.
                        int yOffset = 0, xOffset = 0;
                        if ( event.getKeyCode() == KeyEvent.VK_UP )
                        {
                            yOffset = -1;
                        }
                        else if ( event.getKeyCode() == KeyEvent.VK_DOWN )
                        {
                            yOffset = 1;
                        }
                        else if ( event.getKeyCode() == KeyEvent.VK_LEFT )
                        {
                            xOffset = -1;
                        }
                        else if ( event.getKeyCode() == KeyEvent.VK_RIGHT )
                        {
                            xOffset = 1;
                        }
                        ISelectionAcceptor acc = info.getAcceptor();
                        // Step by the acceptor's grid size where it has one.
                        if ( acc instanceof StyledAbsoluteSelectionAcceptor )
                        {
                            int gridSize = ((StyledAbsoluteSelectionAcceptor)acc).getGridSize();
                            xOffset *= gridSize;
                            yOffset *= gridSize;
                        }
                        Rectangle rect = check.getBounds();
                        acc.selectionDropped( 
                            new BasicSelectionDropEvent( info.getComponent(), 
                                    null, 
                                    new Point( rect.x + xOffset, rect.y + yOffset ), 
                                    4, new Point( 0, 0 ) ) );
                        updateClearedRectangles();
                    }
                }
            }
        }
        else
        {
            // Any other key goes to the superclass.
            super.keyPressed( event );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void mouseMoved(MouseEvent event)
    {
        if ( editorShouldHaveFocus(false) )
            return;
        // With Ctrl held, or in MODE_NONE, the move goes straight to the document component
        // underneath and the glass's cursor logic is skipped.
        if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_NONE || ( event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) != 0 )
        {
            checkAndDispatchToLowestComponent(event);
            return;
        }
        super.mouseMoved(event);
        boolean cursorSet = false;
        // resizeType is reset on every move, so getMode returns the requested mode unless a resize
        // edge or a move is detected again below.
        resizeType = RESIZE_NONE;
        if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_DRAG )
        {
            setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
            cursorSet = true;
        }
        else if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_INSERT )
        {
            // Could be a valid insert instead of just a draw operation.
            TargetInfo target = getValidTarget(
                event.getPoint(), 1, getRoot(), null, false );
                
            // The default cursor appears only where the insert handler accepts the acceptor under
            // the pointer. Everywhere else the prohibited cursor is shown.
            if ( target != null && insertHandler != null && insertHandler.canInsert(target.getAcceptor()) )
            {
                setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
                cursorSet = true;
            }
            else
            {
                // Give up and put up the prohibited cursor.
                if ( invalidCursor == null )
                {
                    // The custom cursor is loaded once, with hotspot (3,3), and kept in a static
                    // field. Any failure falls back to the wait cursor, which is then cached and
                    // not retried.
                    try
                    {
                        invalidCursor = Toolkit.getDefaultToolkit().createCustomCursor(
                                ImageIO.read( GridGlass.class.getResourceAsStream("cursors/invalid32.png")),
                                new Point(3,3),
                                "Invalid");
                    }
                    catch ( Exception e )
                    {
                        invalidCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
                    } 
                }
                setCursor( invalidCursor );
                cursorSet = true;
            }
        }
        else if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_REPOSITION )
        {
            // The move cursor appears only over a component the superclass reports as a view
            // component.
            Component selectable = getViewComponent(SwingUtilities.getDeepestComponentAt(getContentPane(), event.getPoint().x, event.getPoint().y));
            if ( selectable != null )
            {
                cursorSet = true;
                setCursor( Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) );
            }
        }
        else if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_RESIZE )
        {
            Component selectable = getViewComponent(SwingUtilities.getDeepestComponentAt(getContentPane(), event.getPoint().x, event.getPoint().y));
            if ( selectable != null )
            {
                // Within 10 pixels of an edge the component is resized from that edge.
                Point newPoint = SwingUtilities.convertPoint(this, event.getPoint(), selectable);
                // Example: component 100x50, pointer at (95,5). That is adjustE (95 >= 90) and
                // adjustN (5 <= 10), so RESIZE_NE. At (50,25) no edge applies, so RESIZE_MOVE, and
                // getMode then reports 4. Corner checks come before single edges.
                boolean adjustW = newPoint.x <= 10;
                boolean adjustE = newPoint.x >= selectable.getWidth() - 10;
                boolean adjustN = newPoint.y <= 10;
                boolean adjustS = newPoint.y >= selectable.getHeight() - 10;
                if ( adjustE && adjustN )
                {
                    resizeType = RESIZE_NE;
                    cursorSet = true;
                    setCursor( Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR) ); 
                }
                else if ( adjustE && adjustS )
                {
                    resizeType = RESIZE_SE;
                    cursorSet = true;
                    setCursor( Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) ); 
                }
                else if ( adjustW && adjustN )
                {
                    resizeType = RESIZE_NW;
                    cursorSet = true;
                    setCursor( Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR) ); 
                }
                else if ( adjustW && adjustS )
                {
                    resizeType = RESIZE_SW;
                    cursorSet = true;
                    setCursor( Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR) ); 
                }
                else if ( adjustW )
                {
                    resizeType = RESIZE_W;
                    cursorSet = true;
                    setCursor( Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR) ); 
                }
                else if ( adjustE )
                {
                    resizeType = RESIZE_E;
                    cursorSet = true;
                    setCursor( Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) ); 
                }
                else if ( adjustN )
                {
                    resizeType = RESIZE_N;
                    cursorSet = true;
                    setCursor( Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR) ); 
                }
                else if ( adjustS )
                {
                    resizeType = RESIZE_S;
                    cursorSet = true;
                    setCursor( Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR) ); 
                }
                else
                {
                    resizeType = RESIZE_MOVE;
                    cursorSet = true;
                    setCursor( Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) ); 
                }
            }
        }
        
        // Areas with no special meaning get the default cursor.
        if ( !cursorSet )
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * Reads the printable grid rectangle from the grid panel stored on the root.
     */
    private void getVisibleSizeAttribute(JRootPane root)
    {
        // The rectangle stays unchanged when the root holds no GridPanel.
        if ( root.getClientProperty("GridPanelComponent") != null )
        {
            Object gridObject = root.getClientProperty("GridPanelComponent");
            if ( gridObject instanceof GridPanel )
            {
                visibleRectangle = ((GridPanel)gridObject).getGridRectangle();
            }
        }
    }
    
    public int getGridSize()
    {
        // Read lazily from the root element's gridsize attribute and cached until reloaded()
        // resets it. If the attribute is absent or parsing gives null, 20 is used.
        if ( gridSize == null )
        {
            Element element = grid.getRootElement();
            if ( element != null && element.hasAttribute("gridsize") )
            {
                gridSize = StringParseUtils.parseInt(element.getAttribute("gridsize"));
            }
            // Default is 20 pixels
            if ( gridSize == null )
            {
                gridSize = new Integer(20);
            }
        }
        return gridSize.intValue();
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int gridSize = getGridSize();
        
        // Grid lines are white at alpha 20, so they barely show over the document.
        Color col = new Color(255,255,255,20);
        // The printable rectangle is reread on every paint.
        getVisibleSizeAttribute(getRootPane());
        g.setColor(col);
        // Lines start one step in and skip the edges. Example: width 100 with grid 20 draws
        // vertical lines at offsets 20, 40, 60 and 80.
        for ( int i = gridSize; i < visibleRectangle.width; i += gridSize )
        {
            g.drawLine(visibleRectangle.x + i, visibleRectangle.y, visibleRectangle.x + i, visibleRectangle.y + visibleRectangle.height);
        }
        for ( int i = gridSize; i < visibleRectangle.height; i += gridSize )
        {
            g.drawLine(visibleRectangle.x, visibleRectangle.y + i, visibleRectangle.x + visibleRectangle.width, visibleRectangle.y + i);
        }
        if ( getMode() == ISelectionAcceptor.MODE_INSERT )
        {
            // Rubber band from the press point to the latest drag point.
            Rectangle rect = UIUtils.getRectangle(dragStartPoint, currentPoint);
            if ( rect != null )
            {
                g.setColor(getOutlineColor());
                // Outline-colour rectangles one pixel outside and one pixel inside, with the
                // selection colour on the exact edge, give a three-pixel band that stays visible
                // on any background.
                g.drawRect(rect.x - 1, rect.y - 1, rect.width + 2, rect.height + 2);
                g.drawRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
                g.setColor(getSelectionColor());
                g.drawRect(rect.x, rect.y, rect.width, rect.height);
                
                // Is the icon to be drawn.
                if ( hoverComponent instanceof JComponent )
                {
                    Object comp = ((JComponent)hoverComponent).getClientProperty("dropHelper");
                    if ( comp instanceof StyledAbsoluteSelectionAcceptor )
                    {
                        // The hover bounds are taken into glass coordinates, and the band into the
                        // hover component's coordinates, so the distances to each edge can be
                        // measured.
                        Rectangle hoverBounds = SwingUtilities.convertRectangle(hoverComponent.getParent(), hoverComponent.getBounds(), this);
                        Rectangle converted = SwingUtilities.convertRectangle(this, rect, hoverComponent);
                        // Within 10 pixels of the hover component's left edge, or past it, the gap
                        // between band and edge is filled. Example: hover at x=100 and band at
                        // x=105 fills 5 pixels starting at x=100.
                        if (converted.x <= 10)
                        {
                            int rectX = Math.min(rect.x, hoverBounds.x);
                            int rectW = Math.max(rect.x, hoverBounds.x) - rectX;
                            g.fillRect(rectX, rect.y, rectW, rect.height);
                            if (leftImg == null)
                            {
                                try
                                {
                                    // Each indicator image is loaded on first use. An IOException
                                    // leaves it null, so it is tried again on a later paint.
                                    leftImg = ImageIO.read(GridGlass.class.getResourceAsStream("cursors/left_source.gif"));
                                } catch (IOException e) {}
                            }
                            if (leftImg != null)
                                g.drawImage(leftImg, rect.x, rect.y + (rect.height - leftImg.getHeight(this))/2, this);
                        }
                        if (converted.y <= 10)
                        {
                            int rectY = Math.min(rect.y, hoverBounds.y);
                            int rectH = Math.max(rect.y, hoverBounds.y) - rectY;
                            g.fillRect(rect.x, rectY, rect.width, rectH);
                            if (topImg == null)
                            {
                                try
                                {
                                    topImg = ImageIO.read(GridGlass.class.getResourceAsStream("cursors/top_source.gif"));
                                } catch (IOException e) {}
                            }
                            if (topImg != null)
                                g.drawImage(topImg, rect.x + (rect.width - topImg.getWidth(this))/2, rect.y, this);
                        }
                        // Distances from the band's bottom and right sides to the hover
                        // component's edges. Negative values mean the band sticks out past the
                        // edge.
                        int bottom = hoverBounds.height - (converted.y + converted.height);
                        int right = hoverBounds.width - (converted.x + converted.width);
                        if (bottom <= 10)
                        {
                            // Example: hover height 100 with the band ending at 95 gives bottom 5,
                            // so a 5-pixel strip is filled from the band's bottom. With bottom -8,
                            // the 8 pixels that overhang past the hover's bottom are filled.
                            int rectY = bottom < 0 ? hoverBounds.y + hoverBounds.height : hoverBounds.y + hoverBounds.height - bottom;
                            int rectH = Math.abs(bottom);
                            g.fillRect(rect.x, rectY, rect.width, rectH);
                            if (botImg == null)
                            {
                                try
                                {
                                    botImg = ImageIO.read(GridGlass.class.getResourceAsStream("cursors/bottom_source.gif"));
                                } catch (IOException e) {}
                            }
                            if (botImg != null)
                                g.drawImage(botImg, rect.x + (rect.width - botImg.getWidth(this))/2, rect.y + rect.height - botImg.getHeight(this), this);
                        }
                        if (right <= 10)
                        {
                            int rectX = right < 0 ? hoverBounds.x + hoverBounds.width : hoverBounds.x + hoverBounds.width - right;
                            int rectW = Math.abs(right);
                            g.fillRect(rectX, rect.y, rectW, rect.height);
                            if (rightImg == null)
                            {
                                try
                                {
                                    rightImg = ImageIO.read(GridGlass.class.getResourceAsStream("cursors/right_source.gif"));
                                } catch (IOException e) {}
                            }
                            if (rightImg != null)
                                g.drawImage(rightImg, rect.x + rect.width - rightImg.getWidth(this), rect.y + (rect.height - rightImg.getHeight(this))/2, this);
                        }
                    }
                }
            }
        }
        else if ( getMode() == ISelectionAcceptor.MODE_RESIZE )
        {
            // Same three-pixel band as the insert rubber band, drawn around the pending resize.
            if ( resizeRectangle != null )
            {
                g.setColor(getOutlineColor());
                g.drawRect(resizeRectangle.x - 1, resizeRectangle.y - 1, resizeRectangle.width + 2, resizeRectangle.height + 2);
                g.drawRect(resizeRectangle.x + 1, resizeRectangle.y + 1, resizeRectangle.width - 2, resizeRectangle.height - 2);
                g.setColor(getSelectionColor());
                g.drawRect(resizeRectangle.x, resizeRectangle.y, resizeRectangle.width, resizeRectangle.height);
            }
        }
        if ( toolbar != null && toolbar.getActiveTarget() != null )
        {
            ISelectionAcceptor acceptor = toolbar.getActiveTarget();
            Component comp = acceptor.getComponent();
            if ( comp != null && comp.isShowing() )
            {
                Rectangle originalRect = comp.getBounds();
                // With a printable rectangle, an orange frame is drawn around it after converting
                // from the target's parent coordinates. The bands beyond the printable width and
                // height, measured from the glass origin and bounded by the target's size, are
                // darkened at alpha 200.
                if ( visibleRectangle != null )
                {
                    // Clear out the non-visible parts with a transparent gray.
                    Rectangle rect = new Rectangle( visibleRectangle );
                    rect = SwingUtilities.convertRectangle(comp.getParent(), rect, this);
                    g.setColor(Color.ORANGE);
                    g.drawRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
                    g.setColor(new Color(25, 25, 25, 200));
                    g.fillRect(0, rect.height, rect.width, originalRect.height - rect.height);
                    g.fillRect(rect.width, 0, originalRect.width - rect.width, originalRect.height);
                }
                else
                {
                    // Without a printable rectangle, the orange frame goes around the target's own
                    // bounds.
                    originalRect = SwingUtilities.convertRectangle(comp.getParent(), originalRect, this);
                    g.setColor(Color.ORANGE);
                    g.drawRect(originalRect.x + 1, originalRect.y + 1, originalRect.width - 2, originalRect.height - 2);
                }
            }
        }
    }
    
    /**
     * Listener for the most recently shown context menu, shared by all glasses and replaced each
     * time a menu with entries is shown.
     */
    private static EditModePopupMenuListener editModePopupMenuListener = null;
    private static JPopupMenu popup = null;
    private static final long serialVersionUID = -3905335249671598275L;

    /**
     * {@inheritDoc}
     */
    public void mousePressed(MouseEvent event)
    {
        // Presses are ignored while a popup menu installed on this glass is visible.
        if ( getComponentPopupMenu() != null && getComponentPopupMenu().isVisible() )
            return;
        // Focus is taken so that arrow, delete and Enter keys reach keyPressed.
        this.requestFocus();
        if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_NONE || (event.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) != 0 )
        {
            checkAndDispatchToLowestComponent(event);
        }
        else
        {
            if ( SwingUtilities.isRightMouseButton(event) )
            {
                if ( editorShouldHaveFocus(false) )
                    return;
                Component deepest = SwingUtilities.getDeepestComponentAt(getContentPane(), event.getPoint().x, event.getPoint().y);
                if ( deepest == null )
                {
                    return;
                }
                // Right clicking selects the nearest element that the user
                // clicked on.
                ISelectionAcceptor firstAcceptor = getFirstPossibleTarget(deepest);
                if ( firstAcceptor != null )
                {
                    // Climbs to the direct child of the acceptor's component, so the whole element
                    // is selected and not a nested part. The result is added to the selection
                    // rather than replacing it.
                    Component sub = deepest;
                    while ( sub != null && sub.getParent() != firstAcceptor.getComponent() ) 
                    {
                        sub = sub.getParent();
                    }
                    if ( sub != null )
                    {
                        addToSelection(sub);
                    }
                    else
                    {
                        addToSelection(firstAcceptor.getComponent());
                    }
                }
                // A fresh menu is built on every right click.
                popup = null;
                // Pass on the context of an acceptor so that external menu items
                // get their context populated.
                IStyledElementContext<Component> acceptorContext = null;
                boolean added = false;
                // Every acceptor from the clicked one outward that supports the context-menu mode
                // adds items to one popup. Since later acceptors overwrite acceptorContext, the
                // context kept is the outermost contributor's.
                while ( firstAcceptor != null )
                {
                    if ( firstAcceptor.supportsMode(ISelectionAcceptor.MODE_CONTEXT_MENU, deepest) )
                    {
                        if ( popup == null )
                            popup = new JPopupMenu();
                        added = firstAcceptor.addToContextMenu(popup, deepest) || added;
                        // Keep the context of an element able to receive a
                        // population request.
                        acceptorContext = firstAcceptor.getContext();
                    }
                    firstAcceptor = getFirstPossibleTarget(firstAcceptor.getComponent().getParent());
                }
                // A mode 7 target adds a separator and a Delete item. The item selects just the
                // clicked deepest component and deletes it without a drop spot.
                TargetInfo deleteTarget = getValidTarget(deepest, 7, deepest, false);
                if ( deleteTarget != null )
                {
                    if ( popup == null )
                    {
                        popup = new JPopupMenu();
                        // A popup created only for the Delete item still counts as having entries.
                        added = true;
                    }
                    popup.add( new JSeparator() );
                    JMenuItem deleteItem = new JMenuItem("Delete");
                    deleteItem.addActionListener(new ActionListener()
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                clearSelection();
                                addToSelection(deepest);
                                delete(false);
                            }
                        });
                    popup.add(deleteItem);
                }
                if ( added )
                {
                    // If we have at least one element who wants on the popup menu,
                    // then replace any existing listener with a new one.
                    editModePopupMenuListener = new EditModePopupMenuListener( acceptorContext, popup );
                    editModePopupMenuListener.initialize();
                    
                    // The popup is shown directly at the click, not installed through
                    // setComponentPopupMenu.
                    popup.show(this, event.getX(), event.getY());
                }
                else
                {
                    setComponentPopupMenu(null);
                }
                return;
            }
            if ( getMode(event.getPoint()) == ISelectionAcceptor.MODE_INSERT && insertHandler != null )
            {
                saveSelection();
                Component deepest = SwingUtilities.getDeepestComponentAt(getContentPane(), event.getPoint().x, event.getPoint().y);
                TargetInfo newTarget = getValidTarget(deepest, 1, deepest, false);
                // When the acceptor supports SUB_MODE_INSTANT_INSERT, a single press inserts at
                // once: both corners of the event are the press point. The press then carries on
                // to the double-click or superclass handling.
                if ( newTarget != null && newTarget.getAcceptor().supportsMode( ISelectionAcceptor.SUB_MODE_INSTANT_INSERT, null) ) 
                {
                    if ( insertHandler != null && insertHandler.canInsert(newTarget.getAcceptor()) )
                    {
                        ISelectionDropEvent event1 = new InsertHandlerSelectionDropEvent(insertHandler, 
                                                                                        SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), newTarget.getComponent()),
                                                                                        SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), newTarget.getComponent()));
                        event1.putEventProp("MouseEvent", event);
                        newTarget.getAcceptor().selectionDropped(event1);
                    }
                }
            }
            // Double presses open the editor. Single presses, including one that just did an
            // instant insert, go to the superclass.
            if ( event.getClickCount() >= 2 )
            {
                Component deepest = SwingUtilities.getDeepestComponentAt(getContentPane(), event.getPoint().x, event.getPoint().y);
                if ( deepest == null )
                {
                    return;
                }
                // A mode 5 target opens a new editor, closing any earlier one. The toolbar is
                // hidden while it is open. With Shift the double click shows the source instead.
                TargetInfo newTarget = getValidTarget(deepest, 5, deepest, false);
                if ( newTarget != null && !event.isShiftDown() )
                {
                    clearSelection();
                    if ( !editorShouldHaveFocus(true) )
                    {
                        if ( editDialog != null && editDialog.getDialog() != null )
                        {
                            editDialog.close();
                        }
                        // Each double click makes a new editor for the accepted component. Any
                        // earlier editor was closed just above.
                        editDialog = new OGLMLEditDialog(this);
                        editDialog.showEditor(newTarget.getComponent());
                        if ( toolbar != null )
                        {
                            toolbar.hideDialog();
                        }
                        if ( editDialog.getDialog() != null ) 
                        {
                            // Closing the editor window brings the toolbar back. The listener then
                            // removes itself so it runs only once.
                            editDialog.getDialog().addWindowListener( new WindowAdapter()
                                {
                                    public void windowClosed(WindowEvent e)
                                    {
                                        if ( toolbar != null )
                                        {
                                            toolbar.showDialog();
                                        }
                                        e.getWindow().removeWindowListener(this);
                                    }
                                } );
                        }
                    }
                }
            }
            else
                super.mousePressed(event);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void mouseReleased(MouseEvent e)
    {
        if ( editorShouldHaveFocus(true) )
            return;
        if ( getComponentPopupMenu() != null && getComponentPopupMenu().isVisible() )
            return;
        // Ctrl, or MODE_NONE, passes the release through to the document. The editor check above
        // comes first in any case.
        if ( getMode(e.getPoint()) == ISelectionAcceptor.MODE_NONE || (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) != 0 )
        {
            checkAndDispatchToLowestComponent(e);
        }
        else
            super.mouseReleased(e);
    }
    
    /**
     * {@inheritDoc}
     */
    public void mouseDragged(MouseEvent e)
    {
        if ( editorShouldHaveFocus(true) )
            return;
        if ( getMode(e.getPoint()) == ISelectionAcceptor.MODE_NONE || (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) != 0 )
        {
            checkAndDispatchToLowestComponent(e);
        }
        else
            super.mouseDragged(e);
    }
    
    /**
     * {@inheritDoc}
     */
    public void mouseClicked(MouseEvent e)
    {
        // mouseClicked, mouseEntered, mouseExited and mouseWheelMoved use only the pass-through
        // rule and have no editor-dialog check.
        if ( getMode(e.getPoint()) == ISelectionAcceptor.MODE_NONE || (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) != 0 )
        {
            checkAndDispatchToLowestComponent(e);
        }
        else
            super.mouseClicked(e);
    }
    
    /**
     * {@inheritDoc}
     */
    public void mouseEntered(MouseEvent e)
    {
        if ( getMode(e.getPoint()) == ISelectionAcceptor.MODE_NONE || (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) != 0 )
        {
            checkAndDispatchToLowestComponent(e);
        }
        else
            super.mouseEntered(e);
    }
    
    /**
     * {@inheritDoc}
     */
    public void mouseExited(MouseEvent e)
    {
        if ( getMode(e.getPoint()) == ISelectionAcceptor.MODE_NONE || (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) != 0 )
        {
            checkAndDispatchToLowestComponent(e);
        }
        else
            super.mouseExited(e);
    }
    
    /**
     * {@inheritDoc}
     */
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        if ( getMode(e.getPoint()) == ISelectionAcceptor.MODE_NONE || (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) != 0 )
        {
            checkAndDispatchToLowestComponent(e);
        }
        else
            super.mouseWheelMoved(e);
    }
    
    protected void checkAndDispatchToLowestComponent( MouseEvent e )
    {
        // Sends the event to the deepest content component under the point, converted into that
        // component's coordinates, so the document reacts as if the glass were absent. Over empty
        // space nothing happens.
        Component foundComp = SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(), e.getX(), e.getY());
        if ( foundComp != null )
        {
            // Form a new event based on the one that was passed but change the dispatch
            // component.
            foundComp.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, foundComp));
        }
    }
    
    public void reloaded( RebuildEvent evt )
    {
        // The grid size is read again on the next paint, because the rebuilt root element may
        // carry a new value.
        this.gridSize = null;
        Component [] oldSelection = getSelection();
        clearSelection();
        // A saved path takes priority. Old selections are matched by XML element only when no path
        // exists.
        if ( selectionPath != null && !selectionPath.isEmpty() )
        {
            Component newSelection = getRoot().getContentPane();
            while ( newSelection != null && !selectionPath.isEmpty() )
            {
                // Example: path pops 0, 2, -1 go to the content pane's child 0, then its child 2,
                // then that component's first child when it has any.
                int selectionIndex = selectionPath.pop();
                if ( selectionIndex < 0 )
                {
                    if ( newSelection instanceof Container )
                    {
                        if ( ((Container)newSelection).getComponentCount() > 0 )
                        {
                            newSelection = ((Container)newSelection).getComponent(0);
                        }
                    }
                    break;
                }
                // Check for component count required to make sure that we don't pull out of bounds error.
                if ( newSelection instanceof Container && ((Container)newSelection).getComponentCount() > selectionIndex )
                {
                    newSelection = ((Container)newSelection).getComponent(selectionIndex);
                }
                else
                    break;
            }
            if ( newSelection != null )
            {
                // Bypass the saving of selection so the restored path is not
                // overwritten while it is being applied.
                super.addToSelection(newSelection);
            }
            // The path is used once and then discarded.
            selectionPath.clear();
        }
        else if ( oldSelection != null )
        {
            Component newSelection;
            // For each old component, the climb looks for the nearest ancestor carrying an
            // XMLElement whose dropHelper user data is a live acceptor, and selects that
            // acceptor's component.
            for ( Component comp : oldSelection )
            {
                newSelection = comp;
                while ( newSelection != null )
                {
                    if ( newSelection instanceof javax.swing.JComponent )
                    {
                        Object oldElement = ((JComponent)newSelection).getClientProperty("XMLElement");
                        if ( oldElement instanceof Element )
                        {
                            Element n = (Element)oldElement;
                            Object newAcceptor = NodeDataTracker.getNodeDataTracker(n).getUserData(n, "dropHelper");
                            if ( newAcceptor instanceof ISelectionAcceptor && !((ISelectionAcceptor)newAcceptor).getContext().isClosed() )
                            {
                                addToSelection( ((ISelectionAcceptor)newAcceptor).getComponent());
                                break;
                            }
                        }
                    }
                    newSelection = newSelection.getParent();
                }
            }
        }

        boolean setHappened = false;
        if ( toolbar != null )
        {
            ISelectionAcceptor acceptor = toolbar.getActiveTarget();
            if ( acceptor != null )
            {
                Element element = acceptor.getElement();
                if ( element != null )
                {
                    // The toolbar's target is remapped the same way, through the XML element to
                    // its new live acceptor. If that fails, it is derived from the selection
                    // again.
                    Object newAcceptor = NodeDataTracker.getNodeDataTracker(element).getUserData(element, "dropHelper");
                    if ( newAcceptor instanceof ISelectionAcceptor && !((ISelectionAcceptor)newAcceptor).getContext().isClosed() )
                    {
                        setHappened = true;
                        toolbar.setActiveTarget((ISelectionAcceptor)newAcceptor);
                        repaint();
                    }
                }
            }
            if ( !setHappened )
                updateToolbar();
        }
        // Focus and repaint happen after the rebuild events have finished. Focus comes back to the
        // glass only when no editor dialog claims it.
        SwingUtilities.invokeLater( new Runnable() 
            {
                public void run()
                {
                    if ( !editorShouldHaveFocus( true ) )
                    {
                        GridGlass.this.requestFocus();
                    }
                    GridGlass.this.repaint();
                }
                
            } );
    }
    
    /**
     * Static copy buffer shared by every glass. copiedGlass records the glass that filled it, so
     * uninstallGlass can clear it.
     */
    public static Component[] copySelection;
    private static GridGlass copiedGlass;
    
    public Component [] delete( boolean dropSpotRequested )
    {
    	Component [] sel = getSelection();
        if ( sel == null )
            return null;
        if ( sel != null )
        {
            // The selection moves to the parents of the components being deleted before the drops
            // are sent.
            clearSelection();
            for ( Component comp : sel )
            {
                if ( comp.getParent() != null )
                {
                    addToSelection(comp.getParent());
                }
            }
        }
        // Mode 7 normally, and 9 when a drop spot is requested. The flag is also put on the event
        // as DropSpotRequested.
        int actionType = 7;
        if ( dropSpotRequested )
            actionType = 9;
        for ( Component deepest : sel )
        {
        	TargetInfo newTarget = getValidTarget(deepest, actionType, deepest, false);
        	if ( newTarget != null )
        	{
                // Each acceptor's path is saved with the first-child marker, so after the rebuild
                // its first child is selected. The last target processed determines the saved
                // path.
                saveSelection( newTarget.getAcceptor().getComponent(), true );
                BasicSelectionDropEvent dropEvent = new BasicSelectionDropEvent( newTarget.getComponent(), null, null, actionType, null );
                dropEvent.putEventProp("DropSpotRequested", dropSpotRequested);
        		newTarget.getAcceptor().selectionDropped( dropEvent );
        	}
        }
        // Returns the components that were selected before the delete. An empty selection returns
        // an empty array and sends no events.
        return sel;
    }

    public boolean copy()
    {
        Component [] sel = getSelection();
        // Fails for an empty selection or a null first entry, and leaves the buffer as it was.
        if ( sel == null || sel.length == 0 || sel[0] == null )
            return false;
        copiedGlass = this;
        copySelection = sel;
        return true;
    }

    public void cut()
    {
        if ( copy() )
        {
            // Holding Shift during cut requests a drop spot, in the same way as Shift+Delete.
            this.delete(shiftIsDown);
        }
    }

    /**
     * Pastes the component from the copy buffer, if there is one.
     */
    public void paste()
    {
        Component [] copySelection = GridGlass.copySelection;
        Component [] cSelArray = getSelection();
        Component currentSelection = null;
        Component compareSelection = null;
        if ( cSelArray != null && cSelArray.length > 0 )
            currentSelection = cSelArray[0];
        ISelectionAcceptor target = null;
        if ( copySelection == null || copySelection.length == 0 || copySelection[0] == null )
            return;
        // With no selection, paste goes relative to the toolbar's active target. With no target
        // either, it does nothing.
        if ( currentSelection == null )
        {
            ISelectionAcceptor acceptor = toolbar.getActiveTarget();
            if ( acceptor == null )
                return;
            currentSelection = acceptor.getComponent();
        }
        
        Point startPoint = new Point(0,0);
        compareSelection = currentSelection;
        // Climbs outward to the first acceptor that supports insert mode with the first copied
        // component. If none does, paste ends silently.
        while ( true )
        {
            target = getFirstPossibleTarget(currentSelection);
            if ( target == null )
            {
                // We're done.
                return;
            }
            if ( target.supportsMode(ISelectionAcceptor.MODE_INSERT, copySelection[0]) )
                break;
            currentSelection = target.getComponent().getParent();
        }
        // The start point becomes the position inside the target of the target's direct child on
        // the selection path. Example: that child at (40,30) gives startPoint (40,30). When the
        // selection is the target itself, the point stays (0,0).
        while ( compareSelection != null && compareSelection != target.getComponent() )
        {
            if ( compareSelection.getParent() == target.getComponent() )
            {
                startPoint = SwingUtilities.convertPoint(compareSelection, startPoint, target.getComponent());
                break;
            }
            compareSelection = compareSelection.getParent();
        }
        // Climbs from the copied component to the nearest ancestor with an XMLElement property,
        // and sends that element. If the climb reaches a non-JComponent or null first, that value
        // is sent instead.
        Object dragged = copySelection[0];
        while ( dragged instanceof JComponent )
        {
            Object potentialElement = ((JComponent)dragged).getClientProperty("XMLElement");
            if ( potentialElement instanceof Element )
            {
                dragged = (Element)potentialElement;
            }
            else
            {
                dragged = ((JComponent)dragged).getParent();
            }
        }
        saveSelection( target.getComponent(), true );
        // The inserted rectangle starts at startPoint and has the copied component's size.
        // Example: 100x50 from (40,30) spans (40,30) to (140,80).
        InsertDraggedObjectEvent event = 
                new InsertDraggedObjectEvent(dragged, startPoint, 
                        new Point(startPoint.x + copySelection[0].getWidth(), 
                                  startPoint.y + copySelection[0].getHeight()), 
                        new Point(0, 0));
        event.putEventProp("populatedContext", target.getContext());
        target.selectionDropped( event );
        // After a paste the glass switches to reposition mode, unless it is already in reposition
        // or resize mode.
        if ( getMode() != ISelectionAcceptor.MODE_REPOSITION && getMode() != ISelectionAcceptor.MODE_RESIZE )
        {
            setMode(ISelectionAcceptor.MODE_REPOSITION);
        }
    }  
}
