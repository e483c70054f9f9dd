/*
 * Edits an attribute whose allowed values come from a list descriptor, shown as a combo box that
 * is editable unless the descriptor is read-only. A plain descriptor whose style class holds
 * options after a colon is first rebuilt as a list descriptor. The stored value selects the
 * matching item on load. Afterwards an item listener writes selections back, optionally
 * lower-cased, and a "value" property listener pushes outside changes into the combo. Reloadable
 * lists get a Reload button that fetches options again through a callback while keeping the
 * current selection.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IListAttributeDescriptor;
import com.tallarix.common.oglml.IListProvider2;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComboBoxAttributeEditor extends AbstractAttributeEditor
{
    public static final String CLASS_NAME = "com.tallarix.misc.options";
    
    public ComboBoxAttributeEditor(JComponent parent, IAttributeDescriptor desc, Map<String, String> currentValues, IStyledElementContext context)
    {
        super(parent, desc, currentValues, context);
    }

    @Override
    public JComponent createComponent(JComponent parent)
    {
        IAttributeDescriptor desc = getDescriptor();

        //If this is not an IListAttributeDescriptor, check to see if it should be.
        //E.g. com.tallarix.misc.options:option1;option2;option3
        if (!(desc instanceof IListAttributeDescriptor) && desc instanceof SimpleAttributeDescriptor)
        {
            SimpleAttributeDescriptor sDesc = ((SimpleAttributeDescriptor) desc);
            String descClass = sDesc.getStyleClass();
            // A colon at index 0 does not count. The text after the first colon is split on commas
            // or semicolons, so "x:a,b;c" gives class "x" and options a, b and c.
            if (descClass != null && descClass.indexOf(":") > 0)
            {
                String[] options = descClass.substring(descClass.indexOf(":") + 1).split("[\\Q,\\E\\Q;\\E]");
                descClass = descClass.substring(0, descClass.indexOf(":"));

                desc = new ListAttributeDescriptor(
                        sDesc.getAttributeID(),
                        sDesc.getName(),
                        desc.getDescription(),
                        descClass,
                        options,
                        false, false,
                        sDesc.getSharedProperty());
            }
        }

        // A descriptor that is still not a list gets no component, and null is returned.
        if (!(desc instanceof IListAttributeDescriptor))
            return null;
        
        IListAttributeDescriptor listDesc = (IListAttributeDescriptor) desc;

        final JComboBox field = new JComboBox(listDesc.getOptions());
        field.setEditable(!listDesc.isReadOnly());
        
        // The lower-case flag is kept on the combo as a client property so that both listeners
        // read the same setting.
        field.putClientProperty("ForceLower", listDesc.lowerCase());
        
        String value = getValue();
        // Initial matching ignores case, so a stored "RED" selects an item "red". A value missing
        // from a fixed list is added as an item so it can be selected at all; an editable combo
        // only shows it as text.
        if (value != null)
        {
            boolean valueFound = false;
            for (int i = 0; i < field.getItemCount(); i++)
            {
                if (field.getItemAt(i) != null && field.getItemAt(i).toString().compareToIgnoreCase(value) == 0)
                {
                    valueFound = true;
                    field.setSelectedIndex(i);
                    break;
                }
            }

            // If value was not found in list, select it (adding it first if the list is not editable)
            if (!valueFound)
            {
                if(!field.isEditable())
                {
                    field.addItem(value);
                    field.setSelectedItem(value);
                }
                else
                {
                    field.setSelectedItem(value);
                }
            }
        }
        else
        {
            field.setSelectedItem(null);
        }
        // Registered after the initial selection, so loading does not write the value back.
        // JComboBox sends separate deselect and select events; each writes the current selection,
        // and a null selection clears the attribute.
        field.addItemListener(new ItemListener()
        {

            @Override
            public void itemStateChanged(ItemEvent e)
            {
                Object value = field.getSelectedItem();
                if (value != null)
                {
                    setValue(Boolean.TRUE.equals(field.getClientProperty("ForceLower")) ? value.toString().toLowerCase() : value.toString());
                }
                else
                {
                    clear();
                }
            }

        });

        addPropertyChangeListener("value", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Matching here is exact after optional lower-casing, unlike the case-insensitive
                // match on load. The index is set only when it differs, which avoids firing the
                // item listener for a value it just wrote. An unmatched value deselects a fixed
                // list but leaves an editable combo's text as it is.
                if (evt.getNewValue() == null)
                {
                    field.setSelectedIndex(-1);
                }
                else
                {
                    for (int i = 0; i < field.getItemCount(); i++)
                    {
                        if (field.getItemAt(i) != null)
                        {
                            String testValue = (Boolean.TRUE.equals(field.getClientProperty("ForceLower"))) ? field.getItemAt(i).toString().toLowerCase() : field.getItemAt(i).toString();
                            if (testValue.equals(evt.getNewValue()))
                            {
                                if (field.getSelectedIndex() != i)
                                {
                                    field.setSelectedIndex(i);
                                }
                                return;
                            }
                        }
                    }
                    if (!field.isEditable())
                    {
                        field.setSelectedIndex(-1);
                    }
                }
            }
        });

        // Check if this list can be reloaded. If so arrange accordingly
        if (listDesc.isReloadable())
        {
            final IListProvider2.ListCallback callback = new IListProvider2.ListCallback()
            {
                @Override
                public void listRefreshed(String[] newOptions)
                {
                    // Copy current value so that it can be reselected after
                    // refresh completes.
                    Object currentValue = field.getSelectedItem();
                    
                    // If current value is not null then add to list of
                    // options.
                    if (currentValue != null)
                    {
                        // LinkedHashSet keeps the new order, drops duplicates and appends the
                        // current value only if it is absent. New options b, a with current c give
                        // b, a, c; with current a they give b, a.
                        Set<String> s = new LinkedHashSet<String>();
                        for (String st : newOptions)
                        {
                            s.add(st);
                        }
                        s.add(currentValue.toString());
                        newOptions = s.toArray(new String[s.size()]);
                    }
                    // Remove all existing list items
                    while (field.getItemCount() > 0)
                    {
                        // Removing and re-adding items can fire the item listener, so the final
                        // setSelectedItem is what leaves the previous value selected and written.
                        field.removeItemAt(0);
                    }
                    // Copy new options into ComboBox list.
                    for (String st : newOptions)
                    {
                        field.addItem(st);
                    }
                    // Reset currently selected item.
                    field.setSelectedItem(currentValue);
                }
            };

            // The combo and the Reload button share a panel; fillHorizontal reports true for
            // reloadable lists so this panel stretches.
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(field, BorderLayout.CENTER);
            JButton reload = new JButton("Reload");
            panel.add(reload, BorderLayout.EAST);
            reload.addActionListener(new ActionListener()
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The list is refreshed only when the descriptor calls listRefreshed on this
                    // callback.
                    listDesc.reloadOptions(callback);
                }

            });
            return panel;
        }
        else
        {
            return field;
        }

    }

    @Override
    public boolean fillHorizontal()
    {
        // This reads the stored descriptor, not the one createComponent may rebuild, so a
        // colon-style simple descriptor defers to the base class.
        IAttributeDescriptor d = getDescriptor();
        if (d instanceof IListAttributeDescriptor)
        {
            IListAttributeDescriptor l = (IListAttributeDescriptor) d;
            if (l.isReloadable())
            {
                return true;
            }
        }
        return super.fillHorizontal();
    }

}
