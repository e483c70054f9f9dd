/*
 * Lazily creates one shared registry of insert handlers for non-UI tags. It starts with seven
 * SimpleInsertHandler entries in the "NonUI" category, and callers may add or remove handlers
 * afterwards. Handlers sit in a LinkedHashSet, so getStandardHandlers returns them in registration
 * order, and adding a handler equal to one already present changes nothing.
 */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.IInsertHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>The registry of the insert handlers for non-UI tags.</p>
 */
public class NonUITagInsertHandlerRegistry {

    private static NonUITagInsertHandlerRegistry single;

    /**
     * Builds the registry on the first call and returns that same instance on every later call.
     */
    public static NonUITagInsertHandlerRegistry getDefault() {
        if (single == null) {
            single = new NonUITagInsertHandlerRegistry();
        }
        return single;
    }

    private Set<IInsertHandler> handlers = new LinkedHashSet<IInsertHandler>();

    /**
     * Each entry passes category, no icon, display name, description and tag name. Six use their
     * tag in angle brackets as the display name; the last is named "Device" and creates a context
     * element.
     */
    private NonUITagInsertHandlerRegistry() {
        this.addInsertHandler(new SimpleInsertHandler("NonUI", null, "<listener/>", "Listener tags allow a CustomPanel to execute tasks based on messages received over the network", "listener"));
        this.addInsertHandler(new SimpleInsertHandler("NonUI", null, "<style/>", "Style tags allow common style attributes to be grouped together. They can be referenced by controls via \"Pre-defined style\"", "style"));
        this.addInsertHandler(new SimpleInsertHandler("NonUI", null, "<color/>", "Color tags allow a CustomPanel to define or override a color constant", "color"));
        this.addInsertHandler(new SimpleInsertHandler("NonUI", null, "<lookup/>", "Lookup tables store string constants (single lines or large blocks) for reference in ogscript via ogscript.getPrivateString('lookup ID', 'key') or substituted with %const['lookup ID']['key']%", "lookup"));
        this.addInsertHandler(new SimpleInsertHandler("NonUI", null, "<ogscript/>", "Create a block of ogScript to attach as a handler for an event.", "ogscript"));
        this.addInsertHandler(new SimpleInsertHandler("NonUI", null, "<api/>", "Create a global piece of ogScript executed as the panel is built and accessible from other pieces of ogScript/tasks", "api"));
        this.addInsertHandler(new SimpleInsertHandler("NonUI", null, "Device", "Create a new context for a piece of equipment that is not yet in the panel.", "context"));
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
     *         in this {@link NonUITagInsertHandlerRegistry}.
     */
    public IInsertHandler[] getStandardHandlers() {
        // Returns a fresh array, so changing the array leaves the registry unchanged.
        return handlers.toArray(new IInsertHandler[handlers.size()]);
    }

}
