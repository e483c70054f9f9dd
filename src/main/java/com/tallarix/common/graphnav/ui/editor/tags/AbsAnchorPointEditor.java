/*
 * Shows an anchor widget beside a read-only text pane that describes the current anchor, and turns
 * anchor names into the widget's integer codes. The constructor lays the two out side by side and
 * subscribes to the widget's "value" property, so each value change the widget reports runs
 * updateLabelText. updateLabelText recolours the nine toggle buttons and sets the description
 * text. Codes outside 0 to 8, such as the -1 that clear uses, leave the text null. Listeners added
 * through this editor go to its own PropertyChangeSupport, not to the widget.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.swingbean.ui.AnchorWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.text.StyledEditorKit;

/**
 * Wraps the anchor widget with a descriptive field of the anchor behaviour for
 * user information. Converts a String anchor name to the anchor widget's int
 * value as required for the tag editors.
 *
 */
public class AbsAnchorPointEditor implements IAttributeEditor {

    /**
     * Listener registry handed out by addPropertyChangeListener. Nothing in this class fires
     * events on it.
     */
    private PropertyChangeSupport support = new PropertyChangeSupport(this);
    private AnchorWidget widget;
    private JPanel anchorPanel = new JPanel();
    /**
     * Non-editable, non-focusable pane that shows the text for the current anchor. Its content is
     * replaced on every widget value change.
     */
    private JTextPane label = new JTextPane();

    /**
     * The widget is stored and then added to this editor's panel, so the caller should not place
     * it in another container as well.
     */
    public AbsAnchorPointEditor(final AnchorWidget widget) {
        this.label.setEditable(false);
        this.label.setFocusable(false);
        this.label.setEditorKit(new StyledEditorKit());
        this.label.setForeground(this.label.getForeground());
        // A fixed 250 pixel preferred width keeps the description column stable as the text
        // changes. The height matches the widget so the row does not grow.
        this.label.setPreferredSize(new Dimension(250, widget.getPreferredSize().height));
        this.widget = widget;
        this.anchorPanel = new JPanel(new GridBagLayout());
        // Column 0 keeps the widget at its preferred size, with no weight and no fill.
        this.anchorPanel.add(widget, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Column 1 takes all extra horizontal space (weightx 1) and fills both ways, with a 10
        // pixel gap to the widget.
        this.anchorPanel.add(this.label, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));
        // Keeps the label and button colours in step with the widget. Without this listener the
        // description would stay at its initial empty state.
        widget.addPropertyChangeListener("value", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                AbsAnchorPointEditor.this.updateLabelText();
            }
        });
    }

    /**
     * Returns null in every state, so a caller copying editor values gets no anchor string from
     * this editor.
     */
    @Override
    public String getValue() {
        return null;
    }

    // anchor values: 0 center, 1 north, 2 northeast, 3 east, 4 southeast,
    // 5 south, 6 southwest, 7 west, 8 northwest
    @Override
    public void setValue(String value) {
        // Each known name sets the code listed above, for example "southeast" gives 4. Null or any
        // other string matches no branch and leaves the widget's value as it was.
        if ("northwest".equals(value)) {
            widget.setValue(8);
        } else if ("north".equals(value)) {
            widget.setValue(1);
        } else if ("northeast".equals(value)) {
            widget.setValue(2);
        } else if ("west".equals(value)) {
            widget.setValue(7);
        } else if ("center".equals(value)) {
            widget.setValue(0);
        } else if ("east".equals(value)) {
            widget.setValue(3);
        } else if ("southwest".equals(value)) {
            widget.setValue(6);
        } else if ("south".equals(value)) {
            widget.setValue(5);
        } else if ("southeast".equals(value)) {
            widget.setValue(4);
        }
    }

    /**
     * -1 is not one of the nine anchor codes, so updateLabelText takes its default branch and the
     * description becomes null.
     */
    @Override
    public void clear() {
        this.widget.setValue(-1);
    }

    @Override
    public String getName() {
        return "Anchor Points";
    }

    @Override
    public JComponent getComponent() {
        return this.anchorPanel;
    }

    /**
     * The property name is ignored and the listener is registered for every property on this
     * editor's own support, not on the widget.
     */
    @Override
    public void addPropertyChangeListener(String propName, PropertyChangeListener pcl) {
        this.support.addPropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyChangeListener(String propName, PropertyChangeListener pcl) {
        this.support.removePropertyChangeListener(pcl);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean fillHorizontal() {
        return true;
    }

    @Override
    public boolean fillVertical() {
        return false;
    }

    @Override
    public boolean isClearEnabled() {
        return false;
    }

    /**
     * Works in two passes. First each button gets a base colour from its selection state. Then the
     * chosen anchor's text is picked and, for edge or centre anchors, the covered corners are
     * painted over in the selection colour.
     */
    protected void updateLabelText() {
        String labelText = null;
        // color the correct buttons
        int[] points = new int[]{8, 1, 2, 7, 0, 3, 6, 5, 4};
        // Order does not matter here. Each of the nine codes is visited once, and a null button
        // for a code is skipped.
        for (int point : points) {
            JToggleButton toggle = widget.getUIButton(point);
            if (toggle != null) {
                if (toggle.isSelected() == false) { // not set
                    toggle.setBackground(widget.getBackground());
                } else { // set
                    toggle.setBackground(widget.getForeground());
                }
            }
        }
        // Takes the selection colour from the look and feel under "Color.selected", and uses green
        // when that key is not set.
        Color selColor = UIManager.getColor("Color.selected");
        if (selColor == null) {
            selColor = Color.GREEN;
        }
        JToggleButton toggle;
        // Corner anchors (8, 2, 6, 4) only set text. Edges paint their two end corners, for
        // example north (1) paints 8 and 2. Centre (0) paints all four corners.
        switch (widget.getValue()) {
            case 0:
                labelText = "Anchor the component to all four corners of the canvas."
                        + "  The component will grow on all sides with fixed offsets from"
                        + " the top, left, bottom, and right.";
                // Corners run 8, 2, 6, 4 in the widget's numbering, as in the code list above
                // setValue.
                toggle = widget.getUIButton(8);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                toggle = widget.getUIButton(2);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                toggle = widget.getUIButton(6);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                toggle = widget.getUIButton(4);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                break;
            case 1:
                labelText = "Anchor the component to the top of the canvas."
                        + "  Grow the component horizontally (with a fixed offset from"
                        + " the left and right) and use a fixed height.";
                toggle = widget.getUIButton(8);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                toggle = widget.getUIButton(2);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                break;
            // No extra highlight for a corner anchor. Its own button keeps the colour from the
            // first pass.
            case 8:
                labelText = "Anchor the component to the top-left of the canvas and use a fixed width and height.";
                break;
            case 2:
                labelText = "Anchor the component to the top-right of the canvas and use a fixed width and height.";
                break;
            case 5:
                labelText = "Anchor the component to the bottom of the canvas."
                        + "  Grow the component horizontally (with a fixed offset from"
                        + " the left and right) and use a fixed height.";
                toggle = widget.getUIButton(6);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                toggle = widget.getUIButton(4);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                break;
            case 6:
                labelText = "Anchor the component to the bottom-left of the canvas and use a fixed width and height.";
                break;
            case 4:
                labelText = "Anchor the component to the bottom-right of the canvas and use a fixed width and height.";
                break;
            case 7:
                labelText = "Anchor the component to the left side of the canvas."
                        + "  Grow the component vertically (with a fixed offset from"
                        + " the top and bottom) and use a fixed width.";
                toggle = widget.getUIButton(8);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                toggle = widget.getUIButton(6);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                break;
            case 3:
                labelText = "Anchor the component to the right side of the canvas."
                        + "  Grow the component vertically (with a fixed offset from"
                        + " the top and bottom) and use a fixed width.";
                toggle = widget.getUIButton(2);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                toggle = widget.getUIButton(4);
                if (toggle != null) {
                    toggle.setBackground(selColor);
                }
                break;
            default:
                // do nothing, label text already null...
                break;
        }
        // A null labelText from the default branch empties the pane.
        label.setText(labelText);
    }

}
