/*
 * Edits a color attribute through a label shown as a combo-style control whose balloon holds a
 * color chooser, a two-row grid of named palette swatches and, when enabled, an eye-dropper
 * button. Each way of picking a color ends in the chooser's selection model, whose listener writes
 * the color back as a hex string. A swatch click then also sets the chooser's "ColorName" client
 * property, whose listener replaces that hex with the swatch name. The label's text, background
 * and contrasting foreground mirror the current value, and a null value set from outside closes
 * the balloon and shows "[no color]".
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.widgets.ComboBalloonTipControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorChooserComponentFactory;
import javax.swing.event.ChangeEvent;

public class ColorAttributeEditor extends AbstractAttributeEditor
{
    public static final String CLASS_NAME = IAttributeDescriptor.CLASS_COLOR;

    public ColorAttributeEditor(JComponent parent, IAttributeDescriptor desc, Map<String, String> currentValues,
            IStyledElementContext context)
    {
        super(parent, desc, currentValues, context);
    }

    /**
     * Builds the widgets first and registers the chooser listeners only after initializeColor, so
     * loading the stored value into the chooser does not fire setValue and write it back. The
     * returned component is the combo control wrapping the label.
     */
    @Override
    public JComponent createComponent(JComponent parent)
    {
        JColorChooser chooser = createColorChooser();
        JPanel parentPanel = createParentPanel(chooser);
        JLabel label = setupLabel();
        EyeDropperWindow eyeDropperWindow = new EyeDropperWindow();
        
        ComboBalloonTipControl comboBallonTipControl = wrapInComboControl(parentPanel, label, eyeDropperWindow);
        
        configureColorChooserPanels(chooser);
        addSwatchesPanel(chooser, parentPanel, eyeDropperWindow);             
        initializeColor(chooser, label);
        setupChooserSelectionChangeListeners(chooser, label);
        setupChooserPropertyChangeListeners(chooser, label);              
        setupPropertyChangeListener(comboBallonTipControl, label);
              
        return comboBallonTipControl.getComboControl();
    }

    private JColorChooser createColorChooser()
    {
        JColorChooser chooser = new JColorChooser();
        chooser.setOpaque(true);
        UIUtils.formatInsetJPanel(chooser);
        // An empty panel replaces the chooser's default preview area.
        chooser.setPreviewPanel(new JPanel());
        
        return chooser;
    }

    private JPanel createParentPanel(JColorChooser chooser)
    {
        JPanel parentPanel = new JPanel(new BorderLayout());
        parentPanel.setOpaque(true);
        parentPanel.add(chooser, BorderLayout.CENTER);
        
        return parentPanel;
    }

    private void configureColorChooserPanels(JColorChooser chooser)
    {
        // Panels are replaced only when the factory yields more than one; otherwise the chooser
        // keeps its defaults.
        AbstractColorChooserPanel[] panels = ColorChooserComponentFactory.getDefaultChooserPanels();
        if (panels != null && panels.length > 1)
        {
            panels = chooseRelevantPanels(panels);

            chooser.setChooserPanels(panels);
        }
    }

    private AbstractColorChooserPanel[] chooseRelevantPanels(AbstractColorChooserPanel[] panels)
    {
        // Keep a single chooser panel; the third one is not used on Java 6
        boolean isNotJava6 = !System.getProperty("java.version").startsWith("1.6");
        
        // When there are more than two panels and the version string does not start with "1.6",
        // the third panel is kept. Otherwise the second is kept, so three panels on "1.6.0" give
        // panels[1].
        if(panels.length > 2 && isNotJava6)
        {
            return new AbstractColorChooserPanel[] {panels[2]};
        }
        
        if(panels.length > 1)
        {
            return new AbstractColorChooserPanel[] {panels[1]};
        }
        
        return panels;
    }

    private void addSwatchesPanel(JColorChooser chooser, JPanel parentPanel, EyeDropperWindow eyeDropperWindow)
    {
        JPanel swatches = createSwatchesPanel(chooser, eyeDropperWindow);
        parentPanel.add(swatches, BorderLayout.SOUTH);
    }
   
    private JPanel createSwatchesPanel(JColorChooser chooser, EyeDropperWindow eyeDropperWindow)
    {
        // Two rows, with zero columns so GridLayout derives the column count, and 2-pixel gaps.
        // Swatches are added in name order so their placement is stable, followed by the
        // eye-dropper button.
        JPanel swatches = new JPanel(new GridLayout(2, 0, 2, 2));
        Map<String, Color> definedColors = getDefinedColors();
        
        List<String> sortedKeys = new LinkedList<String>(definedColors.keySet());
        Collections.sort(sortedKeys);
        
        for(final String key: sortedKeys)
        {
            JPanel panel = createColorPanel(key, definedColors.get(key), chooser);
            swatches.add(panel);
        }
        
        if(!eyeDropperWindow.isEyeDropperDisabled())
        {
            JButton eyeDropper = setupEyeDroperButton(chooser, eyeDropperWindow);
            swatches.add(eyeDropper);
        }
        
        return swatches;
    }
    
    private Map<String, Color> getDefinedColors()
    {
        // A HierarchyHashMap result is copied into a plain HashMap through its copyToMap call
        // before its key set is read; other maps are used as returned.
        Map<String, Color> defined = getContext().getControlFormatter().getColorPaletteDefinedColors();
        
        if(defined instanceof HierarchyHashMap)
        {
            Map<String, Color> newMap = new HashMap<String, Color>();
            ((HierarchyHashMap)defined).copyToMap(newMap, true);
            defined = newMap;
        }
        
        return defined;
    }

    private JPanel createColorPanel(final String colorName, Color color, final JColorChooser chooser)
    {
        JPanel panel = new JPanel();
        // Each swatch is fixed at 32x32, and its tooltip carries the palette name.
        panel.setMinimumSize(new Dimension(32, 32));
        panel.setPreferredSize(panel.getMinimumSize());
        panel.setOpaque(true);
        panel.setToolTipText(colorName);
        panel.setBackground(color);
        updatePanelForeground(panel);
        panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        panel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(final MouseEvent e)
            {
                // setColor runs first: its selection listener clears "ColorName", then stores the
                // hex value. putClientProperty then fires the "ColorName" listener, which replaces
                // the label text and value with the swatch name. In the reverse order the hex
                // value would overwrite the name.
                chooser.setColor(e.getComponent().getBackground());
                chooser.putClientProperty("ColorName", colorName);
            }
        });
        
        return panel;
    }
    
    private JLabel setupLabel()
    {
        JLabel label = new JLabel();
        label.setMinimumSize(new Dimension(125, 25));
        label.setPreferredSize(label.getMinimumSize());
        
        return label;
    }
    
    private void setupChooserPropertyChangeListeners(final JColorChooser chooser, final JLabel label)
    {
        chooser.addPropertyChangeListener("ColorName", (PropertyChangeEvent evt) ->
        {
            // putClientProperty on a JComponent fires a property change named after the key. A
            // null new value, as sent by the reset in updateLabelBasedOnColor, changes neither the
            // label nor the value.
            if(chooser.getClientProperty("ColorName") != null)
            {
                label.setText(chooser.getClientProperty("ColorName").toString());
            }
            
            if(evt.getNewValue() != null)
            {
                setValue(evt.getNewValue().toString());
            }
        });
    }
    
    private void setupChooserSelectionChangeListeners(final JColorChooser chooser, final JLabel label)
    {
        chooser.getSelectionModel().addChangeListener((ChangeEvent e) ->
        {
            updateLabelBasedOnColor(chooser, label);
        });
    }
    
    private void updateLabelBasedOnColor(JColorChooser chooser, JLabel label)
    {
        // Clearing the name first means a color reached by any route other than a swatch is shown
        // and stored as hex; a swatch click sets the name again afterwards.
        chooser.putClientProperty("ColorName", null);
        Color color = chooser.getColor();
        
        // A fully transparent color is not stored; the label only takes the default look and "[no
        // color]".
        if(color.getAlpha() > 0)
        {
            label.setBackground(color);
            updatePanelForeground(label);
            
            String hexValue = convertColorToHex(color);
            label.setText(hexValue);
            setValue(hexValue);
        }
        else
        {
            applyDefaultLabelAppearance(label);
        }
    }
    
    private String convertColorToHex(Color color)
    {
        // Opaque colors give six hex digits, RRGGBB; any alpha below 255 is appended as two more,
        // RRGGBBAA. For example, Color(16, 32, 48, 128) gives 0x102030, which is shifted and or-ed
        // to 0x10203080 with a required length of 8.
        boolean isNotOpaque = color.getAlpha() < 255;
        int requiredLength = isNotOpaque ? 8 : 6;
        int intValue = color.getRed() << 16 | color.getGreen() << 8 | color.getBlue();
        
        if(isNotOpaque)
        {
            intValue = intValue << 8 | color.getAlpha();
        }
        
        // The first two characters of the formatted string are dropped. If fewer digits than
        // required remain, the loop left-pads with zeros, so two remaining digits "FF" would
        // become "0000FF".
        String hexValue = StringParseUtils.formatAsHex(intValue, requiredLength).substring(2);
        StringBuffer finalValue = new StringBuffer();
        
        for(int i = hexValue.length(); i < requiredLength; i++)
        {
            finalValue.append("0");
        }
        
        finalValue.append(hexValue);
        
        return finalValue.toString();
    }
    
    private void applyDefaultLabelAppearance(JLabel label)
    {
        // The classic look and the newer look read different UIManager keys; only the classic
        // branch sets a foreground.
        if(UIUtils.isClassicUI())
        {
            label.setBackground(UIUtils.convertToStandardColor(UIManager.getColor("Color.activetext")));
            label.setForeground(UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.foreground")));
        }
        else
        {
            label.setBackground(UIUtils.convertToStandardColor(UIManager.getColor("Color.inputbg")));
        }
        
        label.setText("[no color]");
    }   
    
    private ComboBalloonTipControl wrapInComboControl(final JPanel parentPanel, final JLabel label, final EyeDropperWindow eyeDropperWindow)
    {
        // The balloon content is the shared chooser panel. Hiding the balloon also hides the
        // eye-dropper window so it does not stay open after the popup closes.
        ComboBalloonTipControl ctrl = new ComboBalloonTipControl(label)
        {
            protected Component createBalloonContents()
            {
                return parentPanel;
            }

            @Override
            public void hide()
            {
                super.hide();
                eyeDropperWindow.hide();
            }
        };
        
        return ctrl;
    }
    
    private void setupPropertyChangeListener(ComboBalloonTipControl comboBalloonTipControl, JLabel label)
    {
        // Only a null value is handled here; non-null values set from outside do not update the
        // chooser or the label.
        addPropertyChangeListener("value", (PropertyChangeEvent evt) ->
        {  
            if(evt.getNewValue() == null)
            {
                handleNoValueSelected(comboBalloonTipControl, label);
            }
        });
    }
    
    private void handleNoValueSelected(ComboBalloonTipControl comboBalloonTipControl, JLabel label)
    {
        comboBalloonTipControl.close();
        // The black foreground stands only while the label has no background; otherwise
        // updatePanelForeground replaces it with the contrast color.
        label.setForeground(Color.BLACK);
        updatePanelForeground(label);
        label.setText("[no color]");
    }
    
    private void initializeColor(JColorChooser chooser, JLabel label)
    {
        String value = getValue();
        Color noColor = null;
        
        // A stored value is shown verbatim on the label and kept as "ColorName", so a palette name
        // stays a name, while the chooser gets the parsed color. No chooser listeners are
        // registered yet, so none of these calls writes the value.
        if(value != null)
        {
            String originalValue = value;
            Color initialColor = parseInitialColor(value);
            chooser.setColor(initialColor);
            label.setBackground(initialColor);
            chooser.putClientProperty("ColorName", originalValue);
            label.setText(originalValue);
            updatePanelForeground(label);
        }
        else
        {
            // Without a value the chooser starts at black, but the label shows the default "[no
            // color]" look.
            noColor = new Color(0, 0, 0);
            chooser.setColor(noColor);
            applyDefaultLabelAppearance(label);
        }
    }
    
    private Color parseInitialColor(String value)
    {
        Color color = null;
        
        // Values are stored without '#', as convertColorToHex produces them, so the prefix is
        // added before parsing. An unparsable value falls back to black.
        if(!value.startsWith("#"))
        {
            value = "#" + value;
        }
        
        color = getContext().getControlFormatter().parseColor(value);
        
        return color == null ? new Color(0, 0, 0) : color;
    }
    
    private JButton setupEyeDroperButton(final JColorChooser chooser, final EyeDropperWindow eyeDropperWindow)
    {
        Icon eyeDropperIcon = new ImageIcon(ColorAttributeEditor.class.getResource("icons/eyedropper.png"));
        JButton eyeDropper = new JButton(eyeDropperIcon);
        eyeDropper.setBorder(BorderFactory.createEmptyBorder());
        eyeDropper.setContentAreaFilled(false);
        eyeDropper.addActionListener(event -> doEyeDropper(eyeDropperWindow, chooser));
        
        return eyeDropper;
    }
    
    protected void doEyeDropper(final EyeDropperWindow window, final JColorChooser chooser)
    {
        // The platform flag comes from the OSGi framework's OS name property and is passed to the
        // window's show. A null color from the callback leaves the chooser unchanged; any other
        // color goes through the selection listener and is stored as hex.
        boolean isMacOSX = "MacOSX".equals(System.getProperty("org.osgi.framework.os.name"));

        window.show(new EyeDropperWindow.ICallback() {
            @Override
            public void callback(Color color)
            {
                if (color != null)
                {
                    chooser.setColor(color);
                }
            }
        }, isMacOSX);
    }
    
    /**
     * Picks black or white text by HSL lightness, using white below 0.5. A fully transparent
     * background is replaced by white with black text, and a null background is left as it is.
     */
    protected void updatePanelForeground(JComponent panel)
    {
        Color value = panel.getBackground();
        
        if(value == null)
        {
            return;
        }
        
        if (value.getAlpha() == 0)
        {
            panel.setBackground(Color.WHITE);
            panel.setForeground(Color.BLACK);
        }
        else
        {
            float[] hsl = ControlFormatter.RGBtoHSL(value.getRed(), value.getGreen(), value.getBlue());
            
            if (hsl[2] < 0.5)
            {
                panel.setForeground(Color.WHITE);
            }
            else
            {
                panel.setForeground(Color.BLACK);
            }  
        }
    }
}
