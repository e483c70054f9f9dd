/*
 * Contract for a toolbar tied to a GridGlass: init attaches the glass, and callers then switch
 * modes, show or hide its dialog and track the active selection acceptor.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.util.IMustBeClosed;

public interface IGlassToolbar extends IMustBeClosed {

    void init(GridGlass glassPane);

    /**
     * @return the glass
     */
    GridGlass getGlass();

    /**
     * Set the current mode
     * 
     * @param mode
     */
    void setMode(int mode);

    void showDialog();

    void hideDialog();

    boolean hasFocus();

    ISelectionAcceptor getActiveTarget();

    void setActiveTarget(ISelectionAcceptor target);

}
