/*
 * Builds the position and size fields for a child of an abs container, and registers a replacement
 * fixer that writes those values back into the element. addAttributesToEditor takes a pixel
 * rectangle from the drop event or from the component being edited. It snaps that rectangle to the
 * acceptor's grid, converts it to virtual coordinates through the container's
 * AbsoluteLayoutManager, and passes it to an AbsChildTagEditor. The fixer keeps that editor, the
 * layout and the event, and applies them later to the replacement element. canEdit limits all of
 * this to targets whose element is an abs tag.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.elementfactories.StyledAbsoluteSelectionAcceptor;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * <p>
 * Editor plugin for abs child elements.
 * </p>
 */
public class AbsChildTagEditorProvider implements ITagEditorProvider {

    /**
     * The class name is the fixer key, so a second call for an editor that already holds this
     * fixer returns false at once.
     */
    static final public String FIXER_ID = AbsChildTagEditorProvider.class.getName();


    /**
     * Adds position and size attributes to the editor. The fixer is only registered once, so it is safe to call
     * this method repeatedly.
     * @param editor the OGLMLEditor instance for the tag type.
     * @param target the current selection acceptor.
     * @param event the drop event, may be null.
     * @return true if the attribute components were added to the editor.
     */
    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        if (editor.isFixerRegistered(FIXER_ID)) {
            return false;
        }

        Component editing = editor.getComponentBeingEdited();

        // Bounds come either from the event or from the edited component, and the else branch at
        // 124 reads editing, so at least one of them has to exist.
        if (editing == null && event == null) {
            return false;
        }

        // An existing element always gets the fields. A newly dropped element gets them only when
        // the drop's MouseEvent had Shift held down.
        boolean addComponents = editor.getExistingElement() != null;

        if (!addComponents && event != null) {
            Object mouseEvent = event.getEventProp("MouseEvent");
            if (mouseEvent instanceof MouseEvent) {
                addComponents = (((MouseEvent) mouseEvent).getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0;
            }
        }

        // Virtual coordinates exist only under an AbsoluteLayoutManager, so any other layout ends
        // the method before a fixer is registered.
        LayoutManager layout = ((Container) target.getComponent()).getLayout();
        if (!(layout instanceof AbsoluteLayoutManager)) {
            return false;
        }

        final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();

        final AbsoluteLayoutManager absLayout = (AbsoluteLayoutManager) layout;
        final AbsChildTagEditor attributes = new AbsChildTagEditor(dirtyState);

        if (event != null) {
            Rectangle bounds = new Rectangle();

            // When a component is dropped, its own size is used, placed at the drop point or else
            // at the start point. Without a component, the rectangle spans from the start point to
            // the drop point, and a drop point alone gives a 0x0 rectangle at that spot.
            if (event.getComponent() != null) {
                bounds.width = event.getComponent().getWidth();
                bounds.height = event.getComponent().getHeight();

                if (event.getSelectionDropPoint() != null) {
                    bounds.x = event.getSelectionDropPoint().x;
                    bounds.y = event.getSelectionDropPoint().y;

                } else if (event.getSelectionStartPoint() != null) {

                    bounds.x = event.getSelectionStartPoint().x;
                    bounds.y = event.getSelectionStartPoint().y;
                }
            } else {
                if (event.getSelectionStartPoint() != null && event.getSelectionDropPoint() != null) {

                    bounds = UIUtils.getRectangle(event.getSelectionStartPoint(), event.getSelectionDropPoint());

                } else if (event.getSelectionDropPoint() != null) {

                    bounds.x = event.getSelectionDropPoint().x;
                    bounds.y = event.getSelectionDropPoint().y;
                }
            }

            if (target instanceof StyledAbsoluteSelectionAcceptor) {
                StyledAbsoluteSelectionAcceptor realT = (StyledAbsoluteSelectionAcceptor) target;

                int gridSize = realT.getGridSize();
                // A grid size of 1 or less means no snapping. Otherwise position and size are each
                // snapped through snapDimension.
                if (gridSize > 1) {
                    bounds.x = realT.snapDimension(bounds.x, gridSize);
                    bounds.y = realT.snapDimension(bounds.y, gridSize);

                    bounds.width = realT.snapDimension(bounds.width, gridSize);
                    bounds.height = realT.snapDimension(bounds.height, gridSize);

                }
            }

            // The last flag is true only when the rectangle has a positive area. A bare drop point
            // leaves width and height at 0, so the flag is false.
            attributes.init(editor.getExistingElement(), 
                            absLayout.realToVirtualBounds(bounds), 
                            absLayout.getVirtualContainerSize(), 
                            (bounds.width > 0 && bounds.height > 0));

        } else {
            attributes.init(editor.getExistingElement(), 
                            absLayout.realToVirtualBounds(editing.getBounds()), 
                            absLayout.getVirtualContainerSize(), 
                            false);
        }

        // Only the visible fields depend on addComponents. The fixer below is registered either
        // way, so the computed bounds are still applied when the fields are hidden.
        if (addComponents) {
            JPanel panel = editor.getComponentForCategory("Container Attributes", "Position/Stretch Attributes");

            ExistingElementOGLMLEditor.addText(panel, "Position/Stretch Attributes", true);

            for (IAttributeEditor attrEdit : attributes.getEditors()) {
                ExistingElementOGLMLEditor.addParameter(panel, attrEdit);
            }
        }

        editor.addReplacementFixer(new IValidatingReplacementFixer() {

            public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                attributes.applyAttributes(replacement);

                // The extra width applies only to a new element (nothing being edited) that ends
                // up with a width attribute and came from an event. An Integer ExtraWidth property
                // is in real pixels, is converted to virtual width, and is then added to the
                // stored width.
                if (editor.getComponentBeingEdited() == null && replacement.hasAttribute("width") && event != null) {
                    Object extraWidth =
                            event.getEventProp(AbsChildTagEditorProvider.class.getName() + ".ExtraWidth");

                    if (extraWidth instanceof Integer) {
                        int oldWidth = StringParseUtils.parseIntSafe(replacement.getAttribute("width"));

                        oldWidth += absLayout.realToVirtualSize(new Dimension((Integer) extraWidth, 0)).width;

                        // For example, a width of "200" with an extra width that converts to 15
                        // virtual units is rewritten as "215".
                        replacement.setAttribute("width", String.valueOf(oldWidth));
                    }
                }

                return replacement;
            }


            public String getFixerID() {
                return FIXER_ID;
            }

            // The dirty state is shared with AbsChildTagEditor, which received the same bean at
            // construction.
            public boolean isDirty() {
                return dirtyState.isDirty();
            }

            public void markDirty() {
                dirtyState.markDirty();
            }

            public void markClean() {
                dirtyState.markClean();
            }

            public String getStateMessage() {
                return dirtyState.getStateMessage();
            }
        });

        // The return value reports whether fields were shown, not whether the fixer was
        // registered.
        return addComponents;
    }

    /**
     * Is the specified tag editor provider capable of editing the current selection.
     * @param editor the OGLMLEditor instance for the tag type.
     * @param target the selection acceptor to edit.
     * @param event the drop event, may be null.
     * @return true if the target can be edited by the plugin.
     */
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        // An existing element must be a direct child of the target's element, compared by node
        // identity. A new element skips this check.
        Element current = editor.getExistingElement();
        if (current != null) {
            if (current.getParentNode() != target.getElement()) {
                return false;
            }
        }

        Element targetElement = target.getElement();
        if (targetElement != null) {
            // Only a target whose element is an abs tag can be edited, and a target without an
            // element is rejected.
            return "abs".equals(targetElement.getTagName());
        }

        return false;
    }
}
