/*
 * Builds and coordinates the editors for an absolutely positioned child element. These are an
 * anchor editor around an AnchorWidget, spinner editors for left, right, top, bottom, width and
 * height, and a visible toggle, all kept in one map keyed by attribute name. The anchor widget's
 * listener enables only the spinners that the chosen anchor uses. init fills the editors from the
 * element's attributes or, where they are missing, from the component's bounds in its parent, then
 * picks an anchor and marks the validator clean. applyAttributes writes each editor's value back
 * to an element, and edits in any editor mark the optional validator dirty.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.ui.editor.attributes.BooleanToggleAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.SimpleSpinnerEditor;
import com.tallarix.swingbean.dialog.IStateValidator;
import com.tallarix.swingbean.ui.AnchorWidget;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class represents a wrapper for the necessary editors and fields required
 * for the user to edit the abs child tag: it's anchor widget (for visually
 * setting the correct anchor params), it's attribute editors, etc.
 *
 */
public class AbsChildTagEditor {

    /**
     * Pixel distance at or below which a computed edge offset counts as touching that parent edge
     * when init infers an anchor for a new tag.
     */
    public static final int SNAP_SIZE = 10;
    private AnchorWidget anchorWidget;
    private IAttributeEditor anchorEditor;
    private IAttributeEditor leftAttrib;
    private IAttributeEditor rightAttrib;
    private IAttributeEditor topAttrib;
    private IAttributeEditor bottomAttrib;
    private IAttributeEditor widthAttrib;
    private IAttributeEditor heightAttrib;
    private IAttributeEditor visibleAttrib;
    private IStateValidator validator;
    /**
     * Shared by all editors. Any "value" change marks the validator dirty, and it does nothing
     * when no validator was given.
     */
    private java.beans.PropertyChangeListener pcl;
    /**
     * Attribute name to editor. init, the anchor listener and applyAttributes all look editors up
     * by these keys, so the keys must match the element's attribute names.
     */
    private Map<String, IAttributeEditor> editors = new HashMap<String, IAttributeEditor>();

    /**
     * The validator may be null. Every use of it is null-checked.
     */
    public AbsChildTagEditor(IStateValidator stateValidator) {
        this.validator = stateValidator;
        this.pcl = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (AbsChildTagEditor.this.validator != null) {
                    AbsChildTagEditor.this.validator.markDirty();
                }
            }
        };
        // The editor map is empty until createUI finishes, because createEditors runs last inside
        // it.
        createUI();
    }

    /**
     * -1 is set before the listener is attached, so that first change cannot reach the editor map
     * while it is still empty.
     */
    private void createUI() {
        // Create an anchor widget
        this.anchorWidget = new AnchorWidget(0);
        // on click change the enabled state of the textfields
        this.anchorWidget.setValue(-1);
        // This listener fetches editors from the map by key. A value change before createEditors
        // has filled the map would get null back, so createEditors must run before any such
        // change.
        this.anchorWidget.addPropertyChangeListener("value", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (AbsChildTagEditor.this.validator != null) {
                    AbsChildTagEditor.this.validator.markDirty();
                }
                // An anchor enables exactly the offsets and sizes it fixes. For example, northwest
                // (8) enables top, left, width and height and disables bottom and right. There is
                // no default branch, so -1 or any other code leaves the enabled states as they
                // were.
                switch (AbsChildTagEditor.this.anchorWidget.getValue()) {
                    case 8: // northwest
                        AbsChildTagEditor.this.editors.get("top").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("left").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("bottom").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("right").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("width").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("height").getComponent().setEnabled(true);
                        break;
                    case 1: // north
                        AbsChildTagEditor.this.editors.get("top").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("left").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("bottom").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("right").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("width").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("height").getComponent().setEnabled(true);
                        break;
                    case 2: // northeast
                        AbsChildTagEditor.this.editors.get("top").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("left").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("bottom").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("right").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("width").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("height").getComponent().setEnabled(true);
                        break;
                    case 3: // east
                        AbsChildTagEditor.this.editors.get("top").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("left").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("bottom").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("right").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("width").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("height").getComponent().setEnabled(false);
                        break;
                    case 4: // southeast
                        AbsChildTagEditor.this.editors.get("top").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("left").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("bottom").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("right").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("width").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("height").getComponent().setEnabled(true);
                        break;
                    case 5: // south
                        AbsChildTagEditor.this.editors.get("top").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("left").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("bottom").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("right").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("width").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("height").getComponent().setEnabled(true);
                        break;
                    case 6: // southwest
                        AbsChildTagEditor.this.editors.get("top").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("left").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("bottom").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("right").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("width").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("height").getComponent().setEnabled(true);
                        break;
                    case 7: // west
                        AbsChildTagEditor.this.editors.get("top").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("left").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("bottom").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("right").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("width").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("height").getComponent().setEnabled(false);
                        break;
                    // With all four edges pinned, width and height follow from the offsets, so
                    // both size spinners are disabled.
                    case 0: // center
                        AbsChildTagEditor.this.editors.get("top").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("left").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("bottom").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("right").getComponent().setEnabled(true);
                        AbsChildTagEditor.this.editors.get("width").getComponent().setEnabled(false);
                        AbsChildTagEditor.this.editors.get("height").getComponent().setEnabled(false);
                        break;
                }
            }
        });
        // Must come after the listener above is registered, because the anchor editor built here
        // subscribes to the same widget.
        createEditors();
    }

    /**
     * Each editor is stored under the attribute name it reads and writes. The anchor editor alone
     * is stored under "private.anchor".
     */
    protected void createEditors() {
        this.anchorEditor = new AbsAnchorPointEditor(this.anchorWidget);
        // The AbsAnchorPointEditor keeps this listener in its own support and does not pass it to
        // the widget. Anchor changes instead mark the validator dirty through the widget listener
        // in createUI.
        this.anchorEditor.addPropertyChangeListener("value", this.pcl);
        this.editors.put("private.anchor", this.anchorEditor);
        this.leftAttrib = new SimpleSpinnerEditor("left (pixels)", false);
        this.leftAttrib.addPropertyChangeListener("value", this.pcl);
        this.editors.put("left", this.leftAttrib);
        this.rightAttrib = new SimpleSpinnerEditor("right (pixels)", false);
        this.rightAttrib.addPropertyChangeListener("value", this.pcl);
        this.editors.put("right", this.rightAttrib);
        this.topAttrib = new SimpleSpinnerEditor("top (pixels)", false);
        this.topAttrib.addPropertyChangeListener("value", this.pcl);
        this.editors.put("top", this.topAttrib);
        this.bottomAttrib = new SimpleSpinnerEditor("bottom (pixels)", false);
        this.bottomAttrib.addPropertyChangeListener("value", this.pcl);
        this.editors.put("bottom", this.bottomAttrib);
        // Width and height pass true as the second argument where the four offsets pass false.
        this.widthAttrib = new SimpleSpinnerEditor("width (pixels)", true);
        this.widthAttrib.addPropertyChangeListener("value", this.pcl);
        this.editors.put("width", this.widthAttrib);
        this.heightAttrib = new SimpleSpinnerEditor("height (pixels)", true);
        this.heightAttrib.addPropertyChangeListener("value", this.pcl);
        this.editors.put("height", this.heightAttrib);
        // The visible editor goes into the map before its listener is attached. For the other
        // editors that order is reversed.
        this.visibleAttrib = new BooleanToggleAttributeEditor("visible", "Visible");
        this.editors.put("visible", this.visibleAttrib);
        this.visibleAttrib.addPropertyChangeListener("value", this.pcl);
    }

    /**
     * Each value comes from the element's attribute when present, or else is computed from
     * componentBounds. When element is null, componentBounds and parentSize must both be non-null,
     * or the offsets stay null and the Integer.parseInt calls below throw NumberFormatException.
     */
    public void init(Element element, Rectangle componentBounds, Dimension parentSize,
                     boolean hardCodeWidthAndHeightByDefault) {
        // use values from document if possible
        // compute values if none in doc are present
        String left = null;
        // hasAttribute separates a missing attribute from an empty one. An attribute that is
        // present is copied as is, even when it is empty.
        if (element != null && element.hasAttribute("left")) {
            left = element.getAttribute("left");
        } else if (componentBounds != null) {
            left = String.valueOf(componentBounds.x);
        }
        String top = null;
        if (element != null && element.hasAttribute("top")) {
            top = element.getAttribute("top");
        } else if (componentBounds != null) {
            top = String.valueOf(componentBounds.y);
        }
        String right = null;
        if (element != null && element.hasAttribute("right")) {
            right = element.getAttribute("right");
        } else if (componentBounds != null && parentSize != null) {
            // Distance from the component's right edge to the parent's right edge. For example,
            // parent width 400, x 20 and width 100 give 400 - 120 = 280.
            right = String.valueOf(parentSize.width - (componentBounds.x + componentBounds.width));
        }
        String bottom = null;
        if (element != null && element.hasAttribute("bottom")) {
            bottom = element.getAttribute("bottom");
        } else if (componentBounds != null && parentSize != null) {
            // For example, parent height 300, y 8 and height 50 give 300 - 58 = 242.
            bottom = String.valueOf(parentSize.height - (componentBounds.y + componentBounds.height));
        }
        String width = null;
        if (element != null && element.hasAttribute("width")) {
            width = element.getAttribute("width");
        } else if (componentBounds != null) {
            width = String.valueOf(componentBounds.width);
            // only hard code if told...
            if (hardCodeWidthAndHeightByDefault == false) {
                // Runs only when there is no width attribute and bounds are present. The computed
                // width is still passed to setValue further down.
                this.editors.get("width").clear();
            }
        }
        String height = null;
        if (element != null && element.hasAttribute("height")) {
            height = element.getAttribute("height");
        } else if (componentBounds != null) {
            height = String.valueOf(componentBounds.height);
            // only hard code if told...
            if (hardCodeWidthAndHeightByDefault == false) {
                this.editors.get("height").clear();
            }
        }
        // Setup the visible attribute if on the element
        if (element != null && element.hasAttribute("visible")) {
            // A missing visible attribute leaves the toggle in whatever state it already has.
            String visible = element.getAttribute("visible");
            this.editors.get("visible").setValue(visible);
        }
        // Null values reach setValue unchanged when neither the element nor componentBounds
        // supplied them.
        this.editors.get("left").setValue(left);
        this.editors.get("top").setValue(top);
        this.editors.get("bottom").setValue(bottom);
        this.editors.get("right").setValue(right);
        this.editors.get("width").setValue(width);
        this.editors.get("height").setValue(height);
        // set up the anchor widget
        if (element == null) { // new abs child tag
            // Only new tags get an inferred anchor. These strings were all computed from bounds
            // just above, so they are numeric.
            int iLeft = Integer.parseInt(left);
            int iRight = Integer.parseInt(right);
            int iTop = Integer.parseInt(top);
            int iBottom = Integer.parseInt(bottom);
            // An offset at or below SNAP_SIZE counts as touching that edge, and negative offsets
            // count as touching too. With parent 400x300 and bounds x 5, y 8, width 390, height
            // 50, the offsets are left 5, right 5, top 8 and bottom 242, so north is chosen.
            boolean snapLeft = iLeft <= SNAP_SIZE;
            boolean snapRight = iRight <= SNAP_SIZE;
            boolean snapTop = iTop <= SNAP_SIZE;
            boolean snapBottom = iBottom <= SNAP_SIZE;
            // The first nine branches cover the exact combinations that have a named anchor.
            if (snapLeft && !snapRight && snapTop && !snapBottom) {
                this.anchorEditor.setValue("northwest");
            } else if (snapLeft && snapRight && snapTop && !snapBottom) {
                this.anchorEditor.setValue("north");
            } else if (!snapLeft && snapRight && snapTop && !snapBottom) {
                this.anchorEditor.setValue("northeast");
            } else if (snapLeft && !snapRight && snapTop && snapBottom) {
                this.anchorEditor.setValue("west");
            } else if (snapLeft && snapRight && snapTop && snapBottom) {
                this.anchorEditor.setValue("center");
            } else if (!snapLeft && snapRight && snapTop && snapBottom) {
                this.anchorEditor.setValue("east");
            } else if (snapLeft && !snapRight && !snapTop && snapBottom) {
                this.anchorEditor.setValue("southwest");
            } else if (snapLeft && snapRight && !snapTop && snapBottom) {
                this.anchorEditor.setValue("south");
            } else if (!snapLeft && snapRight && !snapTop && snapBottom) {
                this.anchorEditor.setValue("southeast");
            } else if (snapTop && snapBottom) {
                // Fallbacks for the remaining combinations. If top and bottom are snapped but
                // neither side is, west is chosen. If only the bottom is snapped, none of these
                // match and northwest is chosen.
                this.anchorEditor.setValue("west");
            } else if (snapLeft && snapRight) {
                this.anchorEditor.setValue("north");
            } else if (snapRight) {
                this.anchorEditor.setValue("northeast");
            } else { // default to NW
                this.anchorEditor.setValue("northwest");
            }
        } else { // use existing values
            // The anchor for an existing element is read from which of top, left, bottom and right
            // are present. Combinations not listed, such as only left and right, leave the anchor
            // widget unchanged.
            if (element.hasAttribute("top") && element.hasAttribute("left")
                    && !element.hasAttribute("bottom") && !element.hasAttribute("right")) {
                this.anchorEditor.setValue("northwest");
            } else if (element.hasAttribute("top") && element.hasAttribute("left")
                    && !element.hasAttribute("bottom") && element.hasAttribute("right")) {
                this.anchorEditor.setValue("north");
            } else if (element.hasAttribute("top") && !element.hasAttribute("left")
                    && !element.hasAttribute("bottom") && element.hasAttribute("right")) {
                this.anchorEditor.setValue("northeast");
            } else if (element.hasAttribute("top") && element.hasAttribute("left")
                    && element.hasAttribute("bottom") && !element.hasAttribute("right")) {
                this.anchorEditor.setValue("west");
            } else if (element.hasAttribute("top") && element.hasAttribute("left")
                    && element.hasAttribute("bottom") && element.hasAttribute("right")) {
                this.anchorEditor.setValue("center");
            } else if (element.hasAttribute("top") && !element.hasAttribute("left")
                    && element.hasAttribute("bottom") && element.hasAttribute("right")) {
                this.anchorEditor.setValue("east");
            } else if (!element.hasAttribute("top") && element.hasAttribute("left")
                    && element.hasAttribute("bottom") && !element.hasAttribute("right")) {
                this.anchorEditor.setValue("southwest");
            } else if (!element.hasAttribute("top") && element.hasAttribute("left")
                    && element.hasAttribute("bottom") && element.hasAttribute("right")) {
                this.anchorEditor.setValue("south");
            } else if (!element.hasAttribute("top") && !element.hasAttribute("left")
                    && element.hasAttribute("bottom") && element.hasAttribute("right")) {
                this.anchorEditor.setValue("southeast");
            }
        }
        // Loading values can mark the validator dirty through the anchor listener. Marking it
        // clean last makes the freshly loaded state count as unedited.
        if (this.validator != null) {
            this.validator.markClean();
        }
    }

    /**
     * Returns a new array in a fixed order (anchor, top, left, bottom, right, width, height,
     * visible), unlike the map's iteration order.
     */
    public IAttributeEditor[] getEditors() {
        return new IAttributeEditor[]{this.anchorEditor, this.topAttrib,
                                      this.leftAttrib, this.bottomAttrib, this.rightAttrib, this.widthAttrib, this.heightAttrib, this.visibleAttrib
        };
    }

    /**
     * Copies all attribute values in the editors to the given element. Attributes
     * whose editor has no value are removed.
     * @param element The abs child tag element to apply the changes to
     */
    public void applyAttributes(Element element) {
        // HashMap iteration order is unspecified, so attributes are set or removed in no
        // particular order. The "private.anchor" entry is visited too, and since its editor
        // returns null, that attribute is removed rather than written.
        for (Map.Entry<String, IAttributeEditor> entry : this.editors.entrySet()) {
            String value = entry.getValue().getValue();
            if (value == null) {
                // Removing an attribute that is not present leaves the element unchanged under the
                // DOM Element contract.
                element.removeAttribute(entry.getKey());
            } else {
                element.setAttribute(entry.getKey(), entry.getValue().getValue());
            }
        }
    }

}
