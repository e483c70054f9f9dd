/*
 * Edits a direction attribute through a compact label that opens a balloon holding an
 * AnchorWidget. Widget positions 0..8 are mapped to and from lower-case compass names, center and
 * then north clockwise to northwest, and that name is what the attribute map stores. Three
 * listeners keep the parts in step: one sets the label text from the widget, one writes the widget
 * choice into the map, and one resets label and widget whenever the attribute is cleared.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.ComboBalloonTipControl;
import com.tallarix.swingbean.ui.AnchorWidget;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class AnchorPopupAttributeEditor extends AbstractAttributeEditor {
    
    /**
     * Same string as the style-class prefix before the colon, which is the part
     * AttributeEditorFactory uses for lookup.
     */
    public static final String  CLASS_NAME  = "com.tallarix.misc.direction";
    
    public AnchorPopupAttributeEditor(JComponent parent, IAttributeDescriptor desc, Map<String,String> currentValues, IStyledElementContext<?> context) {
        super(parent,desc,currentValues,context);
    }
    
    public JComponent createComponent(JComponent parent) {
        String styleClass = getDescriptor().getStyleClass();
        // Keeps the text after the first colon. With no colon, indexOf gives -1 and the whole
        // string is kept. "com.tallarix.misc.direction:corner" gives "corner"; an unknown suffix
        // leaves type 0.
        styleClass = styleClass.substring(styleClass.indexOf(":")+1);
        // AnchorWidget layout type selected by the style class suffix
        int anchorType = 0;
        if (styleClass.equals("corner"))
            anchorType = 2;
        else if (styleClass.equals("nesw"))
            anchorType = 1;
        else if (styleClass.equals("ew"))
            anchorType = 4;
        
        final JLabel comboLabel = new JLabel();
        comboLabel.setMinimumSize(new Dimension(125,25));
        comboLabel.setPreferredSize(comboLabel.getMinimumSize());
        
        // Anchor values: -1 none, 0 center, 1..8 clockwise from north
        final AnchorWidget anchor = new AnchorWidget(anchorType);
        anchor.setValue(-1);
        anchor.setOpaque(true);
        UIUtils.formatInsetJPanel(anchor);
        anchor.setPreferredSize(new Dimension(125,125));
        // Sets display text only; any value outside 0..8, such as -1, shows "[default]".
        anchor.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue() instanceof Integer) {
                    switch((Integer)evt.getNewValue()) {
                        case 0: comboLabel.setText("Center"); break;
                        case 1: comboLabel.setText("Top"); break;
                        case 2: comboLabel.setText("Top/Right"); break;
                        case 3: comboLabel.setText("Right"); break;
                        case 4: comboLabel.setText("Bottom/Right"); break;
                        case 5: comboLabel.setText("Bottom"); break;
                        case 6: comboLabel.setText("Bottom/Left"); break;
                        case 7: comboLabel.setText("Left"); break;
                        case 8: comboLabel.setText("Top/Left"); break;
                        default: comboLabel.setText("[default]");
                    }
                }
            }
        });
        
        // The balloon's contents are the widget built above, while the label is what stays visible
        // in the combo.
        ComboBalloonTipControl ctrl = new ComboBalloonTipControl(comboLabel) {
            protected Component createBalloonContents() {
                return anchor;
            }
        };
        
        String value = getValue();
        if (value != null) {
            // The stored text is shown as-is first, so a name outside the nine below still appears
            // in the label while the widget stays at -1. Lower-casing lets "North" match "north".
            comboLabel.setText(value);
            value = value.toLowerCase();
            if ("center".equals(value))
                anchor.setValue(0);
            else if ("northwest".equals(value))
                anchor.setValue(8);
            else if ("north".equals(value))
                anchor.setValue(1);
            else if ("northeast".equals(value))
                anchor.setValue(2);
            else if ("west".equals(value))
                anchor.setValue(7);
            else if ("east".equals(value))
                anchor.setValue(3);
            else if ("southwest".equals(value))
                anchor.setValue(6);
            else if ("south".equals(value))
                anchor.setValue(5);
            else if ("southeast".equals(value))
                anchor.setValue(4);
        }
        else
            comboLabel.setText("[default]");
        // Registered after the initial widget selection above, so loading the current value does
        // not write it back into the map.
        anchor.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String textValue = null;
                // Any value outside 0..8 leaves textValue null, and the attribute is cleared
                // instead of set.
                switch((Integer)evt.getNewValue()) {
                    case 0: textValue = "center"; break;
                    case 1: textValue = "north"; break;
                    case 2: textValue = "northeast"; break;
                    case 3: textValue = "east"; break;
                    case 4: textValue = "southeast"; break;
                    case 5: textValue = "south"; break;
                    case 6: textValue = "southwest"; break;
                    case 7: textValue = "west"; break;
                    case 8: textValue = "northwest"; break;
                }
                if (textValue != null)
                    setValue(textValue);
                else
                    clear();
            }
        });
        // Reacts only to clears, from whatever caller. Trace: the widget is set to -1, so clear()
        // removes "northeast" and fires null; this listener then closes the balloon, shows
        // "[default]" and sets the widget to -1. The widget listener calls clear() again, but
        // nothing is left to remove, so no event fires and the chain ends.
        addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue() == null) {
                    ctrl.close();
                    comboLabel.setText("[default]");
                    anchor.setValue(-1);
                }
            }
        });
        // The caller receives the combo control built by ComboBalloonTipControl, not the bare
        // label.
        return ctrl.getComboControl();
    }
}
