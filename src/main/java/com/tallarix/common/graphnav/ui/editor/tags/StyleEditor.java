/*
 * Lays out one editor row per known style format and keeps the shown values in a map keyed by
 * format key, which it serialises back into a semicolon-separated style string. init parses the
 * current style into that map, keeping only entries for the configured prefix, then adds rows for
 * the formats already set, followed by the unused ones, grouped under shared-property headers. A
 * copy of the map taken at init or markClean is the baseline both for isDirty and for
 * getRevisedCurrentStyle, which strips changed entries from the existing text before
 * getStyleString appends the current values.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeEditorFactory;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.GenericControlFormatter;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class StyleEditor extends JPanel {

    private static final long serialVersionUID = -3534216203679000349L;

    /**
     * Passed to each attribute editor built in init; keys keep their separator, e.g. "bg#" or
     * "style:".
     */
    private Map<String, String> valueMap = null;
    /**
     * Copy of valueMap at the last init or markClean; null until init runs, which isDirty treats
     * as dirty.
     */
    private Map<String, String> initialMap = null;
    private boolean markedDirty = false;
    private String prefix;
    private boolean overwriteAll;

    public void init(IStyledElementContext<Component> ctx, String currentStyle, boolean overwriteAll, String prefix) {
        // Re-running init rebuilds all rows, as StyleDialogPanel does each time its dialog opens.
        removeAll();

        this.overwriteAll = overwriteAll;
        this.prefix = prefix;

        GenericControlFormatter<Component> formatter = ctx.getControlFormatter();

        Map<String, IAttributeDescriptorProvider> allFormats = formatter.getKnownFormatters();

        Entry<String, IAttributeDescriptorProvider>[] allEntries =
            allFormats.entrySet().toArray(new Entry[allFormats.size()]);

        // Formats with a shared property come before those without, ordered by property and then
        // display name, ignoring case. A name falls back to the format key, and a missing
        // descriptor on either side compares as equal.
        Arrays.sort(allEntries, new Comparator<Entry<String, IAttributeDescriptorProvider>>() {

            @Override
            public int compare(Entry<String, IAttributeDescriptorProvider> provider1,
                Entry<String, IAttributeDescriptorProvider> provider2) {

                IAttributeDescriptor desc1 = provider1.getValue().getDescriptor(provider1.getKey());
                IAttributeDescriptor desc2 = provider2.getValue().getDescriptor(provider2.getKey());

                if (desc1 == null || desc2 == null)
                    return 0;

                String sharedProp1 = desc1.getSharedProperty();
                String sharedProp2 = desc2.getSharedProperty();

                String name1 = desc1.getName();
                String name2 = desc2.getName();
                if (name1 == null) {
                    name1 = provider1.getKey();
                }
                if (name2 == null) {
                    name2 = provider2.getKey();
                }

                if (sharedProp1 == null && sharedProp2 != null) {
                    return 1;
                }

                if (sharedProp1 != null && sharedProp2 == null) {
                    return -1;
                }

                if (sharedProp1 == null && sharedProp2 == null) {
                    // Sort by name if neither has a shared property.
                    return name1.compareTo(name2);
                }

                if (sharedProp1 == null) {
                    sharedProp1 = name1;
                }

                if (sharedProp2 == null) {
                    sharedProp2 = name2;
                }

                int result = sharedProp1.compareToIgnoreCase(sharedProp2);
                if (result != 0)
                    return result;

                return name1.compareToIgnoreCase(name2);
            }
        });

        String[] allKeys = new String[allEntries.length];
        for (int i = 0; i < allKeys.length; i++) {
            allKeys[i] = allEntries[i].getKey();
        }

        // The style is wrapped in angle brackets before the formatter splits it into commands; a
        // null style or null result gives none.
        String[] currentValues =
            (currentStyle != null) ? formatter.getFormatCommands("<" + currentStyle + ">") : new String[0];

        if (currentValues == null) {
            currentValues = new String[0];
        }
        Map<String, String> valueMap = new LinkedHashMap<String, String>();

        if (currentValues != null) {
            for (String entry : currentValues) {
                // A prefixed panel keeps only its own entries and strips the prefix; the
                // unprefixed panel skips every "t:" or "f:" entry, so panels over one attribute
                // see disjoint entries.
                if (prefix != null) {
                    if (!entry.startsWith(prefix)) {
                        continue;
                    }
                    entry = entry.substring(prefix.length());
                } else {
                    if (entry.startsWith("t:") || entry.startsWith("f:")) {
                        continue;
                    }
                }
                int index = -1;
                String key = null;
                String value = null;
                // The key runs up to and including the first '#', else the first ':': "bg#ff0000"
                // gives "bg#" and "ff0000", "style:color:red" gives "style:" and "color:red".
                // Entries with neither separator after their first character are dropped; a
                // repeated key keeps its first position but its last value.
                if ((index = entry.indexOf('#')) > 0) {
                    key = entry.substring(0, index + 1);
                    value = entry.substring(index + 1);
                } else if ((index = entry.indexOf(':')) > 0) {
                    key = entry.substring(0, index + 1);
                    value = entry.substring(index + 1);
                }
                if (key != null && value != null) {
                    valueMap.put(key, value);
                }
            }
        }

        // Rows list the keys already set, sorted, then every other known format in the order
        // sorted above.
        String[] existingKeys = valueMap.keySet().toArray(new String[valueMap.size()]);
        Arrays.sort(existingKeys);
        Collection<String> keyCol = new LinkedList<String>();
        for (String existing : existingKeys) {
            keyCol.add(existing);
        }
        for (String existing : allKeys) {
            if (!keyCol.contains(existing)) {
                keyCol.add(existing);
            }
        }
        AttributeEditorFactory editFactory = AttributeEditorFactory.getDefault();

        if (!valueMap.isEmpty()) {
            ExistingElementOGLMLEditor.addText(this, "Current Style Attributes", true);
        }
        String previousSharedProp = null;
        boolean firstAdd = true;
        for (String format : keyCol) {
            // Since set keys come first, the first key without a value marks where the Unused
            // header goes; clearing previousSharedProp repeats the group header there.
            if (firstAdd && getComponentCount() > 0 && !valueMap.isEmpty()) {
                if (!valueMap.containsKey(format)) {
                    ExistingElementOGLMLEditor.addText(this, "Unused Style Attributes", true);
                    previousSharedProp = null;
                    firstAdd = false;
                }
            }
            // Keys no formatter knows get no row, yet stay in valueMap and are still written by
            // getStyleString.
            IAttributeDescriptorProvider desc = allFormats.get(format);
            if (desc != null) {
                IAttributeDescriptor descriptor = desc.getDescriptor(format);
                if (descriptor != null) {
                    String currentProperty = descriptor.getSharedProperty();
                    if (previousSharedProp == null || !previousSharedProp.equals(currentProperty)) {
                        // The sub-header background is the look-and-feel's Menu.disabledBackground
                        // colour; substring(2) drops the alpha digits, e.g. 0xFFC0C0C0 gives
                        // "bg#c0c0c0;bdr#000000". Moving from a group to ungrouped formats adds a
                        // separator instead.
                        if (currentProperty != null) {
                            String subHeaderFormat = new StringBuilder("bg#")
                                .append(Integer.toHexString(UIManager.getColor("Menu.disabledBackground").getRGB())
                                    .substring(2))
                                .append(";bdr#000000").toString();
                            ExistingElementOGLMLEditor.addText(this, currentProperty, false, subHeaderFormat);
                        } else if (currentProperty == null && previousSharedProp != null) {
                            ExistingElementOGLMLEditor.addSeparator(this);
                        }
                        previousSharedProp = currentProperty;
                    }
                }
                IAttributeEditor attributeEditor =
                    editFactory.getEditorFor(this, desc.getDescriptor(format), valueMap, ctx);
                if (attributeEditor != null) {
                    ExistingElementOGLMLEditor.addParameter(this, attributeEditor);
                }
            }
        }
        this.valueMap = valueMap;
        this.markedDirty = false;
        this.initialMap = getInitialValueMap(valueMap);
    }

    public boolean isDirty() {
        // Equal sizes plus every baseline key mapping to an equal current value means the maps are
        // equal, so this check is complete.
        if (markedDirty || initialMap == null)
            return true;

        if (initialMap.keySet().size() != valueMap.keySet().size()) {
            return true;
        }

        for (Entry<String, String> e : initialMap.entrySet()) {
            String currentValue = valueMap.get(e.getKey());
            if (e.getValue().equals(currentValue))
                continue;
            return true;
        }
        return false;
    }

    public void markDirty() {
        markedDirty = true;
    }

    public void markClean() {
        this.markedDirty = false;
        this.initialMap = getInitialValueMap(valueMap);
    }

    private Map<String, String> getInitialValueMap(Map<String, String> valueMap) {
        Map<String, String> initialMap = new HashMap<String, String>();
        for (Entry<String, String> entry : valueMap.entrySet()) {
            initialMap.put(entry.getKey(), entry.getValue());
        }
        return initialMap;
    }

    public String getStyleString() {
        return getStyleString(null);
    }

    public String getRevisedCurrentStyle(String currentStyle) {
        if (currentStyle == null || currentStyle.isEmpty())
            return currentStyle;

        // Each baseline entry now missing, empty or changed has its old text removed, first with
        // its trailing ';' and then without, to catch a final entry: for prefix "t:" and a
        // baseline fg# of 000000, "t:fg#000000;" and "t:fg#000000" go.
        for (Entry<String, String> e : initialMap.entrySet()) {
            String newValue = valueMap.get(e.getKey());
            if (newValue != null && !newValue.isEmpty() && newValue.equals(e.getValue()))
                continue;
            String lookup = new StringBuilder(String.valueOf(prefix)).append(e.getKey()).toString();
            lookup = new StringBuilder(lookup).append(e.getValue()).toString();
            currentStyle = currentStyle.replace(new StringBuilder(lookup).append(";").toString(), "");
            currentStyle = currentStyle.replace(lookup, "");
        }
        return currentStyle;
    }

    public String getStyleString(String currentStyle) {

        currentStyle = getRevisedCurrentStyle(currentStyle);

        // The current text is kept only for a prefixed panel that does not overwrite all;
        // otherwise the result holds just this panel's values.
        StringBuffer styleAttribs = new StringBuffer(
            ((overwriteAll || prefix == null || currentStyle == null) ? "" : currentStyle));
        // The style: entry is written first, then the rest in map order as prefix, key, value and
        // ';', skipping empty values: prefix "t:" with fg# 000000 and style: color:red gives
        // "t:style:color:red;t:fg#000000;".
        String css = valueMap.get("style:");
        if (css != null && !css.isEmpty()) {
            if (prefix != null) {
                styleAttribs.append(prefix);
            }
            styleAttribs.append(new StringBuilder("style:").append(css).append(";").toString());
        }
        for (Entry<String, String> entry : valueMap.entrySet()) {
            if (entry.getKey().equals("style:"))
                continue;
            String value = entry.getValue();
            if (value.isEmpty()) {
                continue;
            }
            if (prefix != null) {
                styleAttribs.append(prefix);
            }
            styleAttribs.append(new StringBuilder(entry.getKey()).append(value).append(";").toString());
        }
        return styleAttribs.toString();
    }
}
