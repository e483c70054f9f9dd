/*
 * Lazily creates one shared registry seeded with thirteen StandardInsertHandler instances, one for
 * each integer passed to its constructor. Callers can add or remove handlers afterwards. The
 * LinkedHashSet keeps registration order for getStandardHandlers and ignores a handler equal to
 * one already held.
 */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.editor.internal.StandardInsertHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>The registry of the standard tags.</p>
 */
public class StandardInsertHandlerRegistry {

    private static StandardInsertHandlerRegistry single;

    /**
     * Builds the registry on the first call and returns that same instance on every later call.
     */
    public static StandardInsertHandlerRegistry getDefault() {
        if (single == null) {
            single = new StandardInsertHandlerRegistry();
        }
        return single;
    }

    private Set<IInsertHandler> handlers = new LinkedHashSet<IInsertHandler>();

    /**
     * StandardInsertHandler itself interprets each integer. Handlers are returned in the order
     * listed here, not in numeric order.
     */
    private StandardInsertHandlerRegistry() {
        this.addInsertHandler(new StandardInsertHandler(1));
        this.addInsertHandler(new StandardInsertHandler(5));
        this.addInsertHandler(new StandardInsertHandler(0));
        this.addInsertHandler(new StandardInsertHandler(4));
        this.addInsertHandler(new StandardInsertHandler(12));
        this.addInsertHandler(new StandardInsertHandler(2));
        this.addInsertHandler(new StandardInsertHandler(9));
        this.addInsertHandler(new StandardInsertHandler(10));
        this.addInsertHandler(new StandardInsertHandler(11));
        this.addInsertHandler(new StandardInsertHandler(3));
        this.addInsertHandler(new StandardInsertHandler(7));
        this.addInsertHandler(new StandardInsertHandler(8));
        this.addInsertHandler(new StandardInsertHandler(13));
    }

    /**
     * @param handler <code>IInsertHandler</code> to add to this registry
     */
    public void addInsertHandler(IInsertHandler handler) {
        this.handlers.add(handler);
    }

    /**
     * @param handler <code>IInsertHandler</code> to remove from this registry
     */
    public void removeInsertHandler(IInsertHandler handler) {
        this.handlers.remove(handler);
    }

    /**
     * @return An array containing all of the {@link IInsertHandler}s registered
     *         in this {@link StandardInsertHandlerRegistry}.
     */
    public IInsertHandler[] getStandardHandlers() {
        // Returns a fresh array, so changing the array leaves the registry unchanged.
        return handlers.toArray(new IInsertHandler[handlers.size()]);
    }

}
