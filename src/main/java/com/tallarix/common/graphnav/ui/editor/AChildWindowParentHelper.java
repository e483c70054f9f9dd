/*
 * Keeps a lazily created, insertion-ordered set of child windows and lets callers add, remove,
 * list and act on all of them at once. Each public method that touches the set first calls
 * init(false), so the set exists before first use. The close, bring-to-front and focus actions all
 * go through one helper that works on an array snapshot rather than on the live set.
 */
package com.tallarix.common.graphnav.ui.editor;

import java.util.Collection;
import java.util.LinkedHashSet;

public abstract class AChildWindowParentHelper implements IChildWindowParent {

    private Collection<IChildWindow> childWindows = null;

    /**
     * Passing true would replace an existing set with an empty one. Every caller here passes
     * false, so the set is created once and then kept.
     */
    private void init(boolean forceInit) {
        if (childWindows == null || forceInit) {
            childWindows = new LinkedHashSet<IChildWindow>();
        }
    }

    
    @Override
    public boolean addChildWindow(IChildWindow childWindow) {
        init(false);

        return childWindows.add(childWindow);
    }

    @Override
    public boolean removeChildWindow(IChildWindow childWindow) {
        init(false);

        return childWindows.remove(childWindow);
    }

    @Override
    public IChildWindow[] getChildWindows() {
        init(false);

        // Returns a copy, so callers may add or remove windows while they loop over the result.
        return childWindows.toArray(new IChildWindow[childWindows.size()]);
    }

    @Override
    public void closeAllWindows() {
        doActionOnChildWindows(IChildWindow.ACTIONS.CLOSE);
    }

    @Override
    public void toFrontAllWindows() {
        doActionOnChildWindows(IChildWindow.ACTIONS.TO_FRONT);
    }

    @Override
    public void requestFocusAllWindows() {
        doActionOnChildWindows(IChildWindow.ACTIONS.REQUEST_FOCUS);
    }

    /**
     * 
     * Do the action on all child windows
     * 
     */
    private void doActionOnChildWindows(IChildWindow.ACTIONS action) {
        // This local array is a snapshot that shadows the field. The loop below walks this array
        // even after the field has been cleared.
        IChildWindow[] childWindows = getChildWindows();

        // Clearing first means that a child whose close() calls back into removeChildWindow finds
        // nothing to remove. It also keeps the loop unaffected by such callbacks.
        if (action.equals(IChildWindow.ACTIONS.CLOSE))
            this.childWindows.clear(); // empty the collection before the children are closed

        for (IChildWindow child : childWindows) {
            if (child != null) {
                switch (action) {
                case REQUEST_FOCUS:
                    child.requestFocus();
                    break;
                case TO_FRONT:
                    child.toFront();
                    break;
                case CLOSE:
                    child.close();
                    break;

                }
            }
        }
    }

    @Override
    public boolean removeAllChildWindows() {
        int iter = 0;
        // At most five passes are made. The return value below reports whether the set really
        // ended up empty.
        while (getChildWindows().length != 0 && iter < 5) { // loop 5 times
            IChildWindow[] childWindowArray = getChildWindows();
            for (IChildWindow w : childWindowArray) {
                if (w != null)
                    removeChildWindow(w);
            }
            iter++;
        }

        return getChildWindows().length == 0;
    }

    @Override
    public boolean hasChildWindows() {
        init(false);

        if (childWindows.size() != 0)
            return true;
        else
            return false;
    }

}
