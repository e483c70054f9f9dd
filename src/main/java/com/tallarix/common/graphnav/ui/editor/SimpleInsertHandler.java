package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.ToolbarCategories;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * <p>An {@link IInsertHandler} that creates an empty element with a fixed tag name.</p>
 */
public class SimpleInsertHandler implements IInsertHandler {

    private Icon icon;

    private String name;

    private String description;

    private String tagName;

    private ToolbarCategories.Category category;

    public SimpleInsertHandler(String category, Icon icon, String name, String description, String tagName) {
        this.icon = icon;
        this.name = name;
        this.description = description;
        this.tagName = tagName;
        // Handlers naming the same category share one, as StandardInsertHandler's do.
        ToolbarCategories.Category found = ToolbarCategories.getCategory(category);
        this.category = (found != null || category == null) ? found : new ToolbarCategories().new Category(category, icon);
        ToolbarCategories.registerCategory(this.category);
    }

    @Override
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        // Adds no editor components and always returns false.
        return false;
    }

    /**
     * @see IInsertHandler#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @see IInsertHandler#getIcon()
     */
    @Override
    public Icon getIcon() {
        return icon;
    }

    /**
     * @see IInsertHandler#getTypeDescription()
     */
    @Override
    public String getTypeDescription() {
        return description;
    }

    /**
     * @see IInsertHandler#canInsert(ISelectionAcceptor)
     */
    @Override
    public boolean canInsert(ISelectionAcceptor target) {
        // Accepts every target, including null.
        return true;
    }

    /**
     * @see IInsertHandler#createBaseTag(ISelectionAcceptor)
     */
    @Override
    public Element createBaseTag(ISelectionAcceptor target) {
        // Returns null when there is no target or the target has no element. Otherwise the new
        // element is created by the target element's owning document but not attached, so the
        // caller must insert it.
        if (target == null) {
            return null;
        }
        Element element = target.getElement();
        if (element == null) {
            return null;
        }
        Element returnVal = this.addDefaultAttributes(element.getOwnerDocument().createElement(tagName));
        return returnVal;
    }

    /**
     * <p>Adds default attributes to the <code>tag</code>.</p>
     *
     * @param element generated <code>Element</code>
     *                that will form the new tag
     * @return the <code>element</code> this method is operating on
     */
    protected Element addDefaultAttributes(Element element) {
        // Hook for subclasses. createBaseTag returns whatever this returns, so an override must
        // return the element it was given or a replacement.
        return element;
    }

    @Override
    public ToolbarCategories.Category getCategory() {
        return category;
    }
}
