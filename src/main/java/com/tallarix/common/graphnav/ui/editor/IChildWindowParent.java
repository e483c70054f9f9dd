package com.tallarix.common.graphnav.ui.editor;

/**
 * <p>Represents a window that is a <code>parent</code> to
 * child windows, so that the state of the children
 * can be controlled by the <code>parent</code>.</p>
 */
public interface IChildWindowParent {

    /**
     * Kinds of change to a parent's set of child windows. They match addChildWindow and
     * removeChildWindow.
     */
    enum Actions {

        /**
         * {@link IChildWindow} is being added to this parent
         *
         */
        ADD_CHILD_WINDOW,

        /**
         * {@link IChildWindow} is being removed from this parent
         *
         */
        REMOVE_CHILD_WINDOW

    }

    /**
     * <p>Add a child window to the list of windows.</p>
     *
     * @param window <code>IChildWindow</code> to add to this list
     * @return <code>boolean</code> indicating if the window was added
     */
    public boolean addChildWindow(IChildWindow window);


    /**
     * <p>Remove a child window from the list of windows.</p>
     *
     * @param window <code>IChildWindow</code> to remove from this list
     * @return <code>boolean</code> indicating if the window was removed
     */
    public boolean removeChildWindow(IChildWindow window);

    /**
     * <p>Remove all windows.</p>
     *
     * @return <code>boolean</code> indicating if any window was removed
     * @see #getChildWindows()
     */
    public boolean removeAllChildWindows();

    /**
     * <p>Return the windows attached to this parent.</p>
     *
     * @return an array of the windows attached to this parent
     */
    public IChildWindow[] getChildWindows();

    /**
     * @return <code>true</code> when there is a window referenced
     */
    public boolean hasChildWindows();


    /**
     * <p>Close all windows.</p>
     *
     * @see IChildWindow#close()
     */
    public void closeAllWindows();

    /**
     * <p>Bring all windows to front of desktop stack.</p>
     *
     * @see IChildWindow#toFront()
     */
    public void toFrontAllWindows();

    /**
     * <p>Request focus for all windows.</p>
     *
     * @see IChildWindow#requestFocus()
     */
    public void requestFocusAllWindows();

}
