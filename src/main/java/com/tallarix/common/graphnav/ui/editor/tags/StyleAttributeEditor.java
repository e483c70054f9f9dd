/*
 * Builds the style-editing panels for the tag editor and turns their state back into style
 * attributes on the element being written. The public addAttributesToEditor inspects the widget or
 * existing element being edited and picks a layout: a single panel, Default/Toggle On/Toggle Off
 * tabs for toggle buttons, progress bars and <style> elements, or three tabbed groups for tables.
 * Each panel comes from the protected overload, which seeds a StyleEditor from the existing
 * attribute and registers a replacement fixer that writes the panel's style string back into that
 * attribute. canEdit decides whether the provider applies at all.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.DropSpotPanel;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import org.w3c.dom.Element;

public class StyleAttributeEditor implements ITagEditorProvider {
    /**
     * Base ID: the sub-editors here report it, optionally suffixed with _EVEN or _ODD, and the
     * per-panel replacement fixers extend it with the attribute name and prefix.
     */
    public static final String FIXER_ID = StyleAttributeEditor.class.getName();

    /**
     * Returns null and registers nothing when the target has no context or no control formatter.
     * The prefix selects which entries of the attribute this panel owns: null for unprefixed
     * entries, or a marker such as "t:" or "f:" that is stripped on load and re-added on save.
     */
    protected JPanel addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target,
        final ISelectionDropEvent event, final String styleAttributeName, boolean overwriteAll,
        final String prefix) {

        IStyledElementContext ctx = target.getContext();
        if (ctx == null || ctx.getControlFormatter() == null) {
            return null;
        }
        final StyleEditor editorPanel = new StyleEditor();
        // A new element has no attribute to read, so the panel starts from an empty string;
        // otherwise it opens showing the values already set.
        editorPanel.init(editor.getAcceptor().getContext(),
            editor.getExistingElement() != null ? editor.getExistingElement().getAttribute(styleAttributeName) : "",
                    overwriteAll, prefix);
        editor.addReplacementFixer(new IValidatingReplacementFixer() {
            @Override
            public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                // The attribute is read from the replacement as it stands when this fixer runs, so
                // that text is what the panel merges its values into.
                String currentStyle = replacement.getAttribute(styleAttributeName);
                String styleAttribs = editorPanel.getStyleString(currentStyle);
                currentStyle = editorPanel.getRevisedCurrentStyle(currentStyle);
                // An empty result means the panel produced nothing to write. An unprefixed panel
                // then removes the attribute; a prefixed one writes back the current text with its
                // own changed entries stripped, removing the attribute only if nothing remains.
                // E.g. overwriteAll with prefix "f:", current "t:fg#000000;f:bg#ffffff" and bg#
                // cleared leaves "t:fg#000000;" to write.
                if (styleAttribs.length() > 0) {
                    replacement.setAttribute(styleAttributeName, styleAttribs);
                } else {
                    if (prefix == null || currentStyle.isEmpty()) {
                        replacement.removeAttribute(styleAttributeName);
                    } else {
                        replacement.setAttribute(styleAttributeName, currentStyle);
                    }
                }
                return replacement;
            }

            @Override
            public boolean isDirty() {
                return editorPanel.isDirty();
            }

            @Override
            public void markDirty() {
                editorPanel.markDirty();
            }

            @Override
            public void markClean() {
                editorPanel.markClean();
            }

            @Override
            public String getStateMessage() {
                return null;
            }

            @Override
            public String getFixerID() {
                // Unique per attribute and prefix: "style" with "t:" gives FIXER_ID + "_style_t:",
                // and a null prefix gives FIXER_ID + "_style_.default", so the tabs of one
                // attribute get distinct IDs.
                return new StringBuilder(StyleAttributeEditor.FIXER_ID).append("_").append(styleAttributeName)
                    .append("_").append(prefix != null ? prefix : ".default").toString();
            }
        });

        return editorPanel;
    }

    @Override
    public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target,
        final ISelectionDropEvent event) {
        // Adds nothing and returns false when a fixer with the plain FIXER_ID is already
        // registered; the sub-editors added below report exactly that ID.
        if (editor.isFixerRegistered(FIXER_ID))
            return false;

        // Get the component being edited. If it is null, then check the existing
        // element to see if it is a <style> tag.
        // If it is something else, then we don't apply.
        Component comp = editor.getComponentBeingEdited();
        if (comp == null) {
            if (editor.getExistingElement() == null || !editor.getExistingElement().getTagName().equals("style")) {
                return false;
            }
        }
        // A scroll pane that also carries the SimpleContainer flag is handled by this first
        // branch, so its first child is taken rather than its viewport view.
        if ((comp instanceof JComponent)
            && Boolean.TRUE.equals(((JComponent) comp).getClientProperty("SimpleContainer"))
            && ((JComponent) comp).getComponentCount() > 0) {
            // Use the first component of the container as the main widget.
            comp = (((JComponent) comp).getComponent(0));
        } else if (comp instanceof JScrollPane) {
            comp = ((JScrollPane) comp).getViewport().getView();
        }

        // A <style> element keeps these entries in its value attribute, other widgets in style;
        // the Default tab holds unprefixed entries, Toggle On "t:" entries and Toggle Off "f:"
        // entries.
        if (comp instanceof JToggleButton || comp instanceof JProgressBar
            || (editor.getExistingElement() != null && editor.getExistingElement().getTagName().equals("style"))) {
            String styleAttributeName = (editor.getExistingElement() != null
                && editor.getExistingElement().getTagName().equals("style")) ? "value" : "style";
            final JTabbedPane jtp = new JTabbedPane();
            jtp.addTab("Default",
                new JScrollPane(addAttributesToEditor(editor, target, event, styleAttributeName, true, null)));
            jtp.addTab("Toggle On",
                new JScrollPane(addAttributesToEditor(editor, target, event, styleAttributeName, false, "t:")));
            jtp.addTab("Toggle Off",
                new JScrollPane(addAttributesToEditor(editor, target, event, styleAttributeName, false, "f:")));

            // For a <style> element the tabs go into the Style Configuration category, flagged to
            // scroll itself; otherwise they become a Style sub-editor.
            if (editor.getExistingElement() != null && editor.getExistingElement().getTagName().equals("style")) {
                final JPanel panel = editor.getComponentForCategory("Tag Attributes",
                    "Style Configuration");
                panel.putClientProperty("SelfScroll", Boolean.TRUE);
                AbstractOGLMLEditor.addText(panel, "Style Configuration", true);
                AbstractOGLMLEditor.addParameter(panel, null, jtp, true, true);
            } else {
                editor.addSubEditor(new ISubOGLMLEditor() {

                    // Passes the element through unchanged; the attribute is written by the
                    // replacement fixers registered for each panel.
                    @Override
                    public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                        return replacement;
                    }

                    @Override
                    public Component getComponent() {
                        return jtp;
                    }

                    @Override
                    public String getName() {
                        return "Style";
                    }

                    @Override
                    public String getFixerID() {
                        return FIXER_ID;
                    }
                });
            }
        } else if (comp instanceof JTable) {
            final JTabbedPane jtp1 = new JTabbedPane();
            jtp1.addTab("Table",
                new JScrollPane(addAttributesToEditor(editor, target, event, "style", true, null)));
            jtp1.addTab("Unselected",
                new JScrollPane(addAttributesToEditor(editor, target, event, "style", false, "f:")));
            jtp1.addTab("Selected",
                new JScrollPane(addAttributesToEditor(editor, target, event, "style", false, "t:")));

            editor.addSubEditor(new ISubOGLMLEditor() {

                @Override
                public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                    return replacement;
                }

                @Override
                public Component getComponent() {
                    return jtp1;
                }

                @Override
                public String getName() {
                    return "Style";
                }

                @Override
                public String getFixerID() {
                    return FIXER_ID;
                }
            });

            final JTabbedPane jtp2 = new JTabbedPane();
            // This Unselected panel starts its output empty instead of from the current text,
            // unlike the Selected panel beside it.
            jtp2.addTab("Unselected",
                new JScrollPane(addAttributesToEditor(editor, target, event, "evenstyle", true, "f:")));
            jtp2.addTab("Selected",
                new JScrollPane(addAttributesToEditor(editor, target, event, "evenstyle", false, "t:")));

            editor.addSubEditor(new ISubOGLMLEditor() {

                @Override
                public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                    return replacement;
                }

                @Override
                public Component getComponent() {
                    return jtp2;
                }

                @Override
                public String getName() {
                    return "Even Rows";
                }

                @Override
                public String getFixerID() {
                    return FIXER_ID + "_EVEN";
                }
            });

            final JTabbedPane jtp3 = new JTabbedPane();
            jtp3.addTab("Unselected",
                new JScrollPane(addAttributesToEditor(editor, target, event, "oddstyle", true, "f:")));
            jtp3.addTab("Selected",
                new JScrollPane(addAttributesToEditor(editor, target, event, "oddstyle", false, "t:")));

            editor.addSubEditor(new ISubOGLMLEditor() {

                @Override
                public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                    return replacement;
                }

                @Override
                public Component getComponent() {
                    return jtp3;
                }

                @Override
                public String getName() {
                    return "Odd Rows";
                }

                @Override
                public String getFixerID() {
                    return FIXER_ID + "_ODD";
                }
            });

        } else {
            // Any other widget gets one unprefixed panel on style; if it could not be built, no
            // sub-editor is added, yet true is still returned.
            final JPanel ret = addAttributesToEditor(editor, target, event, "style", true, null);
            if (ret != null) {
                editor.addSubEditor(new ISubOGLMLEditor() {

                    @Override
                    public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                        return replacement;
                    }

                    @Override
                    public Component getComponent() {
                        return ret;
                    }

                    @Override
                    public String getName() {
                        return "Style";
                    }

                    @Override
                    public String getFixerID() {
                        return FIXER_ID;
                    }
                });
            }
        }

        return true;
    }

    @Override
    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
        if (editor.getExistingElement() != null && editor.getExistingElement().getTagName().equals("style")) {
            return true;
        }
        // Otherwise a component must be under edit, and a DropSpotPanel counts only when the
        // editor is an ExistingElementOGLMLEditor.
        if ((editor.getComponentBeingEdited() != null)
            && (!(editor.getComponentBeingEdited() instanceof DropSpotPanel) || (editor instanceof ExistingElementOGLMLEditor))) {
            return true;
        } else {
            return false;
        }
    }

}
