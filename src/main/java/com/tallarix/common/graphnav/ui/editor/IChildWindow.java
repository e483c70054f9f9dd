package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.util.IMustBeClosed;

/**
 * <p>Represents a <strong>child window</strong> that has been opened
 * in a <code>parent</code> window, so that its state can be controlled
 * by the <code>parent</code>.</p>
 */
public interface IChildWindow extends IMustBeClosed {

    /**
     * Actions a parent can apply to its child windows. Each constant matches toFront,
     * requestFocus, or close from IMustBeClosed.
     */
    enum ACTIONS {

        /**
         * Window is requesting focus
         */
        REQUEST_FOCUS,

        /**
         * Window is being brought to front
         */
        TO_FRONT,

        /**
         * Window is being instructed to close
         */
        CLOSE
    }

    /**
     * <p>Bring a child window to the "front" of the desktop.</p>
     *
     * @see java.awt.Window#toFront()
     */
    public void toFront();

    /**
     * <p>Request the focus be given to the child window.</p>
     *
     * @see java.awt.Component#requestFocus()
     */
    public void requestFocus();

}
